package layout;

/**
 * What a layout declares in XML: orientation, span count, reverse layout and stack from end.
 */
public class LayoutProperties {
    public final int kind;
    public int orientation;
    public int spanCount;
    public boolean reverseLayout;
    public boolean stackFromEnd;

    public LayoutProperties(int kind) {
        this.kind = kind;
    }
}
