package com.obvalin.appdata;

import android.content.Context;

import com.google.gson.JsonObject;
import com.obvalin.utility.Prefs;

/**
 * What the fleet lets the agent do, from the rules stored under "agent_rules" at sign-in
 * (a JSON object of booleans). A rule that is not there is not granted.
 */
public class AccessControl {

    public static JsonObject getAgentRules(Context context) {
        return Prefs.with(context).getObject("agent_rules", JsonObject.class);
    }

    public static boolean isUpdateProfilePic(Context context) {
        return isAllowed(context, "update_profile_pic");
    }

    public static boolean isUpdateProfileData(Context context) {
        return isAllowed(context, "update_profile_data");
    }

    private static boolean isAllowed(Context context, String rule) {
        JsonObject rules = getAgentRules(context);
        // Refused when no rules are stored or the rule is missing. A present rule must read as a
        // boolean.
        return rules != null && rules.has(rule) && rules.get(rule).getAsBoolean();
    }
}
