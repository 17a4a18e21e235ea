/*
 * Drives sign-in from GameCaffSDK's static calls through the login screen it starts, counting
 * didPassport callbacks as completed sign-ins. setUp clears the static passport object, job
 * manager, double-click time and sign-in delegate, so each test begins signed out. appInfo
 * initialises the SDK and stores the terms flag, signIn returns the started MainActivity or null
 * when none was started, click and type act on views found by resource name, and the wait helpers
 * poll toasts, the callback count or server requests. Assertions read saved preferences, the
 * requests the local server recorded and the tracker's log.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.fragment.XDTermsFragment;
import com.bradanix.xdsdk.pull.JobSchedulerManager;
import com.bradanix.xdsdk.pull.PullJobService;
import com.bradanix.xdsdk.utils.SP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import standin.GameServers;

/** setAppInfo / setLanguage and signIn, signOut, getUserInfo, from GameCaffSDK's static calls. */
@RunWith(AppTestRunner.class)
public class GameCaffSignInTest {
    private Application app;
    private Activity host;
    /**
     * A running total for the whole test, so signedIn takes the expected total (1, 2, 3…) rather
     * than 1 each time.
     */
    private int passports;
    private final GameCaffSDK.SignInDelegete delegate = new GameCaffSDK.SignInDelegete() {
        @Override
        public void didPassport() {
            passports++;
        }
    };

    @Before
    public void setUp() {
        app = AppHarness.prepareDevice();
        ReflectionHelpers.setStaticField(CometPassport.class, "m_obj", null);
        ReflectionHelpers.setStaticField(JobSchedulerManager.class, "mJobManager", null);
        // Without this reset, the first click of a test could fall within the double-click window
        // of a click made in an earlier test and be dropped.
        ReflectionHelpers.setStaticField(XDHelper.class, "lastClickTime", 0L);
        // The static delegate would otherwise still point at an earlier test's counter.
        CometOptions.m_signin_delegete = null;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        GameServers.stop();
    }

    /** setAppInfo as the game calls it, then the passport's /init answer is handled. */
    private void appInfo(boolean agreedTerms) {
        GameCaffSDK.setAppInfo(host, "app1", "secret1", "key1", "en");
        assertTrue(AppHarness.waitFor(() -> GameServers.last("/api/init") != null, 10000));
        AppHarness.settle(300);
        // It is stored after init settles, so the login screen opened next reads it: false shows
        // the terms page first, and true goes straight to the sign-in buttons.
        SP.putBoolean(app, Constants.TERMS_AGREE, agreedTerms);
    }

    /** GameCaffSDK.signIn; the started login screen, or null when none was started. */
    private MainActivity signIn() {
        GameCaffSDK.signIn(host, delegate);
        // Reading the next started intent consumes it, so each call sees only what this sign-in
        // started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't launch started intents, so the activity is built from the intent and
        // brought up here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHarness.settle(200);
        return main;
    }

    private static void click(Activity activity, String id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past XDHelper.isDoubleClick
        // Views are found by resource name; a name missing from the layout gives null here, and
        // the click then throws.
        activity.findViewById(XDHelper.getIdentifier(activity, id, "id")).performClick();
        AppHarness.settle(100);
    }

    private static void type(Activity activity, String id, String text) {
        ((EditText) activity.findViewById(XDHelper.getIdentifier(activity, id, "id"))).setText(text);
    }

    private boolean toasted(String text) {
        return AppHarness.waitFor(() -> {
            for (Toast t : shadowOf(app).getShownToasts()) {
                if (text.equals(AppHarness.toastText(t))) return true;
            }
            return false;
        }, 10000);
    }

    private boolean signedIn(int count) {
        // Waits for the count to equal this total exactly, not to reach or pass it.
        return AppHarness.waitFor(() -> passports == count, 10000);
    }

    private static String trackerLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kochava")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void setAppInfoSavesTheAppAndDeviceAndPromptsTheUpdateFromInit() {
        // Update code 1 gives a prompt with Update and Cancel; forcedUpdateFromInitHoldsTheSignIn
        // uses 2, which shows Update alone.
        GameServers.setUpdateCode(1);
        appInfo(false);

        assertEquals("en", SP.getString(app, Constants.LANGUAGE, ""));
        assertEquals("app1", SP.getString(app, Constants.APPID, ""));
        assertEquals("secret1", SP.getString(app, Constants.APPKEY, ""));
        assertEquals("key1", SP.getString(app, Constants.FUID, ""));
        String device = SP.getString(app, Constants.DEVICEID, "");
        assertFalse(device.isEmpty());
        // Both the custom device id and the advertising id are generated and saved during
        // setAppInfo.
        assertFalse(SP.getString(app, Constants.CUSTOM_DEVICE_ID, "").isEmpty());
        assertFalse(SP.getString(app, Constants.ADVERTISING_ID, "").isEmpty());
        Map<String, String> init = GameServers.last("/api/init");
        assertEquals("app1", init.get("appid"));
        // The init request carries the same device id that is saved on the device.
        assertEquals(device, init.get("device_id"));
        assertEquals("en", init.get("l"));
        assertFalse(init.get("sig").isEmpty());

        assertEquals(1, SP.getInt(app, Constants.UPDATE_CODE, 0));
        assertEquals("New version | A new version is available. [Update] [Cancel]", AppHarness.describe(AppHarness.latestDialog()));
        assertTrue(trackerLog().contains("configure: app guid standin-kochava-guid"));
        // setAppInfo also schedules a periodic PullJobService job under JOB_ID; the manager
        // singleton is cleared in setUp, so this schedule is made anew in this test.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(JobSchedulerManager.JOB_ID);
        assertEquals(PullJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
    }

    // no language set falls back to Traditional Chinese; a forced update holds the sign-in
    @Test
    public void forcedUpdateFromInitHoldsTheSignIn() {
        GameServers.setUpdateCode(2);
        // The overload without a language stores "tw".
        GameCaffSDK.setAppInfo(host, "app1", "secret1", "key1");
        assertTrue(AppHarness.waitFor(() -> AppHarness.latestDialog() != null, 10000));
        assertEquals("tw", SP.getString(app, Constants.LANGUAGE, ""));
        SP.remove(app, Constants.LANGUAGE);
        CometOptions.lang = new Locale("vi", "VN");
        // With no language stored, setDefaultLanguage takes the language part of
        // CometOptions.lang, so vi_VN gives "vi".
        CometUtility.setDefaultLanguage(host);
        assertEquals("vi", SP.getString(app, Constants.LANGUAGE, ""));
        assertEquals("New version | A new version is available. [Update]", AppHarness.describe(AppHarness.latestDialog()));
        AppHarness.latestDialog().dismiss();

        SP.putBoolean(app, Constants.TERMS_AGREE, true);
        MainActivity main = signIn();
        click(main, "iv_guest_login");
        // Requiring a showing AlertDialog matters because the dialog dismissed above stays the
        // latest one until a new dialog appears.
        assertTrue(AppHarness.waitFor(() -> AppHarness.latestDialog() instanceof android.app.AlertDialog
                && AppHarness.latestDialog().isShowing(), 10000));
        assertEquals("New version | A new version is available. [Update]", AppHarness.describe(AppHarness.latestDialog()));
        // Under a forced update the guest click gets only the prompt again: no passport, and the
        // screen stays open.
        assertEquals(0, passports);
        assertFalse(main.isFinishing());
    }

    // terms, guest sign-in, the quick sign-in with a fresh session, getUserInfo, signOut
    @Test
    public void guestSignInAfterTheTermsThenSignOut() {
        appInfo(false);
        MainActivity main = signIn();
        // With neither box ticked, agreeing shows a toast and keeps the terms page.
        click(main, "btnAgree");
        assertTrue(toasted("Please accept both terms first"));
        click(main, "cbTerms1");
        click(main, "cbTerms2");
        click(main, "btnAgree");
        assertTrue(SP.getBoolean(app, Constants.TERMS_AGREE, false));
        // After both boxes are ticked and agreed, the terms fragment no longer fills fl_content
        // and TERMS_AGREE is saved.
        assertFalse(main.getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(main, "fl_content", "id")) instanceof XDTermsFragment);

        click(main, "iv_guest_login");
        assertTrue(signedIn(1));
        // The login screen closes once the passport is given.
        assertTrue(main.isFinishing());
        Map<String, String> guest = GameServers.last("/api/guest2"); // manifest custom_device_id=true
        // The guest id sent is the saved custom device id.
        assertEquals(SP.getString(app, Constants.CUSTOM_DEVICE_ID, ""), guest.get("guid"));
        GCUserInfo user = GameCaffSDK.getUserInfo(host);
        assertTrue(user.uid > 0);
        assertTrue(user.isGuest);
        assertEquals("guest" + user.uid, user.uname);
        assertFalse(user.sid.isEmpty());
        assertTrue(toasted("Welcome, guest" + user.uid));
        assertTrue(trackerLog().contains("Event type 8 {user_id=" + user.uid + "}"));

        // The session saved moments ago counts as fresh, so the second sign-in completes at once
        // and raises the count to 2.
        assertNull("a fresh session signs in without the login screen", signIn());
        assertEquals(2, passports);

        GameCaffSDK.signOut(host);
        // signOut clears the user, and the next sign-in opens the screen again.
        assertNull(GameCaffSDK.getUserInfo(host));
        assertTrue(signIn() != null);
    }

    // Google and Facebook (stand-in users from the manifest)
    @Test
    public void googleAndFacebookSignIn() {
        appInfo(true);
        click(signIn(), "iv_gg_login");
        assertTrue(signedIn(1));
        // The iv_gg_login path posts to /api/gms with a provider name in isguest, and the user
        // name is "gc" followed by the uid.
        assertEquals("google", GameServers.last("/api/gms").get("isguest"));
        GCUserInfo google = GameCaffSDK.getUserInfo(host);
        assertEquals("gc" + google.uid, google.uname);

        GameCaffSDK.signOut(host);
        click(signIn(), "iv_fb_login");
        assertTrue(signedIn(2));
        Map<String, String> fb = GameServers.last("/api/fb");
        assertEquals("standin-fb-user-1", fb.get("fbid"));
        assertEquals("standin-fb-token-1", fb.get("accesstoken"));
        GCUserInfo facebook = GameCaffSDK.getUserInfo(host);
        // The second provider signs in as a different account that isn't a guest.
        assertTrue(facebook.uid != google.uid);
        assertFalse(facebook.isGuest);
    }

    // the account page: field checks, register (taken name), login, wrong password, forget password
    @Test
    public void accountRegisterAndLogin() {
        appInfo(true);
        MainActivity main = signIn();
        click(main, "iv_login");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, // masked, and kept out of suggestions
                ((EditText) main.findViewById(XDHelper.getIdentifier(main, "et_input_password", "id"))).getInputType());
        click(main, "btn_submit");
        assertTrue(toasted("Please enter an account name"));
        type(main, "et_input_username", "hero01");
        click(main, "btn_submit");
        assertTrue(toasted("Please enter a password"));
        // The toast count is taken first, because registering without a password only needs to
        // show some new toast; no /api/reg request shows that the field check runs before any
        // request.
        int shown = shadowOf(app).getShownToasts().size();
        click(main, "btn_register");
        assertTrue(AppHarness.waitFor(() -> shadowOf(app).getShownToasts().size() > shown, 5000));
        assertNull(GameServers.last("/api/reg"));

        type(main, "et_input_password", "secret9");
        click(main, "btn_register");
        assertTrue(signedIn(1));
        // The name is saved as LAST_LOGIN_NAME, and it fills the username field when the account
        // page is opened again.
        assertEquals("hero01", SP.getString(app, Constants.LAST_LOGIN_NAME, ""));
        assertEquals("hero01", GameCaffSDK.getUserInfo(host).uname);

        GameCaffSDK.signOut(host);
        main = signIn();
        click(main, "iv_login");
        assertEquals("hero01", ((EditText) main.findViewById(XDHelper.getIdentifier(main, "et_input_username", "id"))).getText().toString());
        type(main, "et_input_password", "secret9");
        click(main, "btn_register");
        // Registering the same name again is refused by the server with this toast.
        assertTrue(toasted("This account name is taken"));
        type(main, "et_input_password", "wrong99");
        click(main, "btn_submit");
        assertTrue(toasted("Wrong password"));
        // Neither the refused registration nor the wrong password counted as a sign-in.
        assertEquals(1, passports);
        type(main, "et_input_password", "secret9");
        click(main, "btn_submit");
        assertTrue(signedIn(2));
        assertEquals("hero01", GameServers.last("/api/signin").get("username"));
        String saved = CometUtility.md5("app1secret9"); // kept for the re-login, not the typed password
        assertEquals(saved, SP.getString(app, Constants.LOGIN_PASSWORD_TEXT, ""));
        // A zero timestamp makes the session stale, and the token is one the server rejects, so
        // signIn has to sign the account in again; its return value is not used, and the count
        // judges success.
        SP.putLong(app, Constants.TIMESTAMP, 0L);
        SP.putString(app, Constants.TOKEN, "expired");
        signIn();
        assertTrue(signedIn(3)); // ret 8898: the account signs in again with it
        // The re-login sends the saved hash, not the typed password.
        assertEquals(saved, GameServers.last("/api/signin").get("password"));

        GameCaffSDK.signOut(host);
        main = signIn();
        click(main, "iv_login");
        click(main, "tv_forget_password");
        WebView page = (WebView) main.findViewById(XDHelper.getIdentifier(main, "wv_webview_show", "id"));
        // The forgotten-password link loads a web page in the login screen, with appid and
        // deviceid in its query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://127.0.0.1:18766/forget?appid=app1&deviceid="));
    }

    // auto sign-in with the saved token; ret 8898 signs in again the same way as before
    @Test
    public void autoSignInWithTheSavedTokenAndReloginOn8898() {
        appInfo(true);
        click(signIn(), "iv_guest_login");
        assertTrue(signedIn(1));
        int uid = GameCaffSDK.getUserInfo(host).uid;
        String token = SP.getString(app, Constants.TOKEN, "");

        SP.putLong(app, Constants.TIMESTAMP, 0L); // the session is older than a day
        MainActivity main = signIn();
        assertTrue(signedIn(2));
        Map<String, String> auth = GameServers.last("/api/auth");
        // Auto sign-in sends the saved token and uid to /api/auth.
        assertEquals(token, auth.get("token"));
        assertEquals(String.valueOf(uid), auth.get("uid"));
        assertTrue(toasted("Welcome back, guest" + uid));
        // After an auto sign-in the screen shows a welcome-back toast and closes.
        assertTrue(main.isFinishing());

        SP.putLong(app, Constants.TIMESTAMP, 0L);
        SP.putString(app, Constants.TOKEN, "expired");
        main = signIn();
        assertTrue(signedIn(3));
        // The rejected token goes to /api/auth first, then guest2 is called with the same uid, so
        // the same account comes back with a new token saved.
        assertEquals("expired", GameServers.last("/api/auth").get("token"));
        assertEquals(String.valueOf(uid), GameServers.last("/api/guest2").get("uid"));
        assertEquals(uid, GameCaffSDK.getUserInfo(host).uid);
        assertFalse(SP.getString(app, Constants.TOKEN, "").equals("expired"));
    }

    // ret 32204..32300: the passport asks for a step on its web page, and the sign-in waits for it
    @Test
    public void serverWebStepOpensItsPageBeforeThePassport() {
        appInfo(true);
        MainActivity main = signIn();
        // Set after the screen has opened, so only the guest click's request gets the web-step
        // answer.
        GameServers.setSigninWebStep(32204);
        click(main, "iv_guest_login");
        int pageId = XDHelper.getIdentifier(main, "wv_webview_show", "id");
        // The page view exists only after the server answer, so the wait covers both its creation
        // and its first load.
        assertTrue(AppHarness.waitFor(() -> main.findViewById(pageId) != null
                && shadowOf((WebView) main.findViewById(pageId)).getLastLoadedUrl() != null, 10000));
        assertTrue(shadowOf((WebView) main.findViewById(pageId)).getLastLoadedUrl().contains("/r/sdk/32204?appid=app1&"));
        // The sign-in waits on the page: no passport yet, and the screen stays open.
        assertEquals(0, passports);
        assertFalse(main.isFinishing());
    }
}
