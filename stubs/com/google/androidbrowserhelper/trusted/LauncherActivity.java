/*
 * Stand-in for com.google.androidbrowserhelper.trusted.LauncherActivity. The only served version
 * of that library (2.0.0) lacks shouldLaunchImmediately, launchTwa and getCustomTabsCallback, which
 * DorreFenLauncherActivity uses, so this keeps just those members and hands the launch to
 * androidx.browser.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Reads the launch URL from this activity's manifest metadata on creation, unless
 * shouldLaunchImmediately is overridden to return false. It then binds the default Custom Tabs
 * browser and opens the URL as a Trusted Web Activity, falling back to a plain view intent, and
 * finishes.
 */
public class LauncherActivity extends Activity {
    private static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) {
            launchTwa();
        }
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        return new CustomTabsCallback();
    }

    /** Opens the manifest's launch URL as a Trusted Web Activity, or in any browser without Custom Tabs. */
    protected void launchTwa() {
        final Uri url;
        try {
            url = Uri.parse(getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData.getString(METADATA_DEFAULT_URL));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String browser = CustomTabsClient.getPackageName(this, null);
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                new TrustedWebActivityIntentBuilder(url)
                        .build(client.newSession(getCustomTabsCallback()))
                        .launchTrustedWebActivity(LauncherActivity.this);
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (browser == null || !CustomTabsClient.bindCustomTabsService(this, browser, connection)) {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
            finish();
        }
    }
}
