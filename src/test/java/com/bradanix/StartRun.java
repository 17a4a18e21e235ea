/*
 * Runs the whole app once under Robolectric and prints each stage instead of asserting. It
 * launches BaseActivity, then plays the game scripts' calls on Unity in order: Init, Login through
 * the sign-in activity, the token check with U3dToSdk command 4, commands 1, 2 and 3, and ExitApp.
 * Each stage is announced by step and followed by show. The stages feed each other: Login needs
 * the DeviceID that Init stores, the token check needs the token the Login callback leaves in the
 * token field, and later commands use the user that command 4 saves.
 */
package com.bradanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.Unity;
import com.zenmerel.boan.pub.UnityCallBack;
import com.zenmerel.sdklibs.BaseActivity;
import com.bradanix.xdsdk.XDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import standin.GameServers;

/** The app from its launcher activity, then the game scripts' part, printed step by step. */
@RunWith(AppTestRunner.class)
public class StartRun {
    /**
     * Stays null until the Login callback fills it. The wait after the guest tap polls for exactly
     * that.
     */
    private String token;

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /**
     * Index of the next GameCaffSource log entry not yet printed. It is static so every call of
     * show prints only new entries. For example, with 3 entries and channelLogs at 1, show prints
     * entries 1 and 2 and leaves it at 3.
     */
    private static int channelLogs = 0;

    private static void show() {
        for (String line : AppHarness.shownSinceLastCall()) {
            System.out.println("   " + line);
        }
        // getLogsForTag returns every entry for the tag since the start, so the loop below skips
        // the ones already printed.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GameCaffSource");
        for (; channelLogs < logs.size(); channelLogs++) {
            System.out.println("   channel callback: " + logs.get(channelLogs).msg);
        }
    }

    /**
     * Precondition: the activity has set a content view, because its first child is read without a
     * check.
     */
    private static void screen(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        System.out.println("   screen of " + activity.getClass().getSimpleName() + ": "
                + ((android.view.ViewGroup) content).getChildAt(0).getClass().getSimpleName() + " " + AppHarness.texts(content));
    }

    @Test
    public void run() throws Exception {
        step("Start: the launcher activity (splash, storage permission, unzip, hot-update check)");
        Application app = AppHarness.prepareDevice();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity game = controller.get();
        // show runs on every poll, so messages print while the launcher works. The boolean that
        // waitFor returns is ignored, so a timeout does not stop the run.
        AppHarness.waitFor(() -> { show(); return SDCard.getBoolean("ALLOW_SERVICE_RUN", app); }, 20000);
        System.out.println("   unzipped to " + Unity.GetResourceDir(""));
        // getNextStartedService removes the recorded intent from the shadow's queue as it prints
        // it.
        System.out.println("   background update check started: " + shadowOf(app).getNextStartedService());
        screen(game);

        step("Game script: Unity.Init");
        System.out.println("   Init answered debug=" + Unity.Init(""));
        // Init answers at once, but DeviceID is stored later. A stored value above 0 marks the end
        // of init.
        AppHarness.waitFor(() -> { show(); return SDCard.getInt("DeviceID", game) > 0; }, 10000);
        System.out.println("   DeviceID=" + SDCard.getInt("DeviceID", game) + " GameID=" + Unity.GetGameID("")
                + " ChannelID=" + Unity.GetChannelID("") + " Version=" + Unity.GetVersionName("") + "/" + Unity.GetVersionCode(""));

        step("Game script: Unity.Login (GameCaff sign-in screen)");
        // The callback only stores the code. Everything that depends on it waits on token below.
        Unity.Login(new UnityCallBack() {
            @Override
            public void onResult(String code) {
                token = code;
            }
        }, "");
        // Robolectric records the started activity but does not create it. The test builds
        // MainActivity itself from the captured intent.
        AppHarness.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(MainActivity.class, signIn).setup().get();
        // settle lets work posted during setup run before the screen is printed.
        AppHarness.settle(300);
        show();
        screen(login);
        System.out.println("   the player ticks both terms and agrees");
        // Both terms are ticked before the agree tap, and the guest tap comes only after that, in
        // the order a player would use the screen.
        login.findViewById(XDHelper.getIdentifier(login, "cbTerms1", "id")).performClick();
        login.findViewById(XDHelper.getIdentifier(login, "cbTerms2", "id")).performClick();
        login.findViewById(XDHelper.getIdentifier(login, "btnAgree", "id")).performClick();
        AppHarness.settle(300);
        screen(login);
        System.out.println("   the player taps guest sign-in");
        login.findViewById(XDHelper.getIdentifier(login, "iv_guest_login", "id")).performClick();
        AppHarness.waitFor(() -> { show(); return token != null; }, 10000);
        System.out.println("   the game got the channel token: " + token);

        step("Game script: checks the token at Unity.GetURL() and reports it (U3dToSdk cmd 4)");
        String checkUrl = Unity.GetURL("");
        // The verdict string is passed unchanged as Result in command 4, so U3dToSdk sees exactly
        // what the check URL answered.
        String verdict = post(checkUrl, "token=" + URLEncoder.encode(token, "UTF-8"));
        System.out.println("   " + checkUrl + " answered " + verdict);
        System.out.println("   U3dToSdk: " + Unity.U3dToSdk("{\"cmd\":4,\"data\":{\"Result\":\"" + verdict + "\"}}"));
        System.out.println("   PUserID=" + SDCard.getString("PUserID", game) + " UserID=" + SDCard.getString("UserID", game));

        step("Game script: enter game (U3dToSdk cmd 1)");
        System.out.println("   U3dToSdk: " + Unity.U3dToSdk("{\"cmd\":1,\"data\":{\"RoleID\":\"R1001\",\"ServerNo\":\"S1\",\"RoleName\":\"Hero\",\"Level\":\"1\"}}"));
        // The wait ends once GameServers has recorded an EnterGame request. The settle that
        // follows gives the answer time to be stored before RoleID is read.
        AppHarness.waitFor(() -> { show(); return GameServers.last("EnterGame") != null; }, 10000);
        AppHarness.settle(300);
        System.out.println("   RoleID saved: " + SDCard.getString("RoleID", game));

        step("Game script: level up (U3dToSdk cmd 2)");
        System.out.println("   U3dToSdk: " + Unity.U3dToSdk("{\"cmd\":2,\"data\":{\"Level\":\"2\"}}"));
        AppHarness.waitFor(() -> { show(); return GameServers.last("LevelUp") != null; }, 10000);
        System.out.println("   Level saved: " + SDCard.getString("Level", game));

        step("Game script: pay (U3dToSdk cmd 3; the billing stand-in answers unpaid)");
        System.out.println("   U3dToSdk: " + Unity.U3dToSdk("{\"cmd\":3,\"data\":{\"ProductID\":\"com.bradanix.gem60\",\"ServerNo\":\"S1\"}}"));
        // The order request reaching getorder shows the payment got past the SDK server's
        // InsertOrder step.
        AppHarness.waitFor(() -> { show(); return GameServers.last("getorder") != null; }, 10000);
        AppHarness.waitFor(() -> { show(); return ShadowLog.getLogsForTag("GameCaffSource").size() > channelLogs; }, 5000);
        // A last show prints whatever arrived after the waits ended.
        show();
        System.out.println("   the order the SDK server made: " + GameServers.last("InsertOrder"));
        System.out.println("   the pay server's getorder: " + GameServers.last("getorder"));

        step("Game script: exit (Unity.ExitApp: the quit dialog)");
        Unity.ExitApp("");
        AppHarness.settle(300);
        show();
        // The activity goes through pause, stop and destroy in that order before GameServers is
        // stopped.
        controller.pause().stop().destroy();
        GameServers.stop();
    }

    /**
     * setDoOutput with a written body makes this a POST of the form. The "\\A" delimiter makes one
     * next() read the whole response, and an empty body gives "".
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
