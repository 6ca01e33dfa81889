/*
 * Extends the Trusted Web Activity launcher so that an uncaught exception anywhere in the app
 * process is written to a text file in internal storage. On the next start, that report is shown
 * in a modal dialog before the web content opens. onCreate installs a process-wide default
 * exception handler, then reads any saved report into pendingCrashReport before the superclass
 * runs, because shouldLaunchImmediately uses that field to hold back the automatic launch. The
 * dialog's copy button puts the report on the clipboard, and its launch button deletes the file,
 * clears the field and starts the launch by hand. A custom tabs callback logs quality-enforcement
 * crash reasons sent by the browser.
 */
package com.dorrefen.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DorreFenLauncherActivity extends LauncherActivity {
    private static final String TAG = "DorreFenTWA";
    private static final String CRASH_FILE = "last-crash.txt";

    /**
     * Static so it survives activity recreation within the same process; identity comparison
     * against the current default handler relies on this.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Null when no report file existed; otherwise the file text or a read-error message. An empty
     * string is treated like null by both the dialog check and shouldLaunchImmediately.
     */
    private String pendingCrashReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Install first, before any TWA/Splash Screen work starts.
        installCrashHandler();
        // Read before super.onCreate so the field is already set for anything the superclass
        // lifecycle asks of shouldLaunchImmediately.
        pendingCrashReport = readCrashReport();

        super.onCreate(savedInstanceState);

        // If a previous Android-level crash was saved, show it before letting the TWA launch again.
        if (pendingCrashReport != null && !pendingCrashReport.isEmpty()) {
            showCrashReportDialog(pendingCrashReport);
        }
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        // Returning false leaves the launch to the dialog's launch button, which calls launchTwa
        // after clearing the report.
        return pendingCrashReport == null || pendingCrashReport.isEmpty();
    }

    private void installCrashHandler() {
        // Captured before replacement so the new handler can pass the crash on after saving the
        // report.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A recreated or relaunched activity keeps the installed handler instead of wrapping it.
        if (crashHandler != null && previousHandler == crashHandler) return;
        // The handler outlives this activity, so it holds only the application context.
        final Context appContext = getApplicationContext();

        crashHandler = (thread, throwable) -> {
            try {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));

                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
                String report = "মূল শিকড় — Android crash diagnostic\n" +
                        "Time: " + time + "\n" +
                        "Thread: " + thread.getName() + "\n" +
                        "App: com.dorrefen.app (Staging TWA)\n\n" +
                        sw;

                // The stream opens with append set to false, so each crash overwrites the file and
                // only the latest report is kept.
                File crashFile = new File(appContext.getFilesDir(), CRASH_FILE);
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(crashFile, false), StandardCharsets.UTF_8)) {
                    writer.write(report);
                    writer.flush();
                }

                Log.e(TAG, "Saved uncaught crash report to " + crashFile.getAbsolutePath(), throwable);
            } catch (Throwable t) {
                Log.e(TAG, "Could not save crash report", t);
            }

            // Passing the crash to the earlier handler lets it finish the normal crash handling;
            // with none, the process is ended here.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    private String readCrashReport() {
        try {
            File crashFile = new File(getFilesDir(), CRASH_FILE);
            // A missing file, or a directory at that path, means there is no report.
            if (!crashFile.isFile()) return null;

            try (InputStream inputStream = new FileInputStream(crashFile);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // Copies the whole file in 4096-byte chunks, then decodes it as UTF-8 to match how
                // the handler wrote it.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Could not read previous crash report", t);
            // A read failure still yields a non-empty message, so the dialog appears and the
            // automatic launch stays held back.
            return "Crash report file exists but could not be read.\n" +
                    t.getClass().getName() + ": " + t.getMessage();
        }
    }

    private void showCrashReportDialog(String report) {
        TextView reportView = new TextView(this);
        reportView.setText(report);
        reportView.setTextIsSelectable(true);
        // Converts 16dp to pixels; for example, density 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        reportView.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(reportView);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("আগেরবার অ্যাপ ক্র্যাশ করেছে")
                .setView(scrollView)
                .setPositiveButton("রিপোর্ট কপি", null)
                .setNegativeButton("অ্যাপ চালু করুন", null)
                .setCancelable(false)
                .create();

        dialog.setOnShowListener(d -> {
            // Dialog buttons are only available once the dialog is shown, hence wiring them inside
            // the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("MUL SHIKOR crash report", report));
                    Toast.makeText(this, "রিপোর্ট কপি হয়েছে। ChatGPT-তে পেস্ট করুন।", Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Toast.makeText(this, "রিপোর্ট কপি করা যায়নি: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                // The delete result is ignored; removing the file keeps the same report from
                // showing again on the next start.
                new File(getFilesDir(), CRASH_FILE).delete();
                pendingCrashReport = null;
                dialog.dismiss();
                // Needed because shouldLaunchImmediately returned false for this start.
                launchTwa();
            });
        });

        dialog.show();
    }

    /**
     * Handles technical Trusted Web Activity quality enforcement callbacks
     * and logs the reason reported by the browser.
     */
    @Override
    protected CustomTabsCallback getCustomTabsCallback() {
        return new CustomTabsCallback() {
            @Override
            public Bundle extraCallbackWithResult(String callbackName, Bundle args) {
                if ("quality_enforcement.crash".equals(callbackName)) {
                    // Falls back to a default text when either the bundle or the crash_reason key
                    // is missing.
                    String reason = args != null ? args.getString("crash_reason", "No reason supplied") : "No reason supplied";
                    Log.e(TAG, "Chrome reported a TWA quality issue: " + reason);
                    // Both branches return an empty bundle; only the logging differs.
                    return Bundle.EMPTY;
                }
                return Bundle.EMPTY;
            }
        };
    }
}
