package com.bradanix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.sdklibs.BaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.GameServers;

/** Runs the app under Robolectric for the tests and the start, and reads what it shows. */
public final class AppHarness {
    /**
     * Identity, not equals, so each dialog or toast is reported once even when two look alike;
     * static, so it spans every call in the JVM.
     */
    private static final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    private AppHarness() {
    }

    /** The device the app runs on: the servers on loopback, storage permission granted, free disk space. */
    public static Application prepareDevice() {
        // The servers come up before the app makes any request.
        GameServers.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (File dir : new File[]{app.getFilesDir(), app.getExternalFilesDir(""), app.getCacheDir(), app.getExternalCacheDir()}) {
            // Registered on each directory's parent with 1 << 20 = 1,048,576 blocks total, free
            // and available, so the app's free-space checks pass.
            ShadowStatFs.registerStats(dir.getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        }
        // an installed app is signed (CometUtility.getHashKey reads it)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        return app;
    }

    /** Launches the launcher activity and waits until the game player runs (the hot-update check said nothing to do). */
    public static ActivityController<BaseActivity> launchGame() {
        Application app = prepareDevice();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        // Waits up to 20 s; the result is not checked here.
        waitFor(() -> SDCard.getBoolean("ALLOW_SERVICE_RUN", app), 20000);
        return controller;
    }

    /** Runs the main looper until the condition holds or the time is up; answers the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Wall clock, since background threads work in real time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs what background threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the deadline, so it gets one last look after time is
            // up.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as the condition not met.
                return false;
            }
        }
    }

    /** Runs the main looper for a while, so that background answers arrive. */
    public static void settle(long millis) {
        // Never true, so it always runs the full time.
        waitFor(() -> false, millis);
    }

    /** The dialog shown last, or null. */
    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** All the text of a view tree, one entry a TextView (buttons included). */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // GONE and INVISIBLE subtrees are left out.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The text of a toast, plain or with a custom view. */
    public static String toastText(Toast toast) {
        if (toast.getView() != null) {
            List<String> texts = texts(toast.getView());
            // The first non-empty text of the custom view, or "" if it has none.
            return texts.isEmpty() ? "" : texts.get(0);
        }
        // A plain toast's text is read from the shadow's field.
        return ReflectionHelpers.getField(shadowOf(toast), "text");
    }

    /** The text of a dialog: title, message and buttons of an AlertDialog, else the texts of its views. */
    public static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder sb = new StringBuilder();
            CharSequence title = shadowOf(alert).getTitle();
            CharSequence message = shadowOf(alert).getMessage();
            // For example "Choose a payment method [Google Play] [Other payment]": title and " | "
            // only when a title is set, then the message, then each button with text in positive,
            // negative, neutral order.
            if (title != null && title.length() > 0) sb.append(title).append(" | ");
            if (message != null) sb.append(message);
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (alert.getButton(which) != null && alert.getButton(which).getText().length() > 0) {
                    sb.append(" [").append(alert.getButton(which).getText()).append("]");
                }
            }
            return sb.toString();
        }
        // Other dialogs give their visible texts joined by " | ".
        return String.join(" | ", texts(dialog.getWindow().getDecorView()));
    }

    /** The text of each dialog still on screen. */
    public static List<String> showingDialogs() {
        List<String> lines = new ArrayList<>();
        // Dismissed dialogs are listed too, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                lines.add(describe(dialog));
            }
        }
        return lines;
    }

    /** What the app showed since the last call: new dialogs and toasts, a line each. */
    public static List<String> shownSinceLastCall() {
        List<String> lines = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // add is false for a dialog already reported.
            if (seen.add(dialog)) {
                lines.add("dialog: " + describe(dialog));
            }
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (seen.add(toast)) {
                lines.add("toast: " + toastText(toast));
            }
        }
        return lines;
    }
}
