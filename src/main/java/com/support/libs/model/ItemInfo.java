/*
 * Plain holder that pairs a text label with an integer index.
 */
package com.support.libs.model;

public class ItemInfo {

    public String label;
    public int index;

}
