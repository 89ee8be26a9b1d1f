/*
 * Same fields and behaviour as SelectableOption under its own type.
 */
package cn.valrara.tangbang.model;

/**
 * 发病症状选项：id, 名称, 是否已选
 */
public class SymptomsOfOnset extends SelectableOption {

    public SymptomsOfOnset(String id, String name, boolean selected) {
        super(id, name, selected);
    }
}
