/*
 * Drives the launcher activity under Robolectric along two paths: a normal launch that shows an
 * unpacking dialog, extracts the bundled assets under the external files dir, sets the unzip flag,
 * asks the version server and puts a UnityPlayer in the content view; and a launch where storage
 * permission is first denied and then the disk has no free space, each of which sends the user to
 * the app's details settings. Both tests check outcomes through Robolectric shadows (shown
 * dialogs, started activities and services, log lines) and through the forms GameServers recorded.
 * GameServers is stopped after every test, which also resets what it recorded.
 */
package com.zenmerel.sdklibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.bradanix.AppHarness;
import com.bradanix.AppTestRunner;
import com.unity3d.player.UnityPlayer;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.hotfix.HotfixCheckSvr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.GameServers;

/** The launcher activity from splash and storage permission through the unzip into the game player. */
@RunWith(AppTestRunner.class)
public class LauncherTest {

    @After
    public void tearDown() {
        // stop() also clears the recorded request forms and restores the server settings, so
        // last(...) in a later test never sees this test's requests.
        GameServers.stop();
    }

    /**
     * UnityPlayer.windowFocusChanged only writes a log line, so that line under the tag
     * UnityPlayer is the one trace that window focus reached the player.
     */
    private static boolean playerFocused() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(l -> l.msg.equals("windowFocusChanged: true"));
    }

    @Test
    public void startUnzipsBundledAssetsIntoFilesDirThenRunsGame() {
        BaseActivity game = AppHarness.launchGame().get();
        Application app = game.getApplication();
        // Index 0 expects the unpacking dialog to be the first dialog shown since the launch.
        Dialog unzip = ShadowDialog.getShownDialogs().get(0);
        assertTrue(AppHarness.describe(unzip).startsWith("Unpacking game resources"));
        // The dialog closing marks the end of the unzip; the wait gives up after 5000 ms.
        assertTrue(AppHarness.waitFor(() -> !unzip.isShowing(), 5000));
        File bundles = new File(game.getExternalFilesDir(""), "assetbundles_android");
        assertTrue(new File(bundles, "readme.txt").isFile());
        assertTrue(new File(bundles, "bundles/hello.txt").isFile());
        assertTrue(SDCard.getBoolean("UN_ZIP_KEY", game));
        // The client reports VersionCode 1, and GameServers' default latest version is also 1, so
        // its answer carries status -1, meaning no update.
        assertEquals("1", GameServers.last("/checkVersion").get("VersionCode"));
        assertTrue(AppHarness.waitFor(LauncherTest::playerFocused, 5000));
        // The first child of the content frame must be the player view, which shows the game took
        // over the screen.
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // getNextStartedService pops from the queue of started services, so the call on the next
        // line sees only services started after HotfixCheckSvr.
        assertEquals(HotfixCheckSvr.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService()); // the background check is started once
    }

    @Test
    public void deniedPermissionAndFullDiskLeadToAppSettings() {
        Application app = AppHarness.prepareDevice();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseActivity game = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // The denial is fed back by hand, reusing the request code and permission list the
        // activity asked with, since no system dialog answers under Robolectric.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppHarness.describe renders a dialog as title | message followed by its buttons in
        // brackets.
        assertEquals("Permission needed |  * Storage (write): needed to save game resources [Settings] [Exit]", AppHarness.describe(missing));
        while (shadowOf(app).getNextStartedActivity() != null) ; // the permission request
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the Settings intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // granted now, but the files dir has no room for the bundled assets
        ShadowStatFs.registerStats(new File(app.getExternalFilesDir(""), "assetbundles_android"), 1, 0, 0);
        // The StatFs registered just above reports one block with no free or available blocks for
        // that path, so any free-space check there sees 0 bytes.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The check compares by identity, waiting up to 10000 ms for a dialog other than the
        // permission one to become the latest.
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != missing, 10000));
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        // The byte count is matched by \d+ only, so the needed size may change without breaking
        // the test.
        assertTrue(AppHarness.describe(full).matches("Not enough storage \\| Not enough free space: \\d+ bytes are needed\\. \\[Free up space\\] \\[Cancel\\]"));
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // After both failures the unzip flag stays false and the player never gets focus, so the
        // game never started.
        assertFalse(SDCard.getBoolean("UN_ZIP_KEY", game));
        assertFalse(playerFocused());
    }
}
