/*
 * Tests the launcher's hot update end to end against GameServers. setLatest picks what the version
 * check offers, launch starts BaseActivity, dialog waits for a matching AlertDialog, and click
 * presses a button and drains the main looper. A game counts as started when the stored
 * ALLOW_SERVICE_RUN flag turns true; while a forced prompt is up it must stay false. In these
 * dialogs the accept action sits on BUTTON_NEGATIVE (Update now, Continue download, Download
 * again, Go now) and BUTTON_POSITIVE means Later, as the assertions and the click comment show.
 * The cases cover a mobile-data download, a damaged download, a failed merge, store updates, the
 * periodic check in HotfixCheckSvr and network loss.
 */
package com.zenmerel.boan.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.bradanix.AppHarness;
import com.bradanix.AppTestRunner;
import com.zenmerel.boan.pub.hotfix.HotfixCheckSvr;
import com.zenmerel.boan.sdk.NetworkChangeReceiver;
import com.zenmerel.boan.sdk.PatchManager;
import com.zenmerel.sdklibs.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import standin.GameServers;

/** The hot update of the launcher, its background check and the network-change receiver. */
@RunWith(AppTestRunner.class)
public class HotfixTest {
    private Application app;
    private BaseActivity game;

    @Before
    public void setUp() {
        // BaseActivity's static flags and the Hotfix and PatchManager singletons live for the
        // whole JVM. Resetting them before prepareDevice means each test starts with no update
        // running and no choice remembered from an earlier test.
        ReflectionHelpers.setStaticField(BaseActivity.class, "status4GChoose", 0);
        ReflectionHelpers.setStaticField(BaseActivity.class, "isUpdating", false);
        ReflectionHelpers.setStaticField(BaseActivity.class, "isChoosing", false);
        ReflectionHelpers.setStaticField(Hotfix.class, "instance", null);
        ReflectionHelpers.setStaticField(PatchManager.class, "instance", null);
        app = AppHarness.prepareDevice();
    }

    @After
    public void tearDown() {
        GameServers.stop();
    }

    /**
     * Each call builds a new activity through create, start and resume and replaces game. Tests
     * that launch twice see only the newest one.
     */
    private void launch() {
        game = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** Waits for a shown AlertDialog holding the text, other than the one given. */
    private static AlertDialog dialog(String text, Dialog not) {
        // The dialog passed as not is skipped, so a prompt still showing from the step before is
        // not matched again. On timeout, assertTrue fails with the searched text.
        assertTrue("no dialog with " + text, AppHarness.waitFor(() -> {
            Dialog d = AppHarness.latestDialog();
            return d != not && d instanceof AlertDialog && d.isShowing() && AppHarness.describe(d).contains(text);
        }, 20000));
        // The dialog is read again after the wait. If a newer one appeared in between, that newer
        // one is returned.
        return (AlertDialog) AppHarness.latestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted, so the next dialog or started
        // intent can be seen right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean gameRuns() {
        return AppHarness.waitFor(() -> SDCard.getBoolean("ALLOW_SERVICE_RUN", app), 20000);
    }

    @Test
    public void optionalHotUpdateDownloadsChecksAndAppliesPatchesThenStartsGame() throws Exception {
        // Version 2 here is the VersionCode that the assertions below expect to be stored.
        GameServers.setLatest(2, 0);
        File bundles = new File(app.getExternalFilesDir(""), "assetbundles_android");
        bundles.mkdirs();
        // A patch file from version 1 is planted first; its removal is checked after the update is
        // applied.
        File stale = new File(bundles, "patch_1.txt");
        new FileWriter(stale).append("old").close();
        launch();
        AlertDialog offer = dialog("Update available", null);
        assertEquals("Update available | An update of 1 MB is available. Update now? [Later] [Update now]", AppHarness.describe(offer));
        // No Wi-Fi network is set in this test, so choosing Update now leads to the mobile-data
        // question first.
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog mobile = dialog("Mobile data", offer);
        assertEquals("Mobile data | You are on mobile data. Continue the download? [Cancel] [Continue download]", AppHarness.describe(mobile));
        // Continue download: the game may start only after the download has been applied.
        click(mobile, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(gameRuns());
        assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").stream()
                .anyMatch(l -> l.msg.equals("windowFocusChanged: true")), 5000)); // the player runs

        // CRC32 is fed the three patch files in the order del, res, code. The stored
        // CURRENT_CRC32_KEY must equal the checksum of that concatenation, so the order of the
        // names matters.
        CRC32 all = new CRC32();
        for (String name : new String[]{"del_2.txt", "res_2.zip", "code_2.zip"}) {
            all.update(new URL(GameServers.BASE + "/patch/" + name).openStream().readAllBytes());
        }
        assertEquals("2", SDCard.getString("VersionCode", app));
        assertEquals("1.0.2", SDCard.getString("VersionName", app));
        assertEquals(String.valueOf(all.getValue()), SDCard.getString("CURRENT_CRC32_KEY", app));
        assertEquals("2", GameServers.last("/checkVersion").get("VersionCode"));
        assertTrue(new File(bundles, "patch_2.txt").isFile());
        assertFalse(stale.exists());
        // After the merge the activity's code path is the a.zip in the app's files directory. The
        // entries checked below show which parts of the patch went into it.
        assertEquals(new File(app.getFilesDir(), "a.zip").getPath(), game.getPackageCodePath());
        try (ZipFile code = new ZipFile(game.getPackageCodePath())) {
            assertNotNull(code.getEntry("assets/bin/Data/version_2.txt"));
            assertNotNull(code.getEntry("assets/sdkutils.properties"));
            assertNull(code.getEntry("assets/assetbundles_android.zip"));
        }
        assertEquals(Collections.emptyList(), AppHarness.showingDialogs()); // no unpacking dialog over the game
    }

    @Test
    public void forcedHotUpdateOnWifiRetriesDamagedDownload() {
        GameServers.setLatest(2, 1);
        // With an active Wi-Fi network there is no mobile-data step; the first click downloads
        // directly.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        AlertDialog offer = dialog("Update available", null);
        assertEquals("Update available | An update of 1 MB is available. Update now? [Update now]", AppHarness.describe(offer));
        // The damage is set up before the click, so only the first download is affected and the
        // retry receives a good patch.
        GameServers.corruptNextPatch();
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog retry = dialog("damaged", offer);
        assertEquals("The downloaded file is damaged. Download it again? [Exit game] [Download again]", AppHarness.describe(retry));
        // While the retry dialog is up the game must not start.
        assertFalse(SDCard.getBoolean("ALLOW_SERVICE_RUN", app));
        click(retry, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(gameRuns());
        assertEquals("2", SDCard.getString("VersionCode", app));
    }

    @Test
    public void failedPatchStepLeavesTheQueueFreeForTheNextRound() throws Exception {
        GameServers.setLatest(2, 1);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SDCard.putString("VersionCode", "1", app);
        // VersionCode 1 is stored so the round offers version 2 and goes on to a merge.
        SDCard.putString("BASE_CODE_DIR", new File(app.getFilesDir(), "b.zip").getPath(), app); // the merged code is gone
        launch();
        click(dialog("Update available", null), AlertDialog.BUTTON_NEGATIVE);
        // merges(1) waits for the first round to reach its merge step, which fails against the
        // stored code path.
        assertTrue(merges(1));
        AppHarness.settle(500);
        // addTask runs on its own thread. get with a 5-second limit fails the test with
        // TimeoutException if the call does not return, for example while the failed round still
        // holds the queue.
        FutureTask<Void> again = new FutureTask<>(() -> Hotfix.getInstance().addTask(true), null);
        new Thread(again).start();
        again.get(5, TimeUnit.SECONDS);
        assertTrue(merges(2)); // the next round downloads and gets to its merge
    }

    private static boolean merges(int count) {
        // The count covers every "mergeApk start" entry logged since the start, so merges(2) needs
        // a second round, not a repeat of the first.
        return AppHarness.waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals("mergeApk start")).count() >= count, 20000);
    }

    @Test
    public void marketUpdatesOfferTheStore() {
        GameServers.setLatest(2, 2);
        launch();
        AlertDialog optional = dialog("store", null);
        assertEquals("Update available | A new version is available in the store. [Later] [Go now]", AppHarness.describe(optional));
        // Go now opens the store through an ACTION_VIEW intent for the app's package.
        click(optional, AlertDialog.BUTTON_NEGATIVE);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.bradanix", market.getDataString());

        GameServers.setLatest(2, 3);
        // The second launch must show a new dialog, not the first one, which is why optional is
        // excluded. The flag stays false behind the forced store prompt.
        launch();
        AlertDialog forced = dialog("store", optional);
        assertEquals("Update available | A new version is available in the store. [Exit game] [Go now]", AppHarness.describe(forced));
        assertFalse(SDCard.getBoolean("ALLOW_SERVICE_RUN", app));

        GameServers.setLatest(2, 7); // the test build's forced store update
        launch();
        assertEquals("Update available | A new version is available in the store. [Exit game] [Go now]",
                AppHarness.describe(dialog("store", forced)));
    }

    @Test
    public void backgroundCheckFindingForcedUpdatePromptsAndRestarts() {
        GameServers.setLatest(2, 0);
        launch();
        // Later keeps the game on its current version, and after that the background check service
        // is started.
        click(dialog("Update available", null), AlertDialog.BUTTON_POSITIVE); // later: the game starts as it is
        assertTrue(AppHarness.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 20000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HotfixCheckSvr.class.getName(), started.getComponent().getClassName());
        // The server's answer changes only after the service intent is captured, so the periodic
        // check finds a newer update than the launch did.
        GameServers.setLatest(2, 1);
        ServiceController<HotfixCheckSvr> service = Robolectric.buildService(HotfixCheckSvr.class, started).create().startCommand(0, 1);
        // The service's private pool is read to reach its queued task. Its delay of more than 50
        // seconds shows the check is scheduled about a minute out.
        ScheduledThreadPoolExecutor pool = ReflectionHelpers.getField(service.get(), "pool");
        RunnableScheduledFuture<?> check = (RunnableScheduledFuture<?>) pool.getQueue().peek();
        assertTrue(check.isPeriodic() && check.getDelay(TimeUnit.SECONDS) > 50);
        // Running the task directly does the check at once, without waiting for the delay.
        check.run(); // a minute later
        AlertDialog prompt = dialog("required update", null);
        assertEquals("Update available | A required update was found. Update now to keep playing. [Update now]", AppHarness.describe(prompt));
        assertFalse(SDCard.getBoolean("ALLOW_SERVICE_RUN", app));
        // Update now starts BaseActivity again and kills the app's own process, which
        // ShadowProcess records.
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        service.destroy();
    }

    @Test
    public void networkLossShowsToastAndReconnectResumesDownloads() {
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)); // before any update check: nothing to tell yet
        GameServers.setLatest(2, 0);
        launch();
        AlertDialog offer = dialog("Update available", null);
        // The current selector is saved so the finally block can restore it, letting later steps
        // and tests connect again.
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the network is down: no connection gets through
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException ioe) {
            }
        });
        try {
            click(offer, AlertDialog.BUTTON_NEGATIVE);
            click(dialog("Mobile data", offer), AlertDialog.BUTTON_NEGATIVE);
            // the first download fails its tries, is queued once more, fails again and waits
            assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("Unity").stream()
                    .filter(l -> l.msg.startsWith("download fail")).count() >= 6, 20000));
            AppHarness.settle(500);
            // The broadcast reports no connectivity while a download is waiting, and the receiver
            // answers with the toast checked below.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            AppHarness.settle(100);
            assertEquals("Network disconnected", ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(online);
        }
        // After the network is restored the flag stays false for a while, so downloads do not
        // resume without a new broadcast.
        AppHarness.settle(1500);
        assertFalse(SDCard.getBoolean("ALLOW_SERVICE_RUN", app));
        // Without EXTRA_NO_CONNECTIVITY the broadcast reports a connection. The receiver resumes
        // the queued downloads, and the update finishes at version 2.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(gameRuns());
        assertEquals("2", SDCard.getString("VersionCode", app));
    }
}
