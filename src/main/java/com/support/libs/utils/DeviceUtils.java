package com.support.libs.utils;

public class DeviceUtils {

    /**
     * A stable number for a tag: a numeric tag is its own number (load type 10000 + tag "3004" = loader 13004, as
     * MyTopicFragment expects), any other tag a hash of it.
     */
    public static int hash(String text) {
        return text == null ? 0 : text.matches("\\d{1,6}") ? Integer.parseInt(text) : (text.hashCode() & 0xfffff) << 8;
    }
}
