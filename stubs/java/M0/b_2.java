// Stand-in for the analytics library's shrunk activity tracker: accepts start/stop and does nothing.
package M0;

import android.app.Activity;
import android.content.Context;

public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    private b_2() {
    }

    // the instance
    public static b_2 b(Context context) {
        return INSTANCE;
    }

    // activity started
    public void c(Activity activity) {
    }

    // activity stopped
    public void d(Activity activity) {
    }
}
