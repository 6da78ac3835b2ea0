// Stand-in for the ads library's shrunk banner view: an empty View that shows no ad.
package r0;

import android.content.Context;
import android.view.View;

public class i_2 extends View {
    private String adUnitId;

    public i_2(Context context) {
        super(context);
    }

    // size is not used; nothing is drawn
    public void setAdSize(h_2 size) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // read back by tests
    public String getAdUnitId() {
        return adUnitId;
    }

    // load ad: loads nothing
    public void b(g_2 request) {
    }
}
