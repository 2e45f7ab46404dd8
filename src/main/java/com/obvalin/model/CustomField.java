/*
 * Holds one task's custom field as Gson reads it from the server: its labels and level, its data,
 * its sync flags, and the child fields its options show. getParamsAccordingToLevel turns the field
 * into request keys, adding child and item labels only below the top level, so the same object
 * serves both top fields and nested ones.
 */
package com.obvalin.model;

import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A task's custom field. A conditional field (dropdown or checkbox) holds child fields under its
 * options, one level deeper each; a child names its top field as parent label.
 */
public class CustomField {
    @SerializedName("label")
    private String label;
    @SerializedName("parent_label")
    private String parentLabel;
    @SerializedName("child_label")
    private String childLabel;
    @SerializedName("conditional_level")
    private int conditionalLevel;
    /**
     * Read only through getData_type, and no setter exists, so it keeps the server's value.
     */
    @SerializedName("data_type")
    private String data_type;
    @SerializedName("show")
    private boolean isShow;
    @SerializedName("data")
    private String data;
    @SerializedName("fleet_data")
    private String fleet_data;
    @SerializedName("updated_value")
    private String updatedValue;
    @SerializedName("updated_timestamp")
    private String updatedTimestamp;
    @SerializedName("needs_sync")
    private boolean needsSync;
    @SerializedName("needs_update")
    private boolean needsUpdate;
    @SerializedName("child_items")
    private List<ChildItem> childItemList;
    @SerializedName("parent_custom_field")
    private CustomField parentCustomField;

    public String getLabel() {
        return label;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    public String getData_type() {
        return data_type;
    }

    public boolean isShow() {
        return isShow;
    }

    public String getData() {
        return data;
    }

    public String getFleet_data() {
        return fleet_data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public List<ChildItem> getChildItemList() {
        return childItemList;
    }

    public CustomField getParentCustomField() {
        return parentCustomField;
    }

    /**
     * Puts the field's labels for its level and the data into the request.
     */
    public JSONObject getParamsAccordingToLevel(JSONObject jsonObject, String data) {
        try {
            // put returns the same object, so the calls chain and the caller's object is filled in
            // place and also returned.
            jsonObject.put("custom_field_label", Utils.assign(parentLabel, label)).put("data", data);
            // Level 0 sends only custom_field_label and data; at level 1 or deeper the request
            // also gets child_label and item_label, with item_label being this field's own label.
            if (conditionalLevel > 0) {
                jsonObject.put("child_label", childLabel).put("item_label", label);
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the object comes back with whatever keys were set
            // before it.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
