/*
 * Static helpers that let Robolectric tests wait the way the app does. drain pushes a marker task
 * through AsyncTask's serial executor and then runs the main looper; click and tap fire a click
 * and idle the looper. assertSnackbar polls the view tree while advancing the looper's fake clock.
 * Every helper ends with the main looper idle, so a test can assert right after calling one.
 */
package com.cyberel.Rinstasaver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: a person's tap, waiting for the app's background tasks, and the shown snackbars.
 */
class Ui {

    /** Runs what the main looper holds, after every AsyncTask queued so far has run. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in the order they were queued, so the
        // countdown runs only after every task queued before it has finished; work sent to other
        // executors is not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // This is ten seconds of real time, unlike the looper-clock wait in assertSnackbar.
        if (!done.await(10, TimeUnit.SECONDS)) {
            fail("background tasks did not finish");
        }
        // Results that background tasks post back to the main thread run only here, so checks on
        // the UI must come after this line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click, and what it posts to the main looper. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch, which the switches' listeners take as the user's, then the click. */
    static void tap(View view) {
        // A down followed by a cancel lets touch listeners see a user's touch, while the cancel
        // ends the gesture without a click, so performClick below is the only click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails unless a snackbar with this text shows within ten seconds of the looper's clock. */
    static void assertSnackbar(Activity activity, String text) {
        // A hundred rounds of 100 ms gives ten seconds of fake looper time; idleFor moves the
        // clock forward so timed posts, such as a snackbar appearing, get to run.
        for (int i = 0; i < 100; i++) {
            if (hasSnackbar(activity.getWindow().getDecorView(), text)) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("no snackbar " + text);
    }

    private static boolean hasSnackbar(View view, String text) {
        // Any view with the snackbar_text id is cast to TextView, so a view of another type with
        // that id would throw here.
        if (view.getId() == R.id.snackbar_text && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches depth-first and stops at the first match anywhere under the decor view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
