package com.live.livemy4d;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import backend.Backend;

import host.Host;
import host.HostSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new install of the app on the host, with the backend stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void install() {
        backend = Host.startBackend();
        backend.set("today", "20261212");
        Host.freshInstall();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Launches the app and waits for the feed and the first live result. */
    protected Live4DView start() throws Exception {
        Host.launch();
        Host.runUntil(() -> Host.started() && !Host.view.numberSlip.drawDate.isEmpty(), 30000);
        return Host.view;
    }

    static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    static AlertDialog latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
