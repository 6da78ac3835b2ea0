// Stand-in for the ads library's shrunk AdSize: only the standard 320 x 50 dp banner.
package r0;

import android.content.Context;

public class h_2 {
    // 320 x 50 dp banner
    public static final h_2 o = new h_2(320);

    // height (50 dp) is not needed by any caller
    private final int widthDp;

    private h_2(int widthDp) {
        this.widthDp = widthDp;
    }

    // width in pixels
    public int b(Context context) {
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }
}
