/*
 * Holds the signed-in agent's profile, feature flags and subscription plan as Gson reads them from
 * the server. It extends JsonParcelable, so an instance passes between screens by writing its
 * whole JSON and is read back through CREATOR. Name, phone, image and team can be changed locally
 * through setters; the other fields keep what the server sent.
 */
package com.obvalin.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * The signed-in agent, as the server describes it. It travels between screens as its JSON.
 */
public class FleetInfo extends JsonParcelable {
    @SerializedName("fleet_id")
    private long fleet_id;
    @SerializedName("name")
    private String name;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("fleet_image")
    private String fleet_image;
    @SerializedName("fleet_signup")
    private int fleet_Signup;
    @SerializedName("fleet_type")
    private int fleetType;
    /**
     * A nested object read from the same answer; it is null when the key is missing.
     */
    @SerializedName("subscription_plan")
    private SubscriptionPlan subscriptionPlan;
    @SerializedName("is_earnings_enable")
    private boolean isEarningsEnable;
    @SerializedName("is_face_authentication_enabled")
    private boolean isFaceAuthenticationEnabled;
    @SerializedName("is_face_profile_image_available")
    private boolean isFaceProfileImageAvailable;
    @SerializedName("is_team_enabled")
    private boolean isTeamEnabled;
    @SerializedName("team_name")
    private String teamName;
    @SerializedName("is_active_task")
    private boolean isActiveTask;
    @SerializedName("is_sequential_task")
    private boolean isSequentialTask;

    public long getFleet_id() {
        return fleet_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public int getFleet_Signup() {
        return fleet_Signup;
    }

    public int getFleetType() {
        return fleetType;
    }

    public SubscriptionPlan getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public boolean isEarningsEnable() {
        return isEarningsEnable;
    }

    public boolean isFaceAuthenticationEnabled() {
        return isFaceAuthenticationEnabled;
    }

    public boolean isFaceProfileImageAvailable() {
        return isFaceProfileImageAvailable;
    }

    /**
     * Returns the is_team_enabled flag under another name; setIsTeamenabled writes the same field.
     */
    public boolean showTeam() {
        return isTeamEnabled;
    }

    public void setIsTeamenabled(boolean isTeamEnabled) {
        this.isTeamEnabled = isTeamEnabled;
    }

    /**
     * The agent's team, or the "Select" prompt when the agent has none.
     */
    public String getSelectedTeam(Context context) {
        // Null, empty and whitespace-only names all count as no team. A teamName of "  " trims to
        // empty, so the select_text string from Restring is returned, while " Ops " is returned as
        // it stands, untrimmed.
        return teamName == null || teamName.trim().isEmpty() ? Restring.getString(context, R.string.select_text) : teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /**
     * When set, the task list shows only tasks still to be done.
     */
    public boolean isActiveTask() {
        return isActiveTask;
    }

    /**
     * When set, linked tasks are done in the order of their times.
     */
    public boolean isSequentialTask() {
        return isSequentialTask;
    }

    /**
     * Android looks up this static field to rebuild the object from a Parcel; creator makes one
     * that parses the JSON back into a FleetInfo.
     */
    public static final Creator<FleetInfo> CREATOR = creator(FleetInfo.class);
}
