/*
 * Wraps the parsed config.json and reads strings two levels deep, section then key; getValue
 * returns null when either the section object or the key is missing.
 */
package com.renvolia.framework.model;

import org.json.JSONObject;

/**
 * The sections of assets/config.json, e.g. getValue("en", "website").
 */
public class Config {

    private final JSONObject json;

    public Config(JSONObject json) {
        this.json = json;
    }

    public String getValue(String section, String key) {
        return hasValue(section, key) ? json.optJSONObject(section).optString(key) : null;
    }

    public boolean hasValue(String section, String key) {
        return json.optJSONObject(section) != null && json.optJSONObject(section).has(key);
    }
}
