/*
 * Named group of file entries whose equality and hash, like FileItem's, use only the name without
 * regard to case; key, item and items do not affect them.
 */
package com.support.libs.model;

import java.util.List;

public class Group {

    public String key;
    public String name;
    public FileItem item;
    public List<FileItem> items;

    @Override
    public boolean equals(Object o) {
        try {
            // An argument that is not a Group falls back to identity comparison after the failed
            // cast is printed.
            Group tmp = (Group) o;
            return this.name.equalsIgnoreCase(tmp.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return FileItem.hashIgnoringCase(name);
    }

}
