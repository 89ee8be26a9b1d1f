/*
 * Mutable topic label filled through setters; the fields are public, so callers may also read and
 * write them directly.
 */
package cn.valrara.tangbang.model;

/**
 * 话题标签：label_id, label_name, 是否选中(1/0)
 */
public class ChannelItem {
    public int id;
    public String name;
    public int selected;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
