/*
 * Stores one custom-field entry made offline for a task as a Realm row, with the same label and
 * level data as CustomField so it can be sent later. getParamsAccordingToLevel writes the field's
 * labels and data into a CommonParamJson builder by the same rule as CustomField: top-level fields
 * send the label pair and data, and nested ones also send child and item labels.
 */
package com.obvalin.model.offlinedatabase;

import com.obvalin.retrofit2.CommonParamJson;
import com.obvalin.utility.Utils;

import io.realm.RealmObject;

/**
 * A file, signature or value of a task made offline; its type decides how it is sent. The insert
 * id is made here, the server insert id is the server's id of an existing entry.
 */
public class RealmCustomFields extends RealmObject {
    private String jobId;
    private String type;
    private String data;
    private String insertId;
    private String serverInsertId;
    private String caption;
    private String label;
    private String parentLabel;
    private String childLabel;
    /**
     * Zero for a top-level field; any positive value marks a nested one for
     * getParamsAccordingToLevel.
     */
    private int conditionalLevel;
    private String data_type;
    /**
     * A link to another stored row of the same type; it has a setter but no getter here.
     */
    private RealmCustomFields parentCustomField;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    public void setConditionalLevel(int conditionalLevel) {
        this.conditionalLevel = conditionalLevel;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public void setParentCustomField(RealmCustomFields parentCustomField) {
        this.parentCustomField = parentCustomField;
    }

    /**
     * Adds the field's labels for its level and the data to the request.
     */
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder builder, String data) {
        // add is chained, so each call returns the builder; the method hands back the same builder
        // it was given.
        builder.add("custom_field_label", Utils.assign(parentLabel, label)).add("data", data);
        // For example, a row at level 2 adds four keys, while a row at level 0 adds two.
        if (conditionalLevel > 0) {
            builder.add("child_label", childLabel).add("item_label", label);
        }
        return builder;
    }
}
