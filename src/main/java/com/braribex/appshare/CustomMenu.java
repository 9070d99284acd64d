/*
 * Plain holder for a menu entry's order, display name and link.
 */
package com.braribex.appshare;

public class CustomMenu {
    public int mOrder = 0;
    public String mName = "";
    public String mLink = "";

    public CustomMenu(int order, String name, String link) {
        mOrder = order;
        mName = name;
        mLink = link;
    }
}
