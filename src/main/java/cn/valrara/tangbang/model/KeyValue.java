/*
 * Immutable option pair; either part may be null.
 */
package cn.valrara.tangbang.model;

/**
 * 一个选项：first是提交给服务器的值，second是显示的文字
 */
public class KeyValue {
    private final String first;
    private final String second;

    public KeyValue(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    /**
     * Returns the display text, so a widget that renders items with toString, such as
     * ArrayAdapter, shows second and not the submitted value.
     */
    @Override
    public String toString() {
        return second;
    }
}
