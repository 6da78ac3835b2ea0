// Host stand-in: plays the Android device's part for the app under Robolectric, for the start and
// the tests: the app's data folder, a new process's static state, the surface, the network setting
// that points the app's host names at the backend stand-in, touches, and the screen's frames.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import backend.Backend;

import com.live.livemy4d.Live4DActivity;
import com.live.livemy4d.Live4DView;
import com.live.livemy4d.LiveBoard;
import com.live.livemy4d.UrlFetchTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

public final class Host {
    public static final File DATA = new File("/data/data/com.live.livemy4d");
    public static final File DATABASE = new File(DATA, "databases/result4D.db");
    public static final String ANDROID_ID = "5f1e2d3c4b5a6978";
    private static final Class<?>[] APP_CLASSES = {Live4DActivity.class, Live4DView.class, LiveBoard.class, UrlFetchTask.class};
    private static final Map<Field, Object> firstValues = new HashMap<>();

    public static Backend backend;
    public static ActivityController<Live4DActivity> controller;
    public static Live4DActivity activity;
    public static Live4DView view;

    private Host() {
    }

    /** The backend stand-in on free loopback ports; the JVM's proxy settings send the app's requests there. */
    public static Backend startBackend() {
        backend = new Backend(Paths.get("stubs/backend/data"));
        int port = backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.startTls()));
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(Backend.clientContext().getSocketFactory());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return backend;
    }

    /** A new install: the app's data folder as Android makes it, with no database yet. */
    public static void freshInstall() {
        // Only the database and its journal go; other files in the data folder stay, unlike a new
        // install.
        new File(DATABASE.getPath() + "-journal").delete();
        DATABASE.delete();
        DATA.mkdirs();
    }

    /**
     * A new process: the app's static fields as class loading left them, and the last run's render
     * thread stopped. Robolectric keeps one class loader for all runs, so the first values are
     * kept and put back.
     */
    static void freshProcess() throws Exception {
        stopRendering();
        for (Class<?> type : APP_CLASSES) {
            for (Field field : type.getDeclaredFields()) {
                // Final statics keep their values from the first run.
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (!firstValues.containsKey(field)) {
                    // First sight records the value; arrays are cloned, other objects shared, so
                    // their later changes stay, unlike a new process's static initializers.
                    firstValues.put(field, copy(field.get(null)));
                } else {
                    field.set(null, copy(firstValues.get(field)));
                }
            }
        }
    }

    /** Ends the last run's render thread and lets its requests finish, as the end of its process would. */
    public static void stopRendering() throws Exception {
        if (Live4DActivity.mainView != null) {
            Field running = Live4DView.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(Live4DActivity.mainView, false);
            ((Thread) Live4DActivity.mainView.renderThread).join(2000);
        }
        CountDownLatch requestsDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(requestsDone::countDown);
        requestsDone.await(10, TimeUnit.SECONDS);
    }

    private static Object copy(Object value) {
        return value instanceof Object[] ? ((Object[]) value).clone() : value;
    }

    /** Starts the app as the launcher does, then makes its surface, which starts the render thread. */
    public static Live4DActivity launch() throws Exception {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        controller = Robolectric.buildActivity(Live4DActivity.class).setup();
        activity = controller.get();
        view = Live4DActivity.mainView;
        int width = view.getWidth() > 0 ? view.getWidth() : Live4DActivity.screenWidth;
        int height = view.getHeight() > 0 ? view.getHeight() : Live4DActivity.screenHeight;
        screen().create(width, height);
        return activity;
    }

    public static HostSurfaceView.Screen screen() {
        HostSurfaceView surface = Shadow.extract(view);
        return surface.screen();
    }

    /** Lets the main looper, the requests and the render thread go on until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** The app has its board and the feed has answered. */
    public static boolean started() {
        return view != null && view.board != null && view.numberSlip != null && !Live4DActivity.liveUrl.isEmpty();
    }

    /** A finger down and up at a point of the view; the render thread gets a few frames between. */
    public static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(100);
        touch(MotionEvent.ACTION_UP, x, y);
        run(100);
    }

    /** A finger drawn from one height to another, in steps the render thread follows. */
    public static void drag(int x, int fromY, int toY) {
        touch(MotionEvent.ACTION_DOWN, x, fromY);
        run(50);
        for (int step = 1; step <= 10; step++) {
            touch(MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 10);
            run(50);
        }
        touch(MotionEvent.ACTION_UP, x, toY);
        run(100);
    }

    static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A point of the 320 x 480 design, in the view's pixels. */
    public static int px(float design) {
        return (int) (design * Live4DActivity.baseScaleX);
    }

    public static void savePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
