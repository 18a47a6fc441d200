package com.renvolia.framework.model;

import org.json.JSONObject;

/**
 * One station of assets/config.json: "name", "lang", "streamUrl", "streamHqUrl",
 * "playoutFeedLangUrl", "website".
 */
public class Station {

    private final JSONObject values;

    public Station(JSONObject values) {
        this.values = values;
    }

    public String getValue(String key) {
        return hasValue(key) ? values.optString(key) : null;
    }

    public boolean hasValue(String key) {
        return values.has(key);
    }
}
