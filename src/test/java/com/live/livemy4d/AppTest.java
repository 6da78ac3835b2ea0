package com.live.livemy4d;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import backend.Backend;

import com.android.billingclient.api.BillingClient;
import com.app.billing.iab.util.BillingHelper;

import host.Host;
import host.HostSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A new install of the app on the host, with the backend stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void install() {
        // Billing products and the paid flag are static, so each test resets them here. Otherwise
        // one test's purchase state carries into the next.
        BillingClient.clearProducts();
        BillingHelper.testPaid = false;
        backend = Host.startBackend();
        // The backend's day is fixed at 20261212, and the tests assert dates relative to it.
        backend.set("today", "20261212");
        Host.freshInstall();
    }

    @After
    public void stop() throws Exception {
        Host.stopRendering();
        backend.stop();
    }

    /** Launches the app and waits for the feed and the first live result. */
    protected Live4DView start() throws Exception {
        Host.launch();
        // Started alone is not enough: the first live result has arrived only once the slip has a
        // draw date.
        Host.runUntil(() -> Host.started() && !Host.view.numberSlip.drawDate.isEmpty(), 30000);
        return Host.view;
    }

    /** A tap on one fifth of the bottom tab bar: 0 live, 1 history, 2 money box, 3 analysis, 4 settings. */
    static void tapTab(int tab) {
        // Waits until no slide runs (slideFrames below zero) and the spinner is hidden, so the tap
        // lands on a settled screen.
        Host.runUntil(() -> Host.view.slideFrames < 0 && !Host.view.loadingVisible, 3000);
        // Taps the centre of the tab's fifth. For a width of 1000, tab 2 is tapped at x = 400 +
        // 100 = 500, px(20) below the bar top.
        Host.tap(Live4DActivity.screenWidth * tab / 5 + Live4DActivity.screenWidth / 10, Host.view.board.topBarY + Host.px(20));
    }

    /** A tap on the row of a list that holds the given value. */
    static void tapItem(LiveBoard.ScrollList list, String value) {
        Live4DView view = Host.view;
        Host.runUntil(() -> view.slideFrames < 0 && !view.loadingVisible, 3000);
        for (LiveBoard.ListItem item : list.items) {
            if (item.value.equals(value)) {
                // Waits for the row to stop moving: its y must equal its base y plus the list's
                // scroll offset. Then it taps the row's vertical middle.
                Host.runUntil(() -> item.y == item.baseY + list.offset, 1000);
                Host.tap(Host.px(160), item.y + view.board.rowHeight / 2);
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }

    /** How many requests the backend has seen whose text holds the given part. */
    int requests(String part) {
        // Locks the backend's list so a request is not added while the stream counts.
        synchronized (backend.requests) {
            return (int) backend.requests.stream().filter(request -> request.contains(part)).count();
        }
    }

    /**
     * Opens the app's database read-only and closes it on every call. Returns the first column of
     * the first row, or null when no row matches.
     */
    static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The alert showing the given message, once it shows (the requests' spinners left aside). */
    static AlertDialog alert(String message) {
        // A one-element array, because the lambda cannot assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        // Matches only a showing dialog with exactly this message. If none appears within five
        // seconds the result is null, which tests use to assert an alert stays away.
        Host.runUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so the click's handlers have run before the test checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
