/*
 * Callback for inserting or removing a contiguous range, given as a start position and an item
 * count.
 */
package unnamed;

public interface RangeChangeListener {
    void onItemRangeInserted(int startPosition, int itemCount);

    void onItemRangeRemoved(int startPosition, int itemCount);
}
