// Stand-in for the RecyclerView library's child helper: its callback is a DeviceBridge whose
// delegate is the RecyclerView, the bucket marks hidden children by raw index, and hiddenViews
// holds those children.
package helper;

import android.view.View;

import bits.BitBucket;

import java.util.ArrayList;
import java.util.List;

public class ChildHelper {
    public final Object callback;
    public final BitBucket bucket = new BitBucket();
    public final List<View> hiddenViews = new ArrayList<>();

    public ChildHelper(Object callback) {
        this.callback = callback;
    }
}
