package cn.valrara.tangbang.model;

/**
 * 并发症选项：id, 名称, 是否已选
 */
public class Complication {
    private final String id;
    private final String name;
    private boolean selected;

    public Complication(String id, String name, boolean selected) {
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
