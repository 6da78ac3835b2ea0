// Stand-in for the ads library's shrunk AdRequest and its builder: carries nothing.
package r0;

public class g_2 {

    private g_2() {
    }

    public static class a_2 {
        public a_2() {
        }

        // build
        public g_2 k() {
            return new g_2();
        }
    }
}
