/*
 * Wheel adapter over the inclusive range min..max, padded to two digits: 1..12 gives 12 items,
 * "01" to "12", and an index out of range gives null.
 */
package cn.valrara.tangbang.widget.wheel;

/**
 * The numbers min..max, two digits at least ("05").
 */
public class NumericWheelAdapter implements WheelAdapter {
    private final int mMin, mMax;

    public NumericWheelAdapter(int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public int getItemsCount() {
        return mMax - mMin + 1;
    }

    @Override
    public String getItem(int index) {
        return index < 0 || index >= getItemsCount() ? null : String.format("%02d", mMin + index);
    }
}
