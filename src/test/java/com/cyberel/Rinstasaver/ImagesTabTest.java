/*
 * Robolectric tests for the Images tab's two buttons. mainButton1 loads Instagram's cached images
 * and opens the gallery, mainButton2 clears the caches, and both show a not-rooted dialog when su
 * has no root. Each test starts with SU_DEVICE_ROOT deleted, so root is absent unless the test
 * creates files under it. Images are written into the simulated Instagram cache, and results are
 * checked in external storage's .cache folder.
 */
package com.cyberel.Rinstasaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyberel.Rinstasaver.Activity.Main2Activity;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The su stand-in runs its commands in SU_DEVICE_ROOT (set by surefire); root is there when that
 * folder exists.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesTabTest {

    /**
     * Fails when the test class is constructed if SU_DEVICE_ROOT is unset, because new File(null)
     * throws.
     */
    File device = new File(System.getenv("SU_DEVICE_ROOT"));
    File images = new File(device, "data/data/com.instagram.android/cache/images");
    File saved = new File(Environment.getExternalStorageDirectory(), ".cache");
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // deleteDirectory ignores a missing folder, so the first test also starts cleanly.
        FileUtils.deleteDirectory(device);
    }

    void cachedImage(String name, int bytes) throws Exception {
        // Writes zero-filled bytes of the given length; only the size matters for the threshold
        // these tests check.
        FileUtils.writeByteArrayToFile(new File(images, name), new byte[bytes]);
    }

    View imagesTab() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Idling the main looper lets the tab switch and the fragment's view creation finish
        // before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.fragments.get(2).getView();
    }

    void assertNotRootedDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Your phone is not rooted"));
    }

    @Test
    public void loadKeepsImagesOf28KbAndMoreAndShowsThem() throws Exception {
        // 28672 bytes is exactly 28 × 1024, so large1 sits on the limit and small1, one byte less,
        // falls below it.
        cachedImage("large1.clean", 28672);
        cachedImage("small1.clean", 28671);
        Ui.click(imagesTab().findViewById(R.id.mainButton1));
        Ui.drain();
        // After loading, the whole Instagram images folder is gone, not just the file that was
        // kept.
        assertFalse(images.exists());
        assertTrue(new File(saved, "Real_instasaver-large1.jpeg").isFile());
        assertFalse(new File(saved, "Real_instasaver-small1.jpeg").exists());
        // The images staging folder still exists but is empty, since list would give null for a
        // missing folder.
        assertArrayEquals(new String[0], new File(saved, "images").list());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        // The gallery is built from the started intent, so it reads the same .cache folder the
        // load just filled. It shows one cell because the images subfolder is skipped.
        GridView gallery = Robolectric.buildActivity(Main2Activity.class, started).setup().get().findViewById(R.id.gridview);
        assertEquals(1, gallery.getAdapter().getCount());
        assertTrue(gallery.getAdapter().getView(0, null, gallery) instanceof ImageView);
    }

    @Test
    public void loadWithAnEmptyCacheSaysNoImages() throws Exception {
        // The empty cache folder creates the device root, so su has root, yet there is nothing to
        // load.
        images.mkdirs();
        Ui.click(imagesTab().findViewById(R.id.mainButton1));
        Ui.drain();
        Ui.assertSnackbar(activity, "No images found");
    }

    @Test
    public void clearCacheDeletesBothCaches() throws Exception {
        cachedImage("large1.clean", 30000);
        // A file saved earlier shows that .cache is removed as a whole, not only the Instagram
        // side.
        FileUtils.writeByteArrayToFile(new File(saved, "Real_instasaver-a.jpeg"), new byte[1]);
        Ui.click(imagesTab().findViewById(R.id.mainButton2));
        Ui.assertSnackbar(activity, "Delete successfull");
        assertFalse(images.exists());
        assertFalse(saved.exists());
    }

    @Test
    public void withoutRootBothButtonsShowTheErrorDialogAndTheAppRunsOn() throws Exception {
        // Nothing is created under the device root, so it is missing and su reports no root.
        View tab = imagesTab();
        Ui.click(tab.findViewById(R.id.mainButton2));
        assertNotRootedDialog();
        Ui.click(tab.findViewById(R.id.mainButton1));
        Ui.drain();
        assertNotRootedDialog();
        // A fragment tagged mydialog is still registered and the activity is not finishing, so the
        // failure did not close the app.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mydialog"));
        assertFalse(activity.isFinishing());
    }
}
