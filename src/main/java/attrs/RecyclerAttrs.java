package attrs;

import com.galrovo.homework.R;

/**
 * Attribute id array of the RecyclerView, declared in res/values/attrs.xml. Index 0 is
 * orientation; 8, 9 and 10 are reverseLayout, spanCount and stackFromEnd.
 */
public abstract class RecyclerAttrs {

    public static final int[] recyclerView = R.styleable.RecyclerView;
}
