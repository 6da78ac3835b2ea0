// Host stand-in: the device's display surface for SurfaceView under Robolectric. Robolectric's own
// holder gives no canvas and never creates the surface; this one draws on a bitmap the size of the
// view, hands out frames at a display's 60 Hz pace, and keeps the last frame posted.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private final Screen screen = new Screen();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screen;
    }

    public Screen screen() {
        return screen;
    }

    public static class Screen extends FakeSurfaceHolder {
        private Bitmap drawing;
        private Bitmap shown;
        private Canvas canvas;
        private long nextFrame;

        /** The system makes the surface: it gets its size and the callbacks hear of it. */
        public void create(int width, int height) {
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(drawing);
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            long now = System.currentTimeMillis();
            if (nextFrame > now) {
                try {
                    Thread.sleep(nextFrame - now);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            nextFrame = Math.max(now, nextFrame) + 16;
            return canvas;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas posted) {
            // The posted canvas and any dirty rect are ignored; the whole drawing is copied.
            new Canvas(shown).drawBitmap(drawing, 0, 0, null);
        }

        /** A copy of the last frame posted. */
        public synchronized Bitmap frame() {
            return shown.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, drawing.getWidth(), drawing.getHeight());
        }
    }
}
