/*
 * Exercises GameCaffSDK's payment, product query, activity-result, back-press and event calls
 * against a local server and a billing helper whose paid answer the tests switch on or off. Each
 * test starts from an initialised SDK with player 10001 stored, after resetting the static payment
 * singleton and the cached SKU details so nothing carries over between tests. Purchases go through
 * pay, which blocks until the shared PaymentListener has recorded an answer. Assertions then read
 * the requests the server recorded, the toasts shown, and the tracker lines gathered by
 * trackerLog.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.bradanix.billing.IabHelper;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.ProductQuery;
import com.bradanix.xdsdk.utils.SP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.GameServers;

/** payWithProductID, queryWithProducts, handleActivityResult / handleBackPressed and the game's events. */
@RunWith(AppTestRunner.class)
public class GameCaffPayTest {
    private Application app;
    private Activity host;
    /**
     * Every listener callback is appended here in order, so a test compares the whole sequence;
     * pay waits for the list to become non-empty, so a test that pays twice must clear it in
     * between.
     */
    private final List<String> answers = new ArrayList<>();
    private final GameCaffSDK.PaymentListener listener = new GameCaffSDK.PaymentListener() {
        @Override
        public void onPayment(SkuDetails details) {
            answers.add("paid " + details.getSku());
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }
    };

    @Before
    public void setUp() {
        app = AppHarness.prepareDevice();
        // The paid flag is static and outlives a test; left true, an unpaid test would see a
        // purchase submitted.
        IabHelper.setPaidForTest(false);
        // A payment singleton left over from an earlier test would make the next pay call be
        // ignored, as unknownProductFailsAndOnlyOnePaymentRuns shows happens while one runs.
        ReflectionHelpers.setStaticField(IabPayment.class, "ourInstance", null);
        // A fresh empty map replaces the static detail cache, so the first query in
        // queryWithProductsAnswersDetailsThenFromCache goes to billing instead of answering from
        // details cached by earlier tests.
        ReflectionHelpers.setStaticField(ProductQuery.class, "mSkuDetails", new HashMap<String, SkuDetails>());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GameCaffSDK.setAppInfo(host, "app1", "secret1", "key1", "en");
        // setAppInfo returns before its init request completes; waiting for the server to record
        // /api/init and then settling 300 ms lets the init answer be handled before any payment
        // starts.
        assertTrue(AppHarness.waitFor(() -> GameServers.last("/api/init") != null, 10000));
        AppHarness.settle(300);
        // the signed-in player (what signIn leaves)
        SP.putInt(app, Constants.UID, 10001);
        SP.putString(app, Constants.USERNAME, "guest10001");
    }

    @After
    public void tearDown() {
        // Clearing the flag here as well keeps the true value set by
        // paidPurchaseIsSubmittedAndTracked from lasting past that test.
        IabHelper.setPaidForTest(false);
        GameServers.stop();
    }

    private void pay(String pid) {
        // Server "S1", mark "SO1001" and amount 12 are fixed, and the assertions on the recorded
        // order check these same values.
        GameCaffSDK.payWithProductID(host, pid, "S1", "SO1001", 12, listener);
        // Fails the test if no answer arrives within 10 s; the 300 ms settle after it lets
        // requests made after the answer, such as submit, be recorded before they are read.
        assertTrue(AppHarness.waitFor(() -> !answers.isEmpty(), 10000));
        AppHarness.settle(300);
    }

    /**
     * Polls for up to 5 s for a shown toast with exactly this text and returns false on timeout
     * instead of failing, so callers wrap it in assertTrue.
     */
    private boolean toasted(String text) {
        return AppHarness.waitFor(() -> {
            for (Toast t : shadowOf(app).getShownToasts()) {
                if (text.equals(AppHarness.toastText(t))) return true;
            }
            return false;
        }, 5000);
    }

    private static String trackerLog() {
        StringBuilder sb = new StringBuilder();
        // Each message logged under the tracker's tag becomes one line, so a test can search for
        // an event line and print the whole log as the failure message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kochava")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    // billing answers unpaid: the order is asked for, nothing is submitted, the game hears onCancel
    @Test
    public void unpaidPurchaseEndsInOnCancel() {
        pay("com.bradanix.gem60");
        assertEquals(Arrays.asList("cancel"), answers);
        // The fields of the latest order request must match the pay arguments, and uid must match
        // the 10001 stored in setUp.
        Map<String, String> order = GameServers.last("getorder");
        assertEquals("com.bradanix.gem60", order.get("pid"));
        assertEquals("S1", order.get("svrid"));
        assertEquals("10001", order.get("uid"));
        assertEquals("SO1001", order.get("mark"));
        assertNull(GameServers.last("submit"));
        // The singleton is gone once the answer is given, which is what lets a later pay call run.
        assertNull(IabPayment.getInstance());
    }

    // paid (set only here): the receipt is submitted with the order, onPayment and paymentSuccess tracking
    @Test
    public void paidPurchaseIsSubmittedAndTracked() {
        IabHelper.setPaidForTest(true);
        pay("com.bradanix.gem330");
        assertEquals(Arrays.asList("paid com.bradanix.gem330"), answers);
        String orderId = GameServers.last("submit").get("orderid");
        // The receipt sent with submit contains the server's order id, tying the billing receipt
        // to that order.
        assertTrue(orderId.startsWith("GC"));
        assertTrue(GameServers.last("submit").get("receipt").contains(orderId));
        String log = trackerLog();
        // Price and currency come from the billing details of the product, and order_id from the
        // submitted order.
        assertTrue(log, log.contains("Event type 6 {name=com.bradanix.gem330, price=4.99, order_id=" + orderId + ", currency=USD}"));

        // consumed: the next purchase is a new order, not a repayment of this one
        answers.clear();
        pay("com.bradanix.gem330");
        assertFalse(orderId.equals(GameServers.last("submit").get("orderid")));
    }

    // a product billing doesn't know fails before any order; a second pay while one runs is ignored
    @Test
    public void unknownProductFailsAndOnlyOnePaymentRuns() {
        pay("com.bradanix.nosuch");
        assertEquals(Arrays.asList("cancel"), answers);
        // An unknown product is reported by toast and by onCancel, and with no getorder recorded,
        // the check runs before any order is asked for.
        assertTrue(toasted("[10]in-app billing failed."));
        assertNull(GameServers.last("getorder"));

        answers.clear();
        // Both calls run back to back on the test thread, so the second one arrives while the
        // first is still running.
        GameCaffSDK.payWithProductID(host, "com.bradanix.gem60", "S1", "SO1", 1, listener);
        GameCaffSDK.payWithProductID(host, "com.bradanix.gem330", "S1", "SO2", 1, listener);
        assertTrue(AppHarness.waitFor(() -> !answers.isEmpty(), 10000));
        // The longer settle gives a second answer, if one were made, time to arrive before the
        // list is compared.
        AppHarness.settle(500);
        // One cancel only, and the last order is for gem60, so the first call ran and the second
        // was dropped.
        assertEquals(Arrays.asList("cancel"), answers);
        assertEquals("com.bradanix.gem60", GameServers.last("getorder").get("pid"));
    }

    // details from billing (unknown skus left out), then the same details from the cache
    @Test
    public void queryWithProductsAnswersDetailsThenFromCache() {
        AtomicReference<List<SkuDetails>> first = new AtomicReference<>(), second = new AtomicReference<>();
        GameCaffSDK.queryWithProducts(host, new ArrayList<>(Arrays.asList("com.bradanix.gem60", "com.bradanix.gem1280", "nosuch")),
                first::set);
        assertTrue(AppHarness.waitFor(() -> first.get() != null, 10000));
        // "nosuch" is left out, and the two known skus come back in the order they were requested.
        assertEquals(2, first.get().size());
        assertEquals("com.bradanix.gem60", first.get().get(0).getSku());
        assertEquals("$0.99", first.get().get(0).getPrice());
        assertEquals("1280 Gems", first.get().get(1).getTitle());

        GameCaffSDK.queryWithProducts(host, new ArrayList<>(Arrays.asList("com.bradanix.gem1280")), second::set);
        assertTrue(AppHarness.waitFor(() -> second.get() != null, 10000));
        // assertSame shows that the second query returned the very object cached by the first,
        // instead of asking billing again and building new details.
        assertSame(first.get().get(1), second.get().get(0));
    }

    // activity results with no payment running aren't handled; back shows the quit dialog, OK goes home
    @Test
    public void activityResultAndBackPressedQuitDialog() {
        // With no payment running, the result is not consumed and false is returned.
        assertFalse(GameCaffSDK.handleActivityResult(host, 1, Activity.RESULT_OK, new Intent()));

        GameCaffSDK.handleBackPressed(host);
        AlertDialog quit = (AlertDialog) AppHarness.latestDialog();
        assertEquals("Quit the game? [OK] [Cancel]", AppHarness.describe(quit));
        // Pressing OK starts the home-screen intent; getNextStartedActivity reads it from the
        // application's shadow.
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(100);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    // the game's events are kept and reach the attribution tracker
    @Test
    public void eventsReachTheTracker() {
        GameCaffSDK.evtCreateRole(host);
        // Role id "R1001" and level 100 reach the tracker as user_id and price=100.0, so the int
        // is sent as a double.
        GameCaffSDK.trackAccount(host, "R1001", 100);
        GameCaffSDK.evtCompletedTutorial(host);
        GameCaffSDK.evtUnlockedAchievement(host);

        // Each event stores 1 under its key; ROLE_LEVEL is 1 even though trackAccount was given
        // 100, so the stored value marks that the event happened rather than keeping the level.
        assertEquals(1, SP.getInt(app, Constants.ROLE_CREATE, 0));
        assertEquals(1, SP.getInt(app, Constants.ROLE_LEVEL, 0));
        assertEquals(1, SP.getInt(app, Constants.ROLE_TUTORIAL, 0));
        String log = trackerLog();
        assertTrue(log, log.contains("Event type 8 {user_id=10001}"));
        assertTrue(log, log.contains("Event type 5 {user_id=R1001, price=100.0}"));
        assertTrue(log, log.contains("Event type 10 {}"));
        assertTrue(log, log.contains("Event type 1 {user_id=10001}"));
    }
}
