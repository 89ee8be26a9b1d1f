package com.support.libs.model;

public class FileItem {

    public String name;
    public String path;
    public long size;

    public FileItem(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        try {
            FileItem tmp = (FileItem) o;
            return this.name.equalsIgnoreCase(tmp.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

}
