package com.obvalin.model;

import com.google.gson.annotations.SerializedName;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * A finished task's report: its distance and duration as shown, and how the agent's earning and
 * the customer's price were made up. It travels between screens as its JSON.
 */
public class JobEarningsReport extends JsonParcelable {
    /**
     * Distance and duration arrive already formatted as text; nothing here parses them.
     */
    @SerializedName("total_distance")
    private String total_distance;
    @SerializedName("total_duration")
    private String total_duration;
    /**
     * The agent's earning parts; the list below holds the customer's price parts. Either is null
     * when absent.
     */
    @SerializedName("formula_fields")
    private ArrayList<FormulaField> formulaFields;
    @SerializedName("customer_formula_fields")
    private ArrayList<FormulaField> customerFormulaFields;

    /**
     * One part of an earning or a price.
     */
    public static class FormulaField {
        @SerializedName("name")
        private String name;
        /**
         * Kept as text as sent, not as a number.
         */
        @SerializedName("value")
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public String getTotal_distance() {
        return total_distance;
    }

    public String getTotal_duration() {
        return total_duration;
    }

    public ArrayList<FormulaField> getFormulaFields() {
        return formulaFields;
    }

    public ArrayList<FormulaField> getCustomerFormulaFields() {
        return customerFormulaFields;
    }

    public boolean hasFormulaFields() {
        return Utils.hasData(formulaFields);
    }

    public boolean hasCustomerFormulaFields() {
        return Utils.hasData(customerFormulaFields);
    }

    /**
     * Rebuilds the report from its JSON across screens.
     */
    public static final Creator<JobEarningsReport> CREATOR = creator(JobEarningsReport.class);
}
