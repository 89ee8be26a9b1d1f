/*
 * Menu row: icon id, name, count starting at -1, arrow shown by default.
 */
package cn.valrara.tangbang.model;

public class PersonItem {

    public int icon;
    public String name;
    public int numbers = -1;

    public boolean showArrow = true;
}
