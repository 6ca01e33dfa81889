/*
 * Robolectric tests for DorreFenLauncherActivity, covering four areas: the plain launch of the
 * launch URL, the process-wide crash handler that writes last-crash.txt, the dialog shown at
 * startup while a saved report exists, and the logging of Chrome's quality-enforcement callback.
 * Each test calls start(), which stores the new activity in the shared field that later assertions
 * read. Tests that need the dialog first write the report file, because the activity checks that
 * file while it is being created. The crash handler installed by the activity outlives each test,
 * so the @After method puts back the handler captured when the test instance was built.
 */
package com.dorrefen.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DorreFenLauncherActivityTest {
    private static final String REPORT = "saved crash report";

    /**
     * Captured when the test instance is built, which is before any start() in that test installs
     * the activity's handler, so restoreHandler can undo that install.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private DorreFenLauncherActivity activity;
    /**
     * The same file the activity reads on startup and writes on a crash. Writing it before start()
     * forces the dialog path instead of the launch.
     */
    private final File crashFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-crash.txt");

    @After
    public void restoreHandler() {
        // The activity installs its crash handler for the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    @Test
    public void startOpensLaunchUrlWithNoSavedReport() {
        assertLaunched(start());
    }

    @Test
    public void uncaughtCrashReplacesSavedReportAndReachesEarlierHandler() throws Exception {
        List<Throwable> chained = new ArrayList<>();
        // Installed before start(), so the activity's handler has this lambda as the earlier
        // handler it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained.add(throwable));
        // Starting two activities checks the chaining: each of the two crashes must reach the
        // lambda once and be logged once, which gives the two counts of 2 below.
        start();
        start();
        IllegalStateException crash = new IllegalStateException("boom");
        crashOn("first", new IllegalStateException("earlier"));
        crashOn("worker", crash);

        // Safe to read here because crashOn joins the thread, and the dying thread runs the
        // uncaught handler before it ends.
        String report = new String(Files.readAllBytes(crashFile.toPath()), UTF_8);
        assertTrue(report.startsWith("মূল শিকড় — Android crash diagnostic\n"));
        assertTrue(report.contains("\nThread: worker\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom\n\tat "));
        // The second crash overwrites the file rather than appending to it, so the first crash's
        // message is gone.
        assertFalse(report.contains("earlier"));
        assertEquals(2, chained.size());
        assertEquals(2, ShadowLog.getLogsForTag("DorreFenTWA").size());
        assertSame(crash, chained.get(1));
    }

    @Test
    public void savedReportHoldsLaunchBehindDialogButEmptyOneLaunches() throws Exception {
        AlertDialog dialog = startWithReport(REPORT);
        TextView shown = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(REPORT, shown.getText().toString());

        // An empty report counts as no report. The activity launches, and no new dialog is built,
        // so the latest dialog is still the first one.
        Files.write(crashFile.toPath(), new byte[0]);
        assertLaunched(start());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void copyButtonPutsReportOnClipboardAndKeepsDialog() throws Exception {
        AlertDialog dialog = startWithReport(REPORT);
        // The positive button copies the report.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(REPORT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("রিপোর্ট কপি হয়েছে। ChatGPT-তে পেস্ট করুন।", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void launchButtonDeletesReportAndLaunches() throws Exception {
        AlertDialog dialog = startWithReport(REPORT);
        // The negative button deletes the file, dismisses the dialog and launches.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertFalse(crashFile.exists());
        assertFalse(dialog.isShowing());
        assertLaunched(activity);
    }

    @Test
    public void qualityEnforcementCallbackLogsReasonAndReturnsEmpty() {
        CustomTabsCallback callback = start().getCustomTabsCallback();
        Bundle args = new Bundle();
        args.putString("crash_reason", "asset links missing");

        // Each call returns the shared empty bundle. Only the "quality_enforcement.crash" name
        // logs anything, and null args fall back to "No reason supplied", so there are exactly two
        // log lines.
        assertSame(Bundle.EMPTY, callback.extraCallbackWithResult("quality_enforcement.crash", args));
        assertSame(Bundle.EMPTY, callback.extraCallbackWithResult("quality_enforcement.crash", null));
        assertSame(Bundle.EMPTY, callback.extraCallbackWithResult("other", args));
        assertEquals(List.of("Chrome reported a TWA quality issue: asset links missing",
                        "Chrome reported a TWA quality issue: No reason supplied"),
                ShadowLog.getLogsForTag("DorreFenTWA").stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    private DorreFenLauncherActivity start() {
        activity = Robolectric.buildActivity(DorreFenLauncherActivity.class).setup().get();
        return activity;
    }

    private AlertDialog startWithReport(String report) throws Exception {
        Files.write(crashFile.toPath(), report.getBytes(UTF_8));
        // While a report is saved, nothing may be started before the user chooses.
        assertNull(shadowOf(start()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * A named thread lets the report's "Thread:" line be checked. The join returns only after the
     * default handler has run.
     */
    private static void crashOn(String threadName, RuntimeException crash) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw crash;
        }, threadName);
        thread.start();
        thread.join();
    }

    private static void assertLaunched(DorreFenLauncherActivity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.launchUrl), opened.getDataString());
        // A launch must also finish the launcher, so it leaves no screen of its own behind.
        assertTrue(activity.isFinishing());
    }
}
