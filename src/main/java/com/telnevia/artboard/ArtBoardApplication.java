/*
 * In onCreate it installs a process-wide default handler that passes any uncaught Throwable to the
 * crash report activity as the EXCEPTION extra.
 */
package com.telnevia.artboard;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.telnevia.artboard.activity.ExceptionReportActivity;

/**
 * The app. An exception that nobody catches, on any thread, opens the crash report screen in a
 * new task, and the crashed process ends as Android ends it.
 */
public class ArtBoardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
                    // Application context rather than from an activity.
                    startActivity(new Intent(ArtBoardApplication.this, ExceptionReportActivity.class)
                            .putExtra("EXCEPTION", throwable).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } finally {
                    // Kept in finally, so the process is killed even when starting the report
                    // screen throws.
                    Process.killProcess(Process.myPid());
                }
            }
        });
    }
}
