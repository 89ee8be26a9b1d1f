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
            Group tmp = (Group) o;
            return this.name.equalsIgnoreCase(tmp.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (name == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }

}
