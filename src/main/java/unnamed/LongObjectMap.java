package unnamed;

import java.util.Arrays;

/**
 * Values by long key in parallel arrays, keys sorted. A removed value is only marked with
 * CloseHelper.DELETED_MARKER, and garbage records that the map holds such slots.
 */
public final class LongObjectMap {
    public long[] keys;
    public Object[] values;
    public int size;
    public boolean garbage;

    public void put(long key, Object value) {
        int index = SortedArrays.binarySearchLong(this.keys, this.size, key);
        if (index >= 0) {
            this.values[index] = value;
            return;
        }
        index = ~index;
        // A deleted slot at the insertion point is reused without shifting.
        if (index < this.size && this.values[index] == CloseHelper.DELETED_MARKER) {
            this.keys[index] = key;
            this.values[index] = value;
            return;
        }
        if (this.garbage) {
            // Deleted slots are dropped first, which moves the insertion point.
            int kept = 0;
            for (int i = 0; i < this.size; i++) {
                if (this.values[i] != CloseHelper.DELETED_MARKER) {
                    this.keys[kept] = this.keys[i];
                    this.values[kept] = this.values[i];
                    kept++;
                }
            }
            Arrays.fill(this.values, kept, this.size, null);
            this.size = kept;
            this.garbage = false;
            index = ~SortedArrays.binarySearchLong(this.keys, this.size, key);
        }
        if (this.size >= this.keys.length) {
            this.keys = Arrays.copyOf(this.keys, (this.size + 1) * 2);
            this.values = Arrays.copyOf(this.values, (this.size + 1) * 2);
        }
        System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
        System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
        this.keys[index] = key;
        this.values[index] = value;
        this.size++;
    }
}
