/*
 * Wheel adapter over a fixed array: the count is the array length, and each item is its element's
 * String.valueOf text, or null for an index outside the array.
 */
package cn.valrara.tangbang.widget.wheel;

/**
 * The items of an array, shown by their toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private final T[] mItems;

    public ArrayWheelAdapter(T[] items) {
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    public String getItem(int index) {
        return index < 0 || index >= mItems.length ? null : String.valueOf(mItems[index]);
    }
}
