package layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Layout params of a RecyclerView child: margins plus the insets its item decorations add around
 * it.
 */
public class ItemLayoutParams extends ViewGroup.MarginLayoutParams {
    public final Rect decorInsets = new Rect();

    public ItemLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ItemLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public ItemLayoutParams(ViewGroup.MarginLayoutParams layoutParams) {
        super(layoutParams);
    }

    /**
     * Copies the margins and the item fields.
     */
    public ItemLayoutParams(ItemLayoutParams layoutParams) {
        super((ViewGroup.MarginLayoutParams) layoutParams);
        this.decorInsets.set(layoutParams.decorInsets);
    }
}
