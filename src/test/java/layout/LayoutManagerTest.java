/*
 * Exercises the base LayoutManager through a minimal concrete subclass, against a RecyclerView
 * host that is laid out by hand and never measured. Most tests attach the layout to a 100x100 host
 * with 10 px padding and add plain views with explicit bounds. They check the sizing rule,
 * attribute and layout-param reading, attach and detach state, scrolling a rectangle into view,
 * skipping hidden children, and the accessibility scrollable flag. Scroll results are read back
 * from the host's scrollX and scrollY.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.galrovo.homework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from an unattached layout.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Layout layout = new Layout();

    /** The caller's part: a concrete layout. */
    static class Layout extends LayoutManager {
        /**
         * -2 is WRAP_CONTENT on both axes; children added by child() get these params, which the
         * focus test later casts to ItemLayoutParams.
         */
        public ItemLayoutParams generateDefaultLayoutParams() { return new ItemLayoutParams(new ViewGroup.LayoutParams(-2, -2)); }
        /**
         * The other overrides are fixed answers or empty bodies, so the behaviour under test is
         * the base class's.
         */
        public boolean canScrollHorizontally() { return true; }
        public boolean canScrollVertically() { return true; }
        public int computeHorizontalScrollOffset(RecyclerState state) { return 0; }
        public void onLayoutCompleted(RecyclerState state) {}
        public int computeHorizontalScrollRange(RecyclerState state) { return 0; }
        public int computeVerticalScrollOffset(RecyclerState state) { return 0; }
        public void onPreLayout(RecyclerState state) {}
        public int computeVerticalScrollRange(RecyclerState state) { return 0; }
        public void onAttachedToWindow(RecyclerView recyclerView) {}
        public void onRestoreInstanceState(Parcelable state) {}
        public Parcelable onSaveInstanceState() { return null; }
        public void assertNotInLayoutOrScroll(String message) {}
        public boolean supportsPredictiveItemAnimations() { return false; }
    }

    /** A 100x100 host with 10 px padding, attached to the layout. */
    private RecyclerView attach() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setPadding(10, 10, 10, 10);
        // The host is sized before setRecyclerView because the layout copies width, height and
        // padding when it is attached, as attachAndDetach shows; the scroll expectations assume a
        // padded area from 10 to 90 on each axis.
        recyclerView.layout(0, 0, 100, 100);
        layout.setRecyclerView(recyclerView);
        return recyclerView;
    }

    private View child(RecyclerView parent, int left, int top, int right, int bottom) {
        View child = new View(context);
        parent.addView(child, layout.generateDefaultLayoutParams());
        // Bounds are set directly and the host's onLayout does nothing, so they stay as given
        // unless a test calls layout again.
        child.layout(left, top, right, bottom);
        return child;
    }

    @Test
    public void chooseSizeFollowsTheSpecMode() {
        // Worked values: AT_MOST 100 caps max(150, 20) to 100 and keeps max(30, 50) = 50; EXACTLY
        // gives 100 whatever is desired; UNSPECIFIED gives max(desired, minimum), that is 150 and
        // then 20.
        assertEquals(100, LayoutManager.chooseSize(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), 150, 20));
        assertEquals(50, LayoutManager.chooseSize(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST), 30, 50));
        assertEquals(100, LayoutManager.chooseSize(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 30, 50));
        assertEquals(150, LayoutManager.chooseSize(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.UNSPECIFIED), 150, 20));
        assertEquals(20, LayoutManager.chooseSize(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.UNSPECIFIED), 10, 20));
    }

    @Test
    public void getPropertiesReadsTheAttributesWithTheirDefaults() {
        // An empty attribute set yields the defaults: orientation 1, which is vertical in the
        // android:orientation enum, one span, and both flags off.
        LayoutProperties defaults = LayoutManager.getProperties(context, Robolectric.buildAttributeSet().build(), 0, 0);
        assertEquals(1, defaults.orientation);
        assertEquals(1, defaults.spanCount);
        assertFalse(defaults.reverseLayout);
        assertFalse(defaults.stackFromEnd);
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "horizontal")
                .addAttribute(R.attr.spanCount, "3").addAttribute(R.attr.reverseLayout, "true")
                .addAttribute(R.attr.stackFromEnd, "true").build();
        LayoutProperties properties = LayoutManager.getProperties(context, attributes, 0, 0);
        // "horizontal" resolves to 0 in the android:orientation enum.
        assertEquals(0, properties.orientation);
        assertEquals(3, properties.spanCount);
        assertTrue(properties.reverseLayout);
        assertTrue(properties.stackFromEnd);
    }

    @Test
    public void layoutParamsAreReadAndCopied() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "20px").addAttribute(android.R.attr.layout_marginLeft, "5px").build();
        ItemLayoutParams read = layout.generateLayoutParams(context, attributes);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, read.width);
        assertEquals(20, read.height);
        assertEquals(5, read.leftMargin);

        read.setMargins(1, 2, 3, 4);
        read.decorInsets.set(5, 6, 7, 8);
        // The copy must carry both the margins and the decoration insets, in a separate Rect, so
        // that changing one params object cannot move the other.
        ItemLayoutParams copy = layout.generateLayoutParamsCopy(read);
        assertEquals(new Rect(1, 2, 3, 4), new Rect(copy.leftMargin, copy.topMargin, copy.rightMargin, copy.bottomMargin));
        assertEquals(new Rect(5, 6, 7, 8), copy.decorInsets);
        assertNotSame(read.decorInsets, copy.decorInsets);
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(7, 8);
        margins.setMargins(9, 0, 0, 0);
        // A MarginLayoutParams source keeps its margins; a plain LayoutParams source keeps only
        // its width and height.
        assertEquals(9, layout.generateLayoutParamsCopy(margins).leftMargin);
        ItemLayoutParams plain = layout.generateLayoutParamsCopy(new ViewGroup.LayoutParams(7, 8));
        assertEquals(7, plain.width);
        assertEquals(8, plain.height);

        assertTrue(layout.checkLayoutParams(plain));
        assertFalse(layout.checkLayoutParams(null));
    }

    @Test
    public void attachAndDetach() {
        // No host is set yet; this call must do nothing rather than throw.
        layout.requestLayoutIfAttached();
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setPadding(1, 2, 3, 4);
        recyclerView.layout(0, 0, 100, 200);
        // layout() clears any pending request, so the later true can only come from
        // requestLayoutIfAttached.
        assertFalse(recyclerView.isLayoutRequested());
        layout.setRecyclerView(recyclerView);
        assertSame(recyclerView.childHelper, layout.childHelper);
        assertEquals(100, layout.width);
        assertEquals(200, layout.height);
        assertEquals(new Rect(1, 2, 3, 4), new Rect(layout.getParentPaddingLeft(), layout.getParentPaddingTop(),
                layout.getParentPaddingRight(), layout.getParentPaddingBottom()));
        layout.requestLayoutIfAttached();
        assertTrue(recyclerView.isLayoutRequested());

        layout.setRecyclerView(null);
        assertNull(layout.childHelper);
        assertEquals(0, layout.width + layout.height);
        assertEquals(new Rect(), new Rect(layout.getParentPaddingLeft(), layout.getParentPaddingTop(),
                layout.getParentPaddingRight(), layout.getParentPaddingBottom()));
    }

    /** Scrolls immediately so as to show rect of a child at the origin; returns the scroll. */
    private Rect scrollFor(boolean rtl, Rect rect) {
        RecyclerView recyclerView = attach();
        recyclerView.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        View child = child(recyclerView, 0, 0, 50, 50);
        // immediate is true and focusedChildVisible is false, so the scroll is applied at once and
        // focused children are not checked.
        boolean scrolled = layout.requestChildRectangleOnScreen(recyclerView, child, rect, true, false);
        // The returned flag must agree with whether the host actually moved.
        assertEquals(scrolled, recyclerView.getScrollX() != 0 || recyclerView.getScrollY() != 0);
        return new Rect(recyclerView.getScrollX(), recyclerView.getScrollY(), 0, 0);
    }

    @Test
    public void requestChildRectangleOnScreenScrollsTheRectIntoThePaddedArea() {
        // Views resolve an RTL layout direction only when the application declares RTL support, so
        // the RTL cases need this flag.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        // The padded area spans 10 to 90. In the first case left 4 is 6 px short, giving dx = -6,
        // while 20..30 already fits vertically. In the second, right 95 and bottom 96 overshoot 90
        // by 5 and 6.
        assertEquals(new Rect(-6, 0, 0, 0), scrollFor(false, new Rect(4, 20, 14, 30)));
        assertEquals(new Rect(5, 6, 0, 0), scrollFor(false, new Rect(80, 80, 95, 96)));
        // A 100 px rect cannot fit the 80 px area. LTR aligns the left edge (0 - 10 = -10), RTL
        // aligns the right edge (100 - 90 = 10), and the top gives -10 in both.
        assertEquals(new Rect(-10, -10, 0, 0), scrollFor(false, new Rect(0, 0, 100, 100)));
        assertEquals(new Rect(10, -10, 0, 0), scrollFor(true, new Rect(0, 0, 100, 100)));
        assertEquals(new Rect(-6, 0, 0, 0), scrollFor(true, new Rect(4, 20, 14, 30)));
        // A rect already inside the padded area causes no scroll, and the method returns false.
        assertEquals(new Rect(), scrollFor(false, new Rect(20, 20, 30, 30)));

        RecyclerView recyclerView = attach();
        View child = child(recyclerView, 0, 0, 50, 50);
        // As an activity's content the host is attached to a window, so the animation callback
        // posted by smoothScrollBy can run.
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(recyclerView);
        // With immediate false the method returns true, but scrollX stays 0 until the main looper
        // runs a frame; 100 ms of idling then applies the -6.
        assertTrue(layout.requestChildRectangleOnScreen(recyclerView, child, new Rect(4, 20, 14, 30), false, false));
        assertEquals(0, recyclerView.getScrollX());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(-6, recyclerView.getScrollX());
    }

    @Test
    public void requestChildRectangleOnScreenRefusesWhenTheFocusedChildWouldLeave() {
        RecyclerView recyclerView = attach();
        View child = child(recyclerView, 0, 0, 50, 50);
        // Right 150 is 60 past the padded edge at 90, so an allowed scroll would be dx = 60.
        Rect rect = new Rect(80, 20, 150, 30);
        // With focusedChildVisible set and no focused child, the request is refused.
        assertFalse(layout.requestChildRectangleOnScreen(recyclerView, child, rect, true, true));

        View focused = child(recyclerView, 20, 20, 40, 40);
        focused.setFocusableInTouchMode(true);
        assertTrue(focused.requestFocus());
        // The focused child spans 20 to 40 and would move to -40 to -20 after dx = 60, left of the
        // 10 px padding, so the request is refused and the host stays put.
        assertFalse(layout.requestChildRectangleOnScreen(recyclerView, child, rect, true, true));
        assertEquals(0, recyclerView.getScrollX());

        // Margin and decoration insets widen the focused child's box past the left padding.
        ItemLayoutParams params = (ItemLayoutParams) focused.getLayoutParams();
        params.rightMargin = 11;
        params.decorInsets.right = 20;
        // The box now ends at 40 + 11 + 20 = 71 and would end at 11 after the 60 px scroll, past
        // the padding at 10, so the scroll goes ahead. With the margin alone it would end at -9
        // and still be refused.
        assertTrue(layout.requestChildRectangleOnScreen(recyclerView, child, rect, true, true));
        assertEquals(60, recyclerView.getScrollX());
    }

    @Test
    public void childrenByPositionSkipHiddenOnes() {
        // With no host attached, a position lookup gives null and the count is 0.
        assertNull(layout.getChildAtPosition(0));
        assertEquals(0, layout.getVisibleChildCount());
        RecyclerView recyclerView = attach();
        View[] children = new View[4];
        for (int i = 0; i < children.length; ++i) {
            children[i] = child(recyclerView, 0, 0, 50, 50);
        }
        // Raw indexes 0 and 2 are marked hidden in both the bit bucket and the hidden list, which
        // the test keeps in step by hand.
        recyclerView.childHelper.bucket.set(0);
        recyclerView.childHelper.bucket.set(2);
        recyclerView.childHelper.hiddenViews.add(children[0]);
        recyclerView.childHelper.hiddenViews.add(children[2]);

        // Four children minus two hidden leave two visible; positions 0 and 1 map to raw indexes 1
        // and 3, and positions past the end or below zero give null.
        assertEquals(2, layout.getVisibleChildCount());
        assertSame(children[1], layout.getChildAtPosition(0));
        assertSame(children[3], layout.getChildAtPosition(1));
        assertNull(layout.getChildAtPosition(2));
        assertNull(layout.getChildAtPosition(-1));
    }

    @Test
    public void accessibilityEventIsScrollableWhenTheHostCanScroll() {
        RecyclerView recyclerView = attach();
        View child = child(recyclerView, 0, 0, 50, 50);
        AccessibilityEvent event = AccessibilityEvent.obtain();
        // Bottom 50 gives a vertical range of max(100, 50 + 10) = 100, equal to the view's height,
        // so there is nothing to scroll and the flag stays false.
        layout.onInitializeAccessibilityEvent(event);
        assertFalse(event.isScrollable());

        // Bottom 300 gives a range of 310 against a 100 px view, so the host can scroll down and
        // the event becomes scrollable.
        child.layout(0, 0, 50, 300);
        layout.onInitializeAccessibilityEvent(event);
        assertTrue(event.isScrollable());

        child.layout(0, 0, 300, 50);
        // The event is reused, so the flag is cleared first; otherwise the horizontal case (range
        // 300 + 10 = 310) could pass on the earlier true.
        event.setScrollable(false);
        layout.onInitializeAccessibilityEvent(event);
        assertTrue(event.isScrollable());
    }
}
