/*
 * Exercises the GameCaff pages under Robolectric against servers on loopback. Each test starts
 * from a prepared device with a fixed app id, user and language, a browser that resolves http and
 * https links, and a plain activity as the game. Pages open in MainActivity from the intent the
 * game started. Helpers reach the top WebViewsShow fragment, its WebView and the last URL it
 * loaded. Listeners append to heard, so each test checks the order of callbacks as one string.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.fragment.WebViewsShow;
import com.bradanix.xdsdk.utils.SP;
import com.bradanix.xdsdk.wight.ReviewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.GameServers;

/** The GameCaff pages (service center, user center, pay options, review dialog, share, web page commands). */
@RunWith(AppTestRunner.class)
public class GameCaffPagesTest {
    private Application app;
    private Activity game;
    /**
     * Listeners append here in order; toString gives for example "[review, wait, refuse]" for a
     * single comparison.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = AppHarness.prepareDevice();
        // Clearing the payment singleton, both delegates and lastClick keeps state from an earlier
        // test out of this one.
        ReflectionHelpers.setStaticField(IabPayment.class, "ourInstance", null);
        CometOptions.m_payment_delegete = null;
        CometOptions.m_signin_delegete = null;
        GameCaffSDK.lastClick = 0;
        // a browser is installed (CometUtility.startBrower opens only what resolves)
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The filter is what lets VIEW intents with http or https data resolve to the browser.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // These values appear in the expected URLs, for example "appid=1001", "uid=10001" and
        // "uname=guest10001".
        SP.putString(app, Constants.APPID, "1001");
        SP.putInt(app, Constants.UID, 10001);
        SP.putString(app, Constants.USERNAME, "guest10001");
        SP.putString(app, Constants.LANGUAGE, "en");
        // A plain activity set up here acts as the game and records the activities it starts.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the servers prepareDevice started.
        GameServers.stop();
    }

    /**
     * Records "paid <details>" or "cancel"; null details print as "paid null".
     */
    private class PaymentRecorder implements GameCaffSDK.PaymentListener {
        public void onPayment(SkuDetails skuDetails) {
            heard.add("paid " + skuDetails);
        }

        public void onCancel() {
            heard.add("cancel");
        }
    }

    /**
     * Idling the main looper after setup lets the page's fragment and first load finish before the
     * assertions.
     */
    private static MainActivity open(Intent intent) {
        MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static WebViewsShow top(FragmentActivity page) {
        // null once the page has dismissed its fragment.
        return (WebViewsShow) page.getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(page, "fl_content", "id"));
    }

    private static WebView web(FragmentActivity page) {
        return (WebView) top(page).getView().findViewById(XDHelper.getIdentifier(page, "wv_webview_show", "id"));
    }

    private static String url(FragmentActivity page) {
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    private MainActivity bugReportPage() {
        GameCaffSDK.bugReport(game, "S1", "Hero", "en");
        // bugReport starts a page for result; that intent opens it here.
        return open(shadowOf(game).getNextStartedActivityForResult().intent);
    }

    private static void click(View v) {
        // Zeroed so no earlier click in the test bears on this one.
        ReflectionHelpers.setStaticField(XDHelper.class, "lastClickTime", 0L);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View button(Dialog dialog, String id) {
        return dialog.findViewById(XDHelper.getIdentifier(dialog.getContext(), id, "id"));
    }

    @Test
    public void bugReportUserCenterAndILikeOpenTheirPages() {
        MainActivity page = bugReportPage();
        // Only the prefix before the signature value is compared.
        assertTrue(url(page), url(page).startsWith("http://127.0.0.1:18765/servicecenter?appid=1001&s=S1&uid=10001&uname=guest10001&nickname=Hero&sig="));

        CometPassport.model().userCenter(page, "S2", "Hero", "en");
        // The page changes asynchronously, so waitFor polls for up to five seconds; the server id
        // is also stored.
        assertTrue(AppHarness.waitFor(() -> url(page).startsWith("http://127.0.0.1:18765/usercenter?appid=1001&s=S2&uid=10001"), 5000));
        assertEquals("S2", SP.getString(page, Constants.SERVER_ID, ""));

        CometPassport.model().iLikeWithSvrID(game, "S1", "Server One");
        Uri like = shadowOf(game).getNextStartedActivity().getData();
        assertEquals("Server One", like.getQueryParameter("nickname"));
        // The sign is the md5 of app id, uid, the URL's own time and a fixed suffix, so it is
        // checked against the time actually sent.
        assertEquals(CometUtility.md5("1001" + "10001" + like.getQueryParameter("time") + "Jefsbgd"), like.getQueryParameter("sign"));
    }

    @Test
    public void payOptionsGoogleThirdPartyOrCancel() {
        PaymentRecorder listener = new PaymentRecorder();
        CometUtility.passportShowPayOptions(game, "com.bradanix.gem60", "S1", "order-7", 5, listener);
        AlertDialog dialog = (AlertDialog) AppHarness.latestDialog();
        // No " | " in the text shows an empty title: the message comes first, then each button in
        // brackets.
        assertEquals("Choose a payment method [Google Play] [Other payment]", AppHarness.describe(dialog));
        // Google: the billing stand-in answers unpaid after the pay server made the order
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to ten seconds for the purchase flow to report back; unpaid ends as cancel.
        assertTrue(AppHarness.waitFor(() -> !heard.isEmpty(), 10000));
        assertEquals("[cancel]", heard.toString());
        // The order request carried the game's order id as mark.
        assertEquals("order-7", GameServers.last("getorder").get("mark"));

        // third party: its pay page in MainActivity; closing the page is a cancel
        heard.clear();
        CometUtility.passportShowPayOptions(game, "com.bradanix.gem60", "S1", "order-7", 5, listener);
        // The neutral button is the other payment option.
        click(((AlertDialog) AppHarness.latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        MainActivity page = open(shadowOf(game).getNextStartedActivityForResult().intent);
        assertTrue(url(page), url(page).startsWith("http://127.0.0.1:18765/thirdpay?appid=1001&svrid=S1&pid=com.bradanix.gem60&uid=10001&uname=guest10001&mark=order-7&level=5&"));
        // Closing the page reports cancel and finishes its activity.
        top(page).getView().findViewById(XDHelper.getIdentifier(page, "close", "id")).performClick();
        assertEquals("[cancel]", heard.toString());
        assertTrue(page.isFinishing());

        // a dismissed choice is no payment
        heard.clear();
        CometUtility.passportShowPayOptions(game, "com.bradanix.gem60", "S1", "order-7", 5, listener);
        // Dismissing the choice without a button also reports cancel.
        AppHarness.latestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", heard.toString());
    }

    @Test
    public void storeReviewAnswersEachChoiceWhenDue() {
        GameCaffSDK.storeReviewListener listener = new GameCaffSDK.storeReviewListener() {
            public void onClickReview() {
                heard.add("review");
            }

            public void onClickWait() {
                heard.add("wait");
            }

            public void onClickRefuse() {
                heard.add("refuse");
            }
        };
        GameCaffSDK.storeReview(game, listener);
        shadowOf(Looper.getMainLooper()).idle();
        ReviewDialog dialog = (ReviewDialog) AppHarness.latestDialog();
        // A ReviewDialog isn't an AlertDialog, so describe joins its visible texts with " | ".
        assertEquals("Enjoying the game? | Please rate us in the store. | Rate now | Later | No, thanks", AppHarness.describe(dialog));
        click(button(dialog, "dialog_review"));
        // Rate now opens the store page for the package and dismisses the dialog.
        assertEquals("https://play.google.com/store/apps/details?id=com.bradanix", shadowOf(game).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // answered today: not shown again for 30 days
        GameCaffSDK.storeReview(game, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog still being the latest shows that no new one appeared.
        assertTrue(AppHarness.latestDialog() == dialog);

        // Backdating by 31 days makes the dialog due again; 31L keeps the product long, as
        // 31x24x3600x1000 = 2,678,400,000 exceeds the int range.
        SP.putLong(game, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        GameCaffSDK.storeReview(game, listener);
        shadowOf(Looper.getMainLooper()).idle();
        click(button(AppHarness.latestDialog(), "dialog_wait"));

        // "later" asks again after 7 hours
        SP.putLong(game, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, System.currentTimeMillis() - 6L * 3600 * 1000);
        GameCaffSDK.storeReview(game, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Six hours after choosing later is too soon, so the latest dialog is still the dismissed
        // one.
        assertFalse(AppHarness.latestDialog().isShowing());
        // Eight hours is past the wait.
        SP.putLong(game, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, System.currentTimeMillis() - 8L * 3600 * 1000);
        GameCaffSDK.storeReview(game, listener);
        shadowOf(Looper.getMainLooper()).idle();
        click(button(AppHarness.latestDialog(), "dialog_refuse"));
        assertEquals("[review, wait, refuse]", heard.toString());
    }

    @Test
    public void feedWithImageSharesAtMostOnceInThreeSeconds() {
        GameCaffSDK.feedDelegete delegete = new GameCaffSDK.feedDelegete() {
            public void didFeed(boolean result) {
                heard.add("feed " + result);
            }
        };
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        GameCaffSDK.feedWithImage(game, image, delegete);
        // A second share within three seconds is dropped without a callback.
        GameCaffSDK.feedWithImage(game, image, delegete);
        assertEquals("[feed true]", heard.toString());
        // Moving the last share three seconds back lets the next one through.
        GameCaffSDK.lastClick -= 3;
        GameCaffSDK.feedWithImage(game, image, delegete);
        assertEquals("[feed true, feed true]", heard.toString());
    }

    @Test
    public void webPageCommands() throws Exception {
        // a guest who may bind an account
        SP.putString(app, Constants.DEVICEID, "dev-1");
        SP.putString(app, Constants.CUSTOM_DEVICE_ID, "guid-1");
        // With the uid removed, guest sign-in must obtain a new one, and waitFor ends once it is
        // stored.
        SP.remove(app, Constants.UID);
        CometPassport.model().signWithGuest(game);
        assertTrue(AppHarness.waitFor(() -> SP.getInt(app, Constants.UID, 0) > 0, 10000));

        MainActivity page = bugReportPage();
        WebView view = web(page);
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.shouldOverrideUrlLoading(view, "comet://sdk_bind_phone?platform_uid=PU77");
        assertEquals("PU77", SP.getString(page, Constants.WEGAMES_PLATFORM_UID, ""));
        assertTrue(broadcast("PASSPORT_UPDATED"));

        client.shouldOverrideUrlLoading(view, "comet://sdk_should_take_photos");
        // The page gets its answer as a loaded javascript: URL.
        assertEquals("javascript:sdk_should_take_snapshot('ok');", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "comet://sdk_request_photos");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(page.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A picked 4x4 PNG comes back through onActivityResult and reaches the page as
        // sdk_snapshot.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:sdk_snapshot('"));

        client.shouldOverrideUrlLoading(view, "comet://sdk_request_storereview");
        Dialog review = AppHarness.latestDialog();
        assertTrue(review instanceof ReviewDialog && review.isShowing());
        // Asked from the page, the review dialog hides its refuse button.
        assertEquals(View.GONE, button(review, "dialog_refuse").getVisibility());

        client.shouldOverrideUrlLoading(view, "comet://sdk_guest_bind_facebook");
        assertTrue(AppHarness.waitFor(() -> "Bound to Facebook".equals(lastToast()), 10000));
        client.shouldOverrideUrlLoading(view, "comet://sdk_guest_bind_google");
        // This bind is checked at the server, waiting until its request arrives.
        assertTrue(AppHarness.waitFor(() -> GameServers.last("/api/guestbindgoogle2") != null, 10000));
        // The server receives the md5 of the account's email as openid, not the address itself.
        assertEquals(CometUtility.md5("player1@example.com"), GameServers.last("/api/guestbindgoogle2").get("openid"));

        client.shouldOverrideUrlLoading(view, "http://127.0.0.1:18765/servicecenter/faq");
        // A link on the page's own server loads in place.
        assertEquals("http://127.0.0.1:18765/servicecenter/faq", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "https://www.example.com/"); // another site: the browser, not this page
        assertEquals("http://127.0.0.1:18765/servicecenter/faq", shadowOf(view).getLastLoadedUrl());
        assertEquals("https://www.example.com/", shadowOf(page).getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(view, "comet://sdk_webview_close");
        // close finishes the activity, unlike dismiss below.
        assertTrue(page.isFinishing());
        CometOptions.m_payment_delegete = new PaymentRecorder();
        client.shouldOverrideUrlLoading(view, "comet://sdk_payment_callback");
        // payment_callback sets RESULT_OK and calls the payment delegate with null details.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        CometOptions.m_signin_delegete = new GameCaffSDK.SignInDelegete() {
            public void didPassport() {
                heard.add("signed in");
            }
        };
        client.shouldOverrideUrlLoading(view, "comet://sdk_webview_signin_continue");
        // Both delegates were called, in this order.
        assertEquals("[paid null, signed in]", heard.toString());
        assertTrue(SP.getBoolean(page, Constants.IS_SIGN, false));

        client.shouldOverrideUrlLoading(view, "cometid://signin_with_queue");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcast("SIGNIN_WITH_QUEUE"));
        assertNull(top(page));

        MainActivity other = bugReportPage();
        shadowOf(web(other)).getWebViewClient().shouldOverrideUrlLoading(web(other), "comet://sdk_webview_dismiss");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(top(other));
        // dismiss drops only the fragment; the activity stays open.
        assertFalse(other.isFinishing());
    }

    private boolean broadcast(String action) {
        // Matches any broadcast the app has sent so far, by action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) return true;
        }
        return false;
    }

    private static String lastToast() {
        // null when no toast has been shown.
        return ShadowToast.getLatestToast() == null ? null : AppHarness.toastText(ShadowToast.getLatestToast());
    }
}
