// Stand-in for androidx.recyclerview's RecyclerView with the short member names layout.LayoutManager
// uses: o is the child helper, c the recycler, i0 the state, r a scratch rect, s0 a shared array,
// j(View) the holder lookup and r(dx, dy) the smooth scroll.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.ble.stream.DeviceBridge;
import helper.ChildHelper;
import layout.RecyclerState;
import layout.ViewRecycler;

public class RecyclerView extends ViewGroup {
    public static final int[] s0 = new int[2];
    public final ChildHelper o;
    public final ViewRecycler c = new ViewRecycler();
    public final RecyclerState i0 = new RecyclerState();
    public final Rect r = new Rect();

    public RecyclerView(Context context) {
        super(context);
        this.o = new ChildHelper(new DeviceBridge(0, this));
    }

    /**
     * Looks up the holder of a child; nothing here keeps holders, so there is none to return.
     */
    public static void j(View child) {
    }

    /**
     * Smooth scroll: the offset is applied on the next animation frame rather than at once.
     */
    public void r(int dx, int dy) {
        this.postOnAnimation(() -> this.scrollBy(dx, dy));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * The content reaches to the right edge of the widest child plus the right padding, so the
     * view can scroll horizontally when a child sticks out.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        int range = this.getWidth();
        for (int i = 0; i < this.getChildCount(); ++i) {
            range = Math.max(range, this.getChildAt(i).getRight() + this.getPaddingRight());
        }

        return range;
    }

    @Override
    protected int computeVerticalScrollRange() {
        int range = this.getHeight();
        for (int i = 0; i < this.getChildCount(); ++i) {
            range = Math.max(range, this.getChildAt(i).getBottom() + this.getPaddingBottom());
        }

        return range;
    }
}
