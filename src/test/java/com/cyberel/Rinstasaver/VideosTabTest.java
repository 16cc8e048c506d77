/*
 * Robolectric tests for the Videos tab's three buttons, its first-visit dialog and the "Save last
 * video" menu item. Each test writes fake videos into the Instagram cache folder on Robolectric's
 * external storage, opens MainActivity and presses a button or dialog choice. It then checks the
 * copies in "Instagram videos" or ".cache2", the snackbar or error dialog shown, and the
 * activities started. setUp only fetches the preferences and works out the folders; activity is
 * set later by videosTab, saveLastVideoDialog or the test itself. Background work is awaited with
 * Ui.drain before any file is checked.
 */
package com.cyberel.Rinstasaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.cyberel.Rinstasaver.Activity.videoview;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {

    SharedPreferences prefs;
    File cache;
    File saved;
    MainActivity activity;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        File storage = Environment.getExternalStorageDirectory();
        // The app reads videos from this folder; cached() creates files in it, and a test that
        // never calls cached() leaves the folder missing.
        cache = new File(storage, "Android/data/com.instagram.android/cache/video");
        // The destination of saved videos; when a test asserts that this folder does not exist, it
        // is proving that nothing was saved.
        saved = new File(storage, "Instagram videos");
    }

    /** A cached file with its own bytes, modified the given seconds ago. */
    void cached(String name, int secondsAgo) throws Exception {
        File file = new File(cache, name);
        FileUtils.writeStringToFile(file, "bytes of " + name, StandardCharsets.UTF_8);
        // Ages set the order the app sees: first1 at 20 s ago is older than second at 10 s. The
        // multiplication uses 1000L so it is done in long arithmetic.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
    }

    /** MainActivity on the Videos tab, past the first visit's dialog. */
    View videosTab() {
        // Writes the same NotFirst value (false) that answering the first-visit dialog leaves
        // behind, as the hide test checks. hasvid is left unset, so the Videos tab stays.
        prefs.edit().putBoolean("NotFirst", false).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the Videos tab's fragment; its view holds mainButton1 (save), mainButton2
        // (load) and mainButton3 (delete).
        return activity.fragments.get(1).getView();
    }

    void assertErrorDialog() {
        // The app shows its error dialog as a fragment with the tag "mydialog"; a snackbar is not
        // used for this case.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mydialog"));
    }

    @Test
    public void firstVisitDialogHideHidesTheTabForGood() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The first-visit dialog is the appcompat AlertDialog, unlike the platform AlertDialog
        // that the menu shows.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Ui.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button stores hasvid as true; a freshly started activity then lists only
        // two tabs, "Online,Images".
        assertTrue(prefs.getBoolean("hasvid", false));
        assertFalse(prefs.getBoolean("NotFirst", true));
        assertEquals("Online,Images", MainActivityTest.tabTitles(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void firstVisitDialogPersistKeepsTheTabAndShowsNoMore() {
        activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leaves hasvid false and the tab in place; reselecting the tab below
        // must not add a second dialog.
        Ui.click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("hasvid", true));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void saveCopiesEveryCachedVideo() throws Exception {
        // Each cached name maps to a saved name: first1.clean becomes Real_instasaver-first1.mp4,
        // with the contents copied byte for byte.
        cached("first1.clean", 20);
        cached("second.clean", 10);
        View tab = videosTab();
        Ui.click(tab.findViewById(R.id.mainButton1));
        Ui.drain();
        Ui.assertSnackbar(activity, "Save successfull");
        assertEquals("bytes of first1.clean", FileUtils.readFileToString(new File(saved, "Real_instasaver-first1.mp4"), StandardCharsets.UTF_8));
        assertEquals("bytes of second.clean", FileUtils.readFileToString(new File(saved, "Real_instasaver-second.mp4"), StandardCharsets.UTF_8));
    }

    @Test
    public void saveWithMissingOrEmptyCacheSaysNoVideos() throws Exception {
        View tab = videosTab();
        Ui.click(tab.findViewById(R.id.mainButton1));
        Ui.assertSnackbar(activity, "ERROR:No videos found");
        // Advances the fake clock ten seconds so that the first snackbar's timed work has run
        // before the second click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // The second case uses a cache folder that exists but is empty, and it gives the same
        // error as a missing folder.
        cache.mkdirs();
        Ui.click(tab.findViewById(R.id.mainButton1));
        Ui.assertSnackbar(activity, "ERROR:No videos found");
        assertFalse(saved.exists());
    }

    @Test
    public void loadCopiesIntoCache2AndPlaysTheChosenVideo() throws Exception {
        cached("first1.clean", 20);
        cached("second.clean", 10);
        Ui.click(videosTab().findViewById(R.id.mainButton2));
        Ui.drain();
        // Loading runs in the background and ends by starting the videoview activity, which is why
        // drain comes first.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(videoview.class.getName(), started.getComponent().getClassName());

        // The viewer is built from the exact intent the app sent, so any extras it depends on are
        // present.
        videoview viewer = Robolectric.buildActivity(videoview.class, started).setup().get();
        ListView list = viewer.findViewById(R.id.videoList);
        // There is one entry per cached video, two here.
        assertEquals(2, list.getAdapter().getCount());
        String chosen = (String) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoView));
        File cache2 = new File(Environment.getExternalStorageDirectory(), ".cache2");
        // Comparing the results of getPath on both sides removes differences in how each path
        // string was formed.
        assertEquals(new File(cache2, chosen).getPath(), new File(video.getVideoPath()).getPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Copies in .cache2 use the same Real_instasaver- names as saved videos.
        assertTrue(new File(cache2, "Real_instasaver-first1.mp4").exists());
    }

    @Test
    public void deleteEmptiesTheCacheAndLeavesTheNullMarkerThatStopsSave() throws Exception {
        cached("first1.clean", 20);
        // Seeds .cache2 with a file so that the test shows delete removes the whole folder and its
        // contents.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), ".cache2/old.mp4"), "x", StandardCharsets.UTF_8);
        View tab = videosTab();
        Ui.click(tab.findViewById(R.id.mainButton3));
        Ui.drain();
        Ui.assertSnackbar(activity, "Delete successfull");
        // Delete leaves the cache holding a single file named "null", which later save attempts
        // treat as the newest entry.
        assertArrayEquals(new String[] {"null"}, cache.list());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".cache2").exists());

        // With the marker newest, an older video is not saved either.
        cached("older1.clean", 60);
        Ui.click(tab.findViewById(R.id.mainButton1));
        Ui.drain();
        // This time save shows the error dialog rather than the "No videos found" snackbar.
        assertErrorDialog();
        assertFalse(saved.exists());
    }

    /** The menu's only item, "Save last video", shows OneFragment.YesNoDialog. */
    AlertDialog saveLastVideoDialog() {
        // Starts without setting NotFirst, because only the menu is used here.
        activity = Robolectric.setupActivity(MainActivity.class);
        // RoboMenu lets the activity fill a menu without a real action bar; the item is then
        // handed straight to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Save last video", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveLastVideoYesSavesTheNewestVideoPastJournalAndPlaysIt() throws Exception {
        cached("first1.clean", 20);
        cached("second.clean", 10);
        // journal is the newest file at 0 s but is skipped, so second, at 10 s, is the newest
        // video and the only one saved.
        cached("journal", 0);
        Ui.click(saveLastVideoDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertArrayEquals(new String[] {"Real_instasaver-second.mp4"}, saved.list());
        // The video is copied, not moved: journal and the source files stay in the cache.
        assertTrue(new File(cache, "journal").exists());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // After saving, the app opens the saved file itself with an ACTION_VIEW intent.
        assertEquals(new File(saved, "Real_instasaver-second.mp4").getPath(), new File(view.getData().getPath()).getPath());
    }

    @Test
    public void saveLastVideoYesWithNoCachedVideoShowsTheErrorDialog() throws Exception {
        Ui.click(saveLastVideoDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertErrorDialog();
        assertFalse(saved.exists());
    }

    @Test
    public void saveLastVideoNoDoesNothing() throws Exception {
        cached("first1.clean", 20);
        Ui.click(saveLastVideoDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(saved.exists());
        // Both checks matter: no file is written and no viewer is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
