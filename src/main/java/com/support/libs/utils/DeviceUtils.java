package com.support.libs.utils;

public class DeviceUtils {

    /**
     * A number for a tag: a numeric tag is its own value (MyTopicFragment reads load type 10000 + tag "3000" as
     * 13000); another tag gets a stable number whose low 8 bits stay free for a load type added to it.
     */
    public static int hash(String text) {
        if (text != null && text.matches("-?\\d{1,9}")) return Integer.parseInt(text);
        return text == null ? 0 : (text.hashCode() & 0xfffff) << 8;
    }
}
