package layout;

/**
 * State of a RecyclerView's layout pass, handed to the LayoutManager's callbacks.
 */
public class RecyclerState {
}
