package com.renvolia.swissbase.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATUtils {

	private static final Pattern METADATA_FIELD = Pattern.compile("(\\w+)='(.*?)';");

	/**
	 * Splits ICY metadata into its fields: "StreamTitle='a - b';StreamUrl='';" gives
	 * StreamTitle=a - b and StreamUrl= (empty); null gives an empty map.
	 */
	public static Map<String, String> parseMetadata(String metadata) {
		Map<String, String> fields = new HashMap<>();
		if (metadata != null) {
			Matcher m = METADATA_FIELD.matcher(metadata);
			while (m.find())
				fields.put(m.group(1), m.group(2));
		}
		return fields;
	}
}
