package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One option of a conditional field, with the fields it shows when chosen.
 */
public class ChildItem {
    /**
     * Fields this option shows when chosen; null when the answer leaves the key out.
     */
    @SerializedName("items")
    private ArrayList<CustomField> items;

    public ArrayList<CustomField> getItems() {
        return items;
    }
}
