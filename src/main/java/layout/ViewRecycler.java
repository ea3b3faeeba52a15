package layout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the views taken off a RecyclerView for reuse; scrapViews holds the detached ones.
 */
public class ViewRecycler {
    public final List<View> scrapViews = new ArrayList<>();
}
