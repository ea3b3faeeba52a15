// Stand-in for the RecyclerView library's bucket of flags, one bit per raw child index.
package bits;

import java.util.BitSet;

public class BitBucket extends BitSet {

    /**
     * Number of set bits below index.
     */
    public int countOnesBefore(int index) {
        return this.get(0, index).cardinality();
    }
}
