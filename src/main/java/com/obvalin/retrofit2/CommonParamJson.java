package com.obvalin.retrofit2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields of a request sent as a JSON body, so that lists keep their shape.
 */
public class CommonParamJson {
    private final Map<String, Object> map;

    private CommonParamJson(Builder builder) {
        this.map = builder.map;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    /**
     * Keeps insertion order. A null value stays in the map, and a later add with the same key
     * replaces the earlier one.
     */
    public static class Builder {
        private final Map<String, Object> map = new LinkedHashMap<>();

        public Builder add(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public CommonParamJson build() {
            return new CommonParamJson(this);
        }
    }
}
