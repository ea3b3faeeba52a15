package layout;

/**
 * Tells a bounds checker about the layout on one axis: kind 0 is horizontal, 1 vertical.
 */
public class BoundsCallback {
    public final LayoutManager layoutManager;
    public final int kind;

    public BoundsCallback(LayoutManager layoutManager, int kind) {
        this.layoutManager = layoutManager;
        this.kind = kind;
    }
}
