/*
 * Builds ExceptionReportActivity from an intent carrying an IllegalStateException and checks how
 * it reports. The stack trace must survive recreation and be logged once. The send button should
 * build an ACTION_SEND mail with the app version and the trace, and fall back to a toast when no
 * mail app resolves or no network is active. Skip should open the gallery and finish, and the
 * default uncaught-exception handler should start this screen in a new task and kill the process.
 */
package com.telnevia.artboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import com.hxt.leyoucaituds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExceptionReportActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own freshly set up
     * activity.
     */
    private final ActivityController<ExceptionReportActivity> controller = Robolectric.buildActivity(
            ExceptionReportActivity.class,
            new Intent().putExtra("EXCEPTION", new IllegalStateException("broken brush"))).setup();

    @Test
    public void reportKeepsTheStackTraceAcrossRecreationAndIsSentByMail() {
        ExceptionReportActivity activity = controller.recreate().get();
        assertTrue(activity.crashLog.getStackTrace().contains("broken brush"));
        // Reported once, not again on recreation.
        assertEquals(1, ShadowLog.getLogsForTag("CrashReporter").size());

        activity.findViewById(R.id.btn_send).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The subject includes the app version read from the crash log.
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.crashLog.getAppVersion()));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("broken brush"));
    }

    @Test
    public void noNetworkOrNoMailAppOnlyToasts() {
        ExceptionReportActivity activity = controller.get();
        // With activity checks on, starting an intent that no activity resolves fails, so the send
        // finds no mail app.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.error_msg_no_email_app), ShadowToast.getTextOfLatestToast());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network reaches the no-network branch, which shows its own toast.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.no_internet_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipOpensTheGalleryAndFinishes() {
        ExceptionReportActivity activity = controller.get();
        activity.findViewById(R.id.btn_skip).performClick();

        assertEquals(ProjectsGalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUncaughtExceptionOpensThisScreenInANewTaskAndEndsTheProcess() {
        Throwable crash = new IllegalStateException("lost layer");
        // The installed default handler is called directly, with a new thread object that was
        // never started.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), crash);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionReportActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the very same Throwable instance.
        assertSame(crash, started.getSerializableExtra("EXCEPTION"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The handler also kills the current process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
