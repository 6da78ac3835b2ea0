// Host stand-in: the app's start on this machine. A new install of the app starts under
// Robolectric against the backend stand-in; once the live result has come, the screen is written
// as a PNG and what the board holds is printed.
package host;

import static org.junit.Assert.assertTrue;

import com.live.livemy4d.Live4DActivity;
import com.live.livemy4d.LiveBoard;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    static String screenFile = "target/screen.png";

    @Test
    public void start() throws Exception {
        Host.startBackend();
        Host.freshInstall();
        Host.launch();
        boolean shown = Host.runUntil(() -> Host.started() && !Host.view.numberSlip.headerText.isEmpty(), 60000);
        Host.run(1500);
        File png = new File(screenFile);
        Host.savePng(png);
        LiveBoard.NumberSlip slip = Host.view.numberSlip;
        System.out.println("Draw date: " + slip.headerText + " (" + slip.drawDate + ")");
        for (int c = 0; c < 3; c++) {
            System.out.println("Column " + (c + 1) + ": " + String.join(" ", slip.columns[c].cells));
        }
        System.out.println("Requests: " + Host.backend.requests);
        System.out.println("Screen: " + png.getAbsolutePath() + " (" + Live4DActivity.screenWidth + " x " + Live4DActivity.screenHeight + ")");
        Host.stopRendering();
        Host.backend.stop();
        assertTrue("the live result did not come", shown);
    }
}
