/*
 * Base class for list layout managers: it keeps the attached RecyclerView, that view's child
 * helper and a cached width and height, and gives subclasses helpers for sizing, layout params,
 * padding, scrolling a rectangle into view and finding children. setRecyclerView must run before
 * the helpers that read its fields; while nothing is attached, padding reads as 0 and child
 * lookups give null or 0. Child lookups turn a position counted over non-hidden children into a
 * raw child index, using the bits in the child helper's bucket.
 */
package layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

import attrs.RecyclerAttrs;
import bits.BitBucket;
import bounds.BoundsChecker;
import helper.ChildHelper;
import app.ble.stream.DeviceBridge;

import java.util.List;

public abstract class LayoutManager {
    public ChildHelper childHelper;
    public RecyclerView recyclerView;
    /**
     * height and width are copied once in setRecyclerView and are not updated here;
     * requestChildRectangleOnScreen takes them as the parent's bounds.
     */
    public int height;
    public int width;
    public final BoundsChecker horizontalBoundCheck;
    public final BoundsChecker verticalBoundCheck;
    public boolean autoMeasure = false;

    /**
     * Both checkers get a BoundsCallback bound to this manager, kind 0 for the horizontal one and
     * 1 for the vertical one.
     */
    public LayoutManager() {
        BoundsCallback callback1 = new BoundsCallback(this, 0);
        BoundsCallback callback2 = new BoundsCallback(this, 1);
        this.horizontalBoundCheck = new BoundsChecker(callback1);
        this.verticalBoundCheck = new BoundsChecker(callback2);
    }

    public final void setRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            this.recyclerView = null;
            this.childHelper = null;
            this.width = 0;
            this.height = 0;
        } else {
            this.recyclerView = recyclerView;
            this.childHelper = recyclerView.childHelper;
            this.width = recyclerView.getWidth();
            this.height = recyclerView.getHeight();
        }
    }

    /**
     * AT_MOST caps the larger of desired and min at the spec size, EXACTLY takes the spec size,
     * and any other mode takes the larger of desired and min; e.g. AT_MOST 100 with desired 80 and
     * min 120 gives 100, while UNSPECIFIED gives 120.
     */
    public static int chooseSize(int spec, int desired, int min) {
        int mode = View.MeasureSpec.getMode(spec);
        int size = View.MeasureSpec.getSize(spec);
        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                return Math.min(size, Math.max(desired, min));
            case View.MeasureSpec.EXACTLY:
                return size;
            default:
                return Math.max(desired, min);
        }
    }

    public static void ignoreView(View view) {
        ItemLayoutParams params = (ItemLayoutParams) view.getLayoutParams();
        params.getClass();
        throw null;
    }

    /**
     * The attributes are read by index with defaults of 1, 1, false and false; the TypedArray is
     * recycled before returning, so it is not kept.
     */
    public static LayoutProperties getProperties(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        LayoutProperties properties = new LayoutProperties(1);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, RecyclerAttrs.recyclerView, defStyleAttr, defStyleRes);
        properties.orientation = typedArray.getInt(0, 1);
        properties.spanCount = typedArray.getInt(9, 1);
        properties.reverseLayout = typedArray.getBoolean(8, false);
        properties.stackFromEnd = typedArray.getBoolean(10, false);
        typedArray.recycle();
        return properties;
    }

    public abstract ItemLayoutParams generateDefaultLayoutParams();

    public ItemLayoutParams generateLayoutParams(Context context, AttributeSet attributeSet) {
        return new ItemLayoutParams(context, attributeSet);
    }

    /**
     * Picks the most specific copy constructor the source matches, checking ItemLayoutParams, then
     * MarginLayoutParams, then plain LayoutParams.
     */
    public ItemLayoutParams generateLayoutParamsCopy(ViewGroup.LayoutParams layoutParams) {
        if (layoutParams instanceof ItemLayoutParams) {
            return new ItemLayoutParams((ItemLayoutParams) layoutParams);
        } else {
            return layoutParams instanceof ViewGroup.MarginLayoutParams ? new ItemLayoutParams((ViewGroup.MarginLayoutParams) layoutParams) : new ItemLayoutParams(layoutParams);
        }
    }

    public boolean checkLayoutParams(ItemLayoutParams layoutParams) {
        return layoutParams != null;
    }

    public abstract boolean canScrollHorizontally();

    public abstract boolean canScrollVertically();

    public abstract int computeHorizontalScrollOffset(RecyclerState state);

    public abstract void onLayoutCompleted(RecyclerState state);

    public abstract int computeHorizontalScrollRange(RecyclerState state);

    public abstract int computeVerticalScrollOffset(RecyclerState state);

    public abstract void onPreLayout(RecyclerState state);

    public abstract int computeVerticalScrollRange(RecyclerState state);

    public abstract void onAttachedToWindow(RecyclerView recyclerView);

    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        RecyclerView view = this.recyclerView;
        ViewRecycler recycler = view.recycler;
        RecyclerState state = view.state;
        if (this.recyclerView != null && event != null) {
            // Direction -1 checks up or left and 1 checks down or right, so the event counts as
            // scrollable if any one of the four directions can scroll.
            boolean canScrollV = this.recyclerView.canScrollVertically(1) || this.recyclerView.canScrollVertically(-1);
            boolean canScrollH = this.recyclerView.canScrollHorizontally(-1) || this.recyclerView.canScrollHorizontally(1);
            event.setScrollable(canScrollV || canScrollH);
            this.recyclerView.getClass();
        }
    }

    public void onScrollStateChanged(int state) {
    }

    public final void removeAndRecycleAllViews() {
        int last = this.getVisibleChildCount() - 1;
        if (last >= 0) {
            RecyclerView.getChildViewHolderInt(this.getChildAtPosition(last));
            throw null;
        }
    }

    public final void clearScrap(ViewRecycler recycler) {
        int size = recycler.scrapViews.size();
        int last = size - 1;
        List<View> scrap = recycler.scrapViews;
        if (last >= 0) {
            scrap.get(last).getClass();
            throw new ClassCastException();
        }

        scrap.clear();
        if (size > 0) {
            this.recyclerView.invalidate();
        }
    }

    /**
     * Works out the smallest scroll that brings rect, given in the child's coordinates, inside the
     * padded parent area, and can refuse when that scroll would push the focused child out of
     * view.
     */
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        int parentLeft = this.getParentPaddingLeft();
        int parentTop = this.getParentPaddingTop();
        int parentRight = this.width - this.getParentPaddingRight();
        int parentBottom = this.height - this.getParentPaddingBottom();
        int childLeft = child.getLeft() + rect.left - child.getScrollX();
        int childTop = child.getTop() + rect.top - child.getScrollY();
        int childRight = childLeft + rect.width();
        int childBottom = childTop + rect.height();
        // dx is negative only when the rect starts before the left padding, and dw is positive
        // only when it ends past the right edge; dy and dh do the same vertically.
        int offsetLeft = childLeft - parentLeft;
        int dx = Math.min(0, offsetLeft);
        int offsetTop = childTop - parentTop;
        int dy = Math.min(0, offsetTop);
        int offsetRight = childRight - parentRight;
        int dw = Math.max(0, offsetRight);
        int dh = Math.max(0, childBottom - parentBottom);
        // In right-to-left layout the right edge wins: overflow on the right scrolls by dw, and
        // otherwise the larger of dx and offsetRight is used.
        boolean isRtl = this.recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int scrollX;
        if (isRtl) {
            if (dw != 0) {
                scrollX = dw;
            } else {
                scrollX = Math.max(dx, offsetRight);
            }
        } else if (dx != 0) {
            scrollX = dx;
        } else {
            // With no overflow on the left, the scroll brings the right edge in but moves no more
            // than the gap to the left padding; e.g. width 100, no padding, rect left 80 and width
            // 40 gives offsetLeft 80 and dw 20, so scrollX is 20.
            scrollX = Math.min(offsetLeft, dw);
        }

        // Vertical scrolling always uses the left-to-right rule, top edge first.
        int scrollY = dy != 0 ? dy : Math.min(offsetTop, dh);
        if (focusedChildVisible) {
            View focusedChild = parent.getFocusedChild();
            if (focusedChild == null) {
                return false;
            }

            int paddedLeft = this.getParentPaddingLeft();
            int paddedTop = this.getParentPaddingTop();
            int paddedRight = this.width - this.getParentPaddingRight();
            int paddedBottom = this.height - this.getParentPaddingBottom();
            Rect focusedRect = this.recyclerView.tempRect;
            ItemLayoutParams focusedParams = (ItemLayoutParams) focusedChild.getLayoutParams();
            Rect insets = focusedParams.decorInsets;
            // The focused child's box is widened by its decor insets and margins, and it is built
            // in the view's shared tempRect.
            focusedRect.set(focusedChild.getLeft() - insets.left - focusedParams.leftMargin, focusedChild.getTop() - insets.top - focusedParams.topMargin, focusedChild.getRight() + insets.right + focusedParams.rightMargin, focusedChild.getBottom() + insets.bottom + focusedParams.bottomMargin);
            // The focused child would leave the visible area after scrolling
            if (focusedRect.left - scrollX >= paddedRight || focusedRect.right - scrollX <= paddedLeft || focusedRect.top - scrollY >= paddedBottom || focusedRect.bottom - scrollY <= paddedTop) {
                return false;
            }
        }

        // Returns true only when a scroll was actually issued. immediate uses scrollBy; otherwise
        // the scroll goes through parent.smoothScrollBy.
        if (scrollX == 0 && scrollY == 0) {
            return false;
        } else {
            if (immediate) {
                parent.scrollBy(scrollX, scrollY);
            } else {
                parent.smoothScrollBy(scrollX, scrollY);
            }

            return true;
        }
    }

    public abstract void onRestoreInstanceState(Parcelable state);

    public abstract Parcelable onSaveInstanceState();

    public abstract void assertNotInLayoutOrScroll(String message);

    public final void requestLayoutIfAttached() {
        if (this.recyclerView != null) {
            this.recyclerView.requestLayout();
        }

    }

    public abstract boolean supportsPredictiveItemAnimations();

    /**
     * Always reports one row; the column count below does the same.
     */
    public int getRowCountForAccessibility(ViewRecycler recycler, RecyclerState state) {
        if (this.recyclerView != null) {
            this.recyclerView.getClass();
        }

        return 1;
    }

    public int getColumnCountForAccessibility(ViewRecycler recycler, RecyclerState state) {
        if (this.recyclerView != null) {
            this.recyclerView.getClass();
        }

        return 1;
    }

    /**
     * Returning 0 when detached makes bounds fall back to the full cached width and height.
     */
    public final int getParentPaddingLeft() {
        return this.recyclerView != null ? this.recyclerView.getPaddingLeft() : 0;
    }

    public final int getParentPaddingRight() {
        return this.recyclerView != null ? this.recyclerView.getPaddingRight() : 0;
    }

    public final int getParentPaddingTop() {
        return this.recyclerView != null ? this.recyclerView.getPaddingTop() : 0;
    }

    public final int getParentPaddingBottom() {
        return this.recyclerView != null ? this.recyclerView.getPaddingBottom() : 0;
    }

    /**
     * The loop guesses a raw index, subtracts the bucket bits set before it to get that child's
     * visible position, and jumps ahead by the shortfall until they match, then skips set bits at
     * the match; e.g. with only bit 1 set and position 2, candidate 2 gives visible 1, jumps to 3,
     * which matches and is not set, so index is 3. A negative or too large position leaves index
     * at -1, and ViewGroup.getChildAt returns null for it.
     */
    public final View getChildAtPosition(int position) {
        if (this.childHelper != null) {
            int index = -1;
            if (position >= 0) {
                int count = ((RecyclerView) ((DeviceBridge) this.childHelper.callback).delegate).getChildCount();
                int candidate = position;

                // Skip forward by the number of hidden children before the candidate
                while (candidate < count) {
                    BitBucket hiddenBucket = this.childHelper.bucket;
                    int visibleBefore = candidate - hiddenBucket.countOnesBefore(candidate);
                    int offset = position - visibleBefore;
                    if (offset == 0) {
                        while (hiddenBucket.get(candidate)) {
                            ++candidate;
                        }

                        index = candidate;
                        break;
                    }

                    candidate += offset;
                }
            }

            return ((RecyclerView) ((DeviceBridge) this.childHelper.callback).delegate).getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Raw child count minus the helper's hidden view list, or 0 when detached.
     */
    public final int getVisibleChildCount() {
        return this.childHelper != null ? ((RecyclerView) ((DeviceBridge) this.childHelper.callback).delegate).getChildCount() - this.childHelper.hiddenViews.size() : 0;
    }
}
