package com.zenmerel.boan.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bradanix.AppHarness;
import com.bradanix.AppTestRunner;
import com.bradanix.GameCaffSDK;
import com.bradanix.IabPayment;
import com.bradanix.MainActivity;
import com.bradanix.billing.IabHelper;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.SP;
import com.zenmerel.boan.sdk.SdkManager;
import com.zenmerel.sdklibs.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;

import standin.GameServers;

/** The game scripts' static calls on Unity, through SdkManager and the GameCaff channel (GameCaffSource). */
@RunWith(AppTestRunner.class)
public class UnityTest {
    private BaseActivity game;
    private Application app;
    private String token;

    /** A command the integrating game configures in the meta-data: answers what it was given. */
    public static class EchoExt implements ExtInterface {
        public String execute(Map<String, Object> params) {
            return "echo " + params.get("x");
        }

        public void execute(Map<String, Object> params, UnityCallBack callBack) {
            callBack.onResult("async " + params.get("x"));
        }
    }

    @Before
    public void setUp() {
        // SdkManager is a singleton that outlives the test: back to "not initialized", no pending login
        ReflectionHelpers.setField(SdkManager.getInstance(), "initialized", false);
        ReflectionHelpers.setField(SdkManager.getInstance(), "pendingTasks", new ArrayBlockingQueue<Runnable>(1));
        ReflectionHelpers.setStaticField(IabPayment.class, "ourInstance", null);
        IabHelper.setPaidForTest(false);
        game = AppHarness.launchGame().get();
        app = game.getApplication();
    }

    @After
    public void tearDown() {
        GameServers.stop();
    }

    private void init() {
        Unity.Init("");
        // A DeviceID above 0 is the sign that init finished. Up to 10 s is allowed.
        assertTrue("init", AppHarness.waitFor(() -> SDCard.getInt("DeviceID", game) > 0, 10000));
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\A" matches only at the input start, so next() returns the whole response body.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private void click(Activity activity, String id) {
        // Views are looked up by resource name through XDHelper.getIdentifier.
        activity.findViewById(XDHelper.getIdentifier(activity, id, "id")).performClick();
    }

    /** Init, Login and Logout (and the GameCaffSource join): Login before Init waits for it; the guest's token ends in loginSuccess. */
    @Test
    public void loginWaitsForInitThenSignsInAndStoresCheckedUser() throws Exception {
        Unity.Login(code -> token = code, "");
        AppHarness.settle(300);
        // Login was called before Init, so no sign-in screen may start yet.
        assertNull("sign-in waits for init", shadowOf(app).peekNextStartedActivity());

        FutureTask<String> init = new FutureTask<>(() -> Unity.Init("")); // from the game's own thread, as Unity calls
        new Thread(init).start();
        // Init returns "false" at once. Its completion is seen only through DeviceID.
        assertEquals("false", init.get());
        Thread.sleep(300); // the server answers before the UI thread shows the progress dialog
        assertTrue(AppHarness.waitFor(() -> SDCard.getInt("DeviceID", game) > 0, 10000));
        assertEquals(Collections.emptyList(), AppHarness.showingDialogs());
        assertEquals("Init", GameServers.last("Init").get("act"));
        assertEquals(SDKUtils.getDeviceNo(game), GameServers.last("Init").get("DeviceNo"));
        // channel init: GameCaffSource.initAfter -> GameCaffSDK.setAppInfo saved the app info
        assertTrue(AppHarness.waitFor(() -> !SP.getString(game, Constants.DEVICEID, "").isEmpty(), 5000));
        assertEquals(XDHelper.getThirdParty(game, "gamecaff_appid"), SP.getString(game, Constants.APPID, ""));
        assertFalse(SP.getString(game, Constants.APPID, "").isEmpty());

        // the queued login now opens GameCaff's sign-in screen; the player agrees to the terms and plays as guest
        assertTrue(AppHarness.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(MainActivity.class, signIn).setup().get();
        AppHarness.settle(300);
        click(login, "cbTerms1");
        click(login, "cbTerms2");
        click(login, "btnAgree");
        AppHarness.settle(300);
        click(login, "iv_guest_login");
        assertTrue(AppHarness.waitFor(() -> token != null, 10000));
        int uid = GameCaffSDK.getUserInfo(game).uid;
        // The token is the uid followed by SourceInterface.LYN_SEPARATE and more.
        assertTrue(token.startsWith(uid + SourceInterface.LYN_SEPARATE));

        // a refused check (code < 1) ends in loginFail: nothing stored
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":4,\"data\":{\"Result\":\"0|invalid token\"}}"));
        assertEquals("", SDCard.getString("PUserID", game));
        // the game checks the token at GetURL and reports the verdict: PUserID and UserID stored
        String verdict = post(Unity.GetURL(""), "token=" + URLEncoder.encode(token, "UTF-8"));
        assertEquals("success", Unity.U3dToSdk(new JSONObject().put("cmd", SourceInterface.CHECK_TOKEN_RESULT)
                .put("data", new JSONObject().put("Result", verdict)).toString()));
        // The verdict is '|'-separated. parts[4], the fifth field, is the stored UserID.
        String[] parts = verdict.split("\\|");
        assertEquals(String.valueOf(uid), SDCard.getString("PUserID", game));
        assertEquals(parts[4], SDCard.getString("UserID", game));

        assertEquals("success", Unity.Logout(""));
        // After Logout the channel holds no user info.
        assertNull(GameCaffSDK.getUserInfo(game));
    }

    /** A failed init shows the retry dialog; retry succeeds once the server is back, and the waiting login runs. */
    @Test
    public void failedInitOffersRetry() {
        // With the server down, Init fails. The Login queued before it must survive into the
        // retry.
        GameServers.stop();
        Unity.Login(code -> token = code, "");
        Unity.Init("");
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(game.getResources().getIdentifier("SDKlib_Dialog_Init_Fail_Title", "string",
                game.getPackageName())), shadowOf(dialog).getTitle().toString());
        // A failed init leaves DeviceID at 0.
        assertEquals(0, SDCard.getInt("DeviceID", game));

        GameServers.start();
        // The positive button retries the init.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> SDCard.getInt("DeviceID", game) > 0, 10000));
        assertTrue(AppHarness.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Enter game saves the server's RoleID, level up reports it, pay makes an order and starts the channel payment. */
    @Test
    public void enterGameLevelUpAndPay() {
        init();
        // Sets a signed-in user directly instead of going through Login.
        SDCard.putString("PUserID", "10001", game);
        SDCard.putString("UserID", "500001", game);
        // cmd 1 enters the game, 2 reports a level, 3 pays, and 4 reports the token check.
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":1,\"data\":{\"ServerNo\":\"S1\",\"RoleName\":\"Hero\"}}"));
        assertTrue(AppHarness.waitFor(() -> !SDCard.getString("RoleID", game).isEmpty(), 10000));
        assertEquals("EnterGame", GameServers.last("EnterGame").get("act"));
        assertEquals("500001", GameServers.last("EnterGame").get("UserID"));
        String role = SDCard.getString("RoleID", game);

        assertEquals("success", Unity.U3dToSdk("{\"cmd\":2,\"data\":{\"Level\":\"7\"}}"));
        assertTrue(AppHarness.waitFor(() -> GameServers.last("LevelUp") != null, 10000));
        assertEquals(role, GameServers.last("LevelUp").get("RoleID"));
        assertEquals("7", SDCard.getString("Level", game));

        // code 0: the channel payment runs; the billing stand-in answers unpaid -> onCancel
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":3,\"data\":{\"ProductID\":\"com.bradanix.gem60\"}}"));
        assertTrue(AppHarness.waitFor(() -> GameServers.last("getorder") != null, 10000));
        assertEquals("InsertOrder", GameServers.last("InsertOrder").get("act"));
        assertEquals("com.bradanix.gem60", GameServers.last("getorder").get("pid"));
        assertEquals("S1", GameServers.last("getorder").get("svrid"));
        // The order mark sent to getorder starts with "SO".
        assertTrue(GameServers.last("getorder").get("mark").startsWith("SO"));
        assertTrue(AppHarness.waitFor(() -> ShadowLog.getLogsForTag("GameCaffSource").stream()
                .anyMatch(l -> "onCancel".equals(l.msg)), 10000));
    }

    /** -228 closes the payment, any other code fails it; both toast and no channel payment starts. */
    @Test
    public void payClosedOrRefusedToastsWithoutChannelPayment() {
        init();
        GameServers.setPayClosed(true);
        Unity.U3dToSdk("{\"cmd\":3,\"data\":{\"ProductID\":\"com.bradanix.gem60\"}}");
        assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Payment is closed"), 10000));

        GameServers.setPayClosed(false);
        Unity.U3dToSdk("{\"cmd\":3,\"data\":{\"ProductID\":\"com.bradanix.gem60\"}}"); // not signed in: code -1
        assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast("Please sign in first"), 10000));
        AppHarness.settle(300);
        // Neither refused payment reached getorder.
        assertNull(GameServers.last("getorder"));
    }

    /** Commands above 4 go to the ExtInterface the meta-data names, sync and async; others are "not config". */
    @Test
    public void extensionCommandsFromMetaData() throws Exception {
        // The live meta-data bundle is edited, with the command numbers as string keys.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("5", EchoExt.class.getName());
        meta.putString("6", EchoExt.class.getName());

        JSONObject answer = new JSONObject(Unity.U3dToSdk("{\"cmd\":5,\"data\":{\"x\":\"hi\"}}"));
        assertEquals(5, answer.getInt("cmd"));
        assertEquals("echo hi", answer.getString("data"));
        final String[] async = new String[1];
        Unity.asynU3dToSdk("{\"cmd\":6,\"data\":{\"x\":\"there\"}}", code -> async[0] = code);
        // Checked right after the call: here the callback has run before asynU3dToSdk returns.
        assertEquals("async there", async[0]);
        // A command with no meta-data entry answers "cmd=<n>,not config".
        assertEquals("cmd=9,not config", new JSONObject(Unity.U3dToSdk("{\"cmd\":9,\"data\":{}}")).getString("data"));
    }

    /** The values the game asks for; Sign is md5 of the sorted k=v string (with V=2018) and the native key. */
    @Test
    public void queriesAndSign() throws Exception {
        // {"c":3,"b":"x y","a":"1"} plus V=2018, with keys sorted (uppercase V before lowercase),
        // gives "V=2018&a=1&b=x y&c=3". The space is not encoded, and the key follows with no
        // separator. %032x keeps leading zeros.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("V=2018&a=1&b=x y&c=3standin-sign-key".getBytes("UTF-8"))));
        assertEquals(expected, Unity.Sign("{\"c\":3,\"b\":\"x y\",\"a\":\"1\"}"));
        assertEquals("1", Unity.GetChannelID(""));
        assertEquals("1001", Unity.GetGameID(""));
        assertEquals("1.0", Unity.GetVersionName(""));
        // A stored hot-update VersionName does not change what GetVersionName returns.
        SDCard.putString("VersionName", "0.9.12", game); // an older hot update's name, with more parts and digits
        assertEquals("1.0", Unity.GetVersionName(""));
        SDCard.putString("VersionName", "beta", game);
        assertEquals("1.0", Unity.GetVersionName(""));
        assertEquals("1", Unity.GetVersionCode(""));
        assertEquals(GameServers.BASE + "/checkToken", Unity.GetURL(""));
        File dir = new File(Unity.GetResourceDir(""));
        assertEquals("assetbundles_android", dir.getName());
        assertTrue(dir.isDirectory());
    }

    /** An exception report reaches the server; ExitApp shows GameCaff's quit dialog. */
    @Test
    public void reportExceptionAndExitApp() {
        // The method name is spelled ReportExcepton.
        assertEquals("success", Unity.ReportExcepton("NullReferenceException at Boot.cs:12"));
        assertTrue(AppHarness.waitFor(() -> GameServers.last("/reportException") != null, 10000));
        Map<String, String> report = GameServers.last("/reportException");
        assertEquals("NullReferenceException at Boot.cs:12", report.get("content"));
        assertEquals("1001", report.get("GameID"));
        assertNotNull(report.get("Sign"));

        Unity.ExitApp("");
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit the game?", shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(100);
        // Confirming the quit dialog starts the home screen and closes the dialog.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(quit.isShowing());
    }
}
