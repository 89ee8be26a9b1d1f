/*
 * Plain holder for a menu row; type, icon resource id and name are public and mutable.
 */
package cn.valrara.tangbang.model;

/**
 * 弹出菜单的一行：类型、图标和文字
 */
public class Item {
    public int type;
    public int icon;
    public String name;

    public Item(int type, int icon, String name) {
        this.type = type;
        this.icon = icon;
        this.name = name;
    }
}
