/*
 * File entry holding a name, path and size, whose equality and hash depend only on the name,
 * compared without regard to case. Path and size are ignored, so two entries whose names match in
 * any case count as equal in sets and maps.
 */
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
            // An argument that is not a FileItem throws ClassCastException, which is printed
            // before falling back to identity comparison.
            FileItem tmp = (FileItem) o;
            return this.name.equalsIgnoreCase(tmp.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return hashIgnoringCase(name);
    }

    /** A hash that agrees with equalsIgnoreCase, as equals compares the names; Group uses it too. */
    static int hashIgnoringCase(String name) {
        if (name == null) return 0;
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            // Converting each char to upper case and then to lower case mirrors how
            // equalsIgnoreCase matches characters. For example, "Ab" and "aB" both hash to 31 * 97
            // + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }

}
