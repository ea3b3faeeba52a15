// Stand-in for the RecyclerView library's view bounds check: it keeps the callback that tells it
// the parent's and children's edges on one axis.
package bounds;

import layout.BoundsCallback;

public class BoundsChecker {
    public final BoundsCallback callback;

    public BoundsChecker(BoundsCallback callback) {
        this.callback = callback;
    }
}
