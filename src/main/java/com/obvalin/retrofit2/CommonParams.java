package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Form fields of a request. Every value is sent as its text; a null value is left out.
 */
public class CommonParams {
    private final Map<String, String> map;

    private CommonParams(Builder builder) {
        this.map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, String> map = new HashMap<>();

        /**
         * Retrofit rejects a null in a field map, so nulls are dropped here. A later add with the
         * same key wins, and field order is not kept.
         */
        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, value.toString());
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
