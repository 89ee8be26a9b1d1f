/*
 * Adds nothing to SelectableOption; only the type differs.
 */
package cn.valrara.tangbang.model;

/**
 * 并发症选项：id, 名称, 是否已选
 */
public class Complication extends SelectableOption {

    public Complication(String id, String name, boolean selected) {
        super(id, name, selected);
    }
}
