package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The signup form the agent filled in: its name and its items (each a label and its value).
 */
public class SignupTemplateData {
    @SerializedName("signup_template_name")
    private String signup_template_name;
    /**
     * Items reuse UniversalPojo, reading only its label and value.
     */
    @SerializedName("signup_template_items")
    private ArrayList<UniversalPojo> signup_template_items;
    @SerializedName("is_team_enabled")
    private boolean isTeamEnabled;
    /**
     * Read from the server answer only; this class never changes it.
     */
    @SerializedName("is_editable")
    private boolean isEditable;

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public ArrayList<UniversalPojo> getSignup_template_items() {
        return signup_template_items;
    }

    public boolean isTeamEnabled() {
        return isTeamEnabled;
    }

    public boolean isEditable() {
        return isEditable;
    }
}
