/*
 * Shows a caught exception, reports it once, and lets the user email the details or go on to the
 * projects gallery. The throwable arrives as the serializable EXCEPTION extra, and buildCrashLog
 * wraps it in a CrashLog held in crashLog. That log is saved to and restored from instance state,
 * so both buttons can still use it after recreation. Sending fills a plain-text share intent with
 * the log's app version, device info, OS version, date and stack trace.
 */
package com.telnevia.artboard.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.hxt.leyoucaituds.R;
import com.renlenex.analytics.exception.CrashLog;
import com.renlenex.analytics.exception.CrashReporter;
import com.renlenex.common.util.NetworkUtils;

import myobfuscated.screen.ScreenUtils;
import myobfuscated.logging.Logger;

/**
 * Implements logic and UI for displaying thrown exception
 * occurred in Art Board.
 * <p/>
 * It used device implicit Email Client to send exception.
 */
public class ExceptionReportActivity extends AppCompatActivity {

    /**
     * Set in onCreate on both creation paths, before the buttons are wired, and read by
     * reportCrash and sendCrashEmail.
     */
    CrashLog crashLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_report);

        // On first creation the log is built from the launching intent and reported. After
        // recreation it is restored from saved state, so the throwable is not needed again and the
        // crash, already reported, is not reported twice.
        if (savedInstanceState == null) {
            buildCrashLog(getIntent());
            reportCrash();
        } else {
            crashLog = savedInstanceState.getParcelable("crash_log");
        }

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProjectsGallery();
            }
        });

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCrashEmail();
            }
        });


        // Tablets follow the user's rotation preference, while other devices are held in portrait.
        if (ScreenUtils.isTablet(getResources())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putParcelable("crash_log", crashLog);
    }

    private void buildCrashLog(Intent intent) {
        Throwable e = (Throwable) intent.getSerializableExtra("EXCEPTION");

        // Built with the application context and marked non-fatal before reportCrash sends it.
        crashLog = new CrashLog.Builder(getApplicationContext())
                .setThrowable(e)
                .setFatal(false)
                .build();
    }

    public void reportCrash() {
        CrashReporter.report(crashLog);
        Logger.log(new Object[]{"ArtBoard", crashLog.getStackTrace()});
    }


    private void sendCrashEmail() {
        // Without a network the email intent is never started, and a toast says there is no
        // internet instead.
        if (NetworkUtils.isNetworkAvailable(this)) {
            try {
                Intent send = new Intent(Intent.ACTION_SEND);
                String message = getString(R.string.crash_report_email_text,
                        crashLog.getAppVersion(),
                        crashLog.getDeviceInfo(),
                        crashLog.getOsVersion(),
                        crashLog.getDate(),
                        crashLog.getStackTrace());

                send.setType("text/plain");

                send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_email_subject, crashLog.getAppVersion()));
                send.putExtra(Intent.EXTRA_TEXT, message);

                // ActivityNotFoundException here means no app handles ACTION_SEND for text/plain,
                // which is shown as a no-email-app toast.
                startActivity(send);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.error_msg_no_email_app), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_title), Toast.LENGTH_SHORT).show();
        }
    }


    private void openProjectsGallery() {
        startActivity(new Intent(this, ProjectsGalleryActivity.class));
        // finish removes this screen, so going back from the gallery does not return to the crash
        // report.
        finish();
    }


}
