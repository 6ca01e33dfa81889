package com.dorrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorreFenLauncherActivityTest {
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private DorreFenLauncherActivity activity;

    @After
    public void restoreHandler() {
        // The activity installs its crash handler for the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    @Test
    public void startOpensLaunchUrlWithNoSavedReport() {
        assertLaunched(start());
    }

    private DorreFenLauncherActivity start() {
        activity = Robolectric.buildActivity(DorreFenLauncherActivity.class).setup().get();
        return activity;
    }

    private static void assertLaunched(DorreFenLauncherActivity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.launchUrl), opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
