package com.support.libs.utils;

public class DeviceUtils {

    /**
     * A stable number for a tag; the low 8 bits stay free for a load type added to it.
     */
    public static int hash(String text) {
        return text == null ? 0 : (text.hashCode() & 0xfffff) << 8;
    }
}
