/*
 * Robolectric tests for the Online tab's three switches and for the auto start job. switch1 starts
 * and stops bdownload and stores savingservice. switch2 turns propic on through an ad dialog.
 * switch3 needs usage access and schedules runningappservice as job 1 under autostart. The job
 * tests call onStartJob directly against usage stats built by lastUsed.
 */
package com.cyberel.Rinstasaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;
import android.widget.TextView;

import com.cyberel.Rinstasaver.services.bdownload;
import com.cyberel.Rinstasaver.services.runningappservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class OnlineTabTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    MainActivity activity;

    @Before
    public void setUp() {
        // Reset to false before every test, so each activity start sees the same value.
        prefs.edit().putBoolean("NotFirst", false).commit();
    }

    Switch start(int switchId) {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Services started during activity setup are cleared, so startedService later reports only
        // what the switch or job started.
        shadowOf(app).clearStartedServices();
        return activity.findViewById(switchId);
    }

    static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the start of the message is compared, so text after it may change.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(message));
        return dialog;
    }

    /** Usage stats in which the given app was used last. */
    void lastUsed(String lastPackage) {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        // The other app is added with i = 0 and the given one with i = 1, so the given one was
        // used 1000 ms later: now − 59000 against now − 60000.
        String[] packages = {"com.other.app", lastPackage};
        for (int i = 0; i < packages.length; i++) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packages[i]).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now - 1000)
                    .setLastTimeUsed(now - 60000 + i * 1000).build());
        }
    }

    String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Gives null when no service was started since the last clear. Each call consumes one
        // record.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void savingServiceSwitchStartsAndStopsTheService() {
        Switch saving = start(R.id.switch1);
        Ui.tap(saving);
        // The preference is already written by the tap itself.
        assertTrue(prefs.getBoolean("savingservice", false));
        assertEquals(bdownload.class.getName(), startedService());
        Ui.assertSnackbar(activity, "Saving service started");

        // Drains stopped-service records left from earlier, so the check below sees only the stop
        // caused by the second tap.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        Ui.tap(saving);
        assertFalse(prefs.getBoolean("savingservice", true));
        assertEquals(bdownload.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Ui.assertSnackbar(activity, "Saving service stopped");
    }

    @Test
    public void startWithSavingServiceOnStartsIt() {
        prefs.edit().putBoolean("savingservice", true).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        // With savingservice stored on, starting the activity starts the service without any tap.
        assertEquals(bdownload.class.getName(), startedService());
    }

    @Test
    public void savingServiceSwitchWithAutoStartOnIsNotNeeded() {
        prefs.edit().putBoolean("autostart", true).commit();
        Switch saving = start(R.id.switch1);
        Ui.tap(saving);
        // With autostart on, the saving switch is refused: after the dialog it is unchecked and no
        // service was started.
        Ui.click(dialog("You don't need to start saving service").getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(saving.isChecked());
        assertNull(startedService());
    }

    @Test
    public void profileImageSaverWatchAdTurnsItOnAndOffTurnsItOff() {
        Switch propic = start(R.id.switch2);
        Ui.tap(propic);
        // In this dialog the negative button is the watch-ad choice; the positive one opens the
        // store, as the next test shows.
        Ui.click(dialog("You must watch an ad").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(prefs.getBoolean("propic", false));
        Ui.assertSnackbar(activity, "Profile image saver is on");

        Ui.tap(propic);
        assertFalse(prefs.getBoolean("propic", true));
    }

    @Test
    public void profileImageSaverBuyProOpensTheMarketAndStaysOff() {
        Switch propic = start(R.id.switch2);
        Ui.tap(propic);
        Ui.click(dialog("You must watch an ad").getButton(DialogInterface.BUTTON_POSITIVE));
        // Buying pro opens a market address for the pro package, and both the switch and propic
        // stay off.
        assertEquals("market://details?id=com.cyberel.RinstasaverPro", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(propic.isChecked());
        assertFalse(prefs.getBoolean("propic", true));
    }

    @Test
    public void autoStartWithoutUsageAccessTurnsBackOffAndOpensItsSettings() {
        Switch autoStart = start(R.id.switch3);
        Ui.tap(autoStart);
        // With no usage stats set up, the switch flips back at once, before the dialog is
        // answered.
        assertFalse(autoStart.isChecked());
        Ui.click(dialog("Please grant usage access").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(prefs.getBoolean("autostart", false));
    }

    @Test
    public void autoStartWatchAdSchedulesTheJobAndOffCancelsIt() {
        // Unlike the test above, usage stats exist here, so the ad dialog appears instead of the
        // usage access one.
        lastUsed("com.other.app");
        Switch autoStart = start(R.id.switch3);
        Ui.tap(autoStart);
        Ui.click(dialog("You must watch an ad").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(runningappservice.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        assertTrue(prefs.getBoolean("autostart", false));
        Ui.assertSnackbar(activity, "Auto start is on");

        Ui.tap(autoStart);
        // No pending job remains after the switch is turned off.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(prefs.getBoolean("autostart", true));
    }

    @Test
    public void startWithAutoStartOnSchedulesTheJob() {
        prefs.edit().putBoolean("autostart", true).commit();
        assertTrue(((Switch) start(R.id.switch3)).isChecked());
        // With autostart stored on, job 1 is scheduled at start without a tap.
        assertNotNull(jobs.getPendingJob(1));
    }

    @Test
    public void autoStartJobStartsTheSavingServiceWhenInstagramWasUsedLast() {
        lastUsed("com.instagram.android");
        // onStartJob never reads its parameters, so null is enough. false means the work is
        // already finished.
        assertFalse(Robolectric.buildService(runningappservice.class).create().get().onStartJob(null));
        assertEquals(bdownload.class.getName(), startedService());
        // This holds when the run's SDK level is 24 or above, where the job reschedules itself
        // with a latency of 1000 ms.
        assertEquals(1000, jobs.getPendingJob(1).getMinLatencyMillis());
    }

    @Test
    public void autoStartJobStartsNothingWhenAnotherAppWasUsedLast() {
        lastUsed("com.other.app");
        Robolectric.buildService(runningappservice.class).create().get().onStartJob(null);
        // Both usage entries are com.other.app, so Instagram never comes last and no service
        // starts.
        assertNull(startedService());
    }
}
