/*
 * Mutable bean with no constructor arguments; icon holds a resource id, and until the setters run
 * icon is 0 and both strings are null.
 */
package cn.valrara.tangbang.model;

/**
 * 参考范围的一项：图标、标题和参考值
 */
public class RefRange {
    private int icon;
    private String title;
    private String refValue;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRefValue() {
        return refValue;
    }

    public void setRefValue(String refValue) {
        this.refValue = refValue;
    }
}
