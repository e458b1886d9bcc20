/*
 * Robolectric tests of SystemUtil's device helpers. They cover reading key/value pairs from an
 * asset file, manifest metadata, the app name and version strings, and checking for two apps by
 * package name through the shadow package manager. They also cover actions: copying text to the
 * clipboard, starting another app, handing an APK to an installer and announcing a saved photo to
 * the media scanner. Each test runs against a freshly set-up Activity.
 */
package com.dorderel.channelcore.util;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import example.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemUtilTest {
    private Application app;
    private Activity activity;
    private final SystemUtil system = SystemUtil.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() drives the Activity through create, start and resume, so it serves as a working
        // Context for asset and package lookups.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers a fake installed package with the shadow package manager, so version lookups and
     * install checks see it.
     */
    private void install(String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void assetPairsStopAtTheFirstEmptyLine() {
        Map<String, String> expected = new HashMap<>();
        expected.put("channel", "official");
        expected.put("server", "127.0.0.1");
        expected.put("version", "3");
        // Only three pairs are expected. As the test's name says, lines after the first empty line
        // in channel.txt are not read.
        assertEquals(expected, SystemUtil.getDataByAssets(activity, "channel.txt", "="));
        // A missing asset yields an empty map rather than an exception.
        assertTrue(SystemUtil.getDataByAssets(activity, "absent.txt", "=").isEmpty());
    }

    @Test
    public void itReadsTheAppsAndThePhonesFacts() {
        assertEquals("YOUR_WECHAT_APP_ID", system.getMataValue(activity, "WXAppid"));
        // Looking up a metadata key that is absent returns null.
        assertNull(system.getMataValue(activity, "absent"));
        assertEquals("Hall", system.getAppName(activity));
        // Version info is versionCode and versionName joined by '|', for example 1|1.0 for this
        // app.
        assertEquals("1|1.0", system.getVersionInfo(activity, activity.getPackageName()));
        // A package that is not installed gives 0|0 instead of failing.
        assertEquals("0|0", system.getVersionInfo(activity, "com.example.absent"));

        // Both checks stay false until the matching packages are installed just below.
        assertFalse(SystemUtil.isWXAppInstalledAndSupported(activity));
        assertFalse(SystemUtil.isAlPayInstalledAndSupported(activity));
        install("com.tencent.mm", 2800, "8.0.50");
        install("com.eg.android.AlipayGphone", 560, "10.6.0");
        assertTrue(SystemUtil.isWXAppInstalledAndSupported(activity));
        assertTrue(SystemUtil.isAlPayInstalledAndSupported(activity));
        // The fake package reports 2800|8.0.50, the code and name passed to install.
        assertEquals("2800|8.0.50", system.getVersionInfo(activity, "com.tencent.mm"));
    }

    @Test
    public void itActsForTheGame() throws Exception {
        system.clipDataToClipboard(activity, "邀请码 8866");
        // Idling the main looper runs any work the clipboard call queued before the clip is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 8866", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        system.startApk(activity, "com.example.other", "com.example.other.MainActivity");
        Intent other = shadowOf(activity).getNextStartedActivity();
        // The component is the given package plus class, in short form; the launcher category
        // marks it as a launch intent.
        assertEquals("com.example.other/.MainActivity", other.getComponent().flattenToShortString());
        assertTrue(other.hasCategory(Intent.CATEGORY_LAUNCHER));

        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        // Two bytes are enough for the file to exist at the path; the installer intent is only
        // inspected, never run.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        system.installApk(activity, activity.getPackageName(), apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is exposed through a content Uri under the named FileProvider authority, not
        // through a file Uri.
        assertEquals("com.torredor.hall.fileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A path with no file behind it sends no broadcast.
        system.savePhoto(activity, new File(activity.getCacheDir(), "absent.png").getPath());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        File photo = MediaFiles.png(new File(activity.getCacheDir(), "shot.png"));
        system.savePhoto(activity, photo.getPath());
        // For an existing image, the first broadcast is a media-scanner request carrying the
        // photo's file Uri.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + photo.getPath(), scan.getDataString());
    }
}
