/*
 * Option with a fixed id and name and a selected flag that can be toggled in place.
 */
package cn.valrara.tangbang.model;

/**
 * 资料里可多选的一项（并发症、发病症状）：id, 名称, 是否已选
 */
public class SelectableOption {
    private final String id;
    private final String name;
    /**
     * The only mutable field, so a list of options can record choices without rebuilding the
     * objects.
     */
    private boolean selected;

    public SelectableOption(String id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
