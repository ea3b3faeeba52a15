// Stand-in for androidx.recyclerview's RecyclerView with the members layout.LayoutManager uses: the
// child helper, the recycler, the state, a scratch rect, the holder lookup and the smooth scroll.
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
    public final ChildHelper childHelper;
    public final ViewRecycler recycler = new ViewRecycler();
    public final RecyclerState state = new RecyclerState();
    public final Rect tempRect = new Rect();

    public RecyclerView(Context context) {
        super(context);
        this.childHelper = new ChildHelper(new DeviceBridge(0, this));
    }

    /**
     * Looks up the holder of a child; nothing here keeps holders, so there is none to return.
     */
    public static void getChildViewHolderInt(View child) {
    }

    /**
     * Smooth scroll: the offset is applied on the next animation frame rather than at once.
     */
    public void smoothScrollBy(int dx, int dy) {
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
