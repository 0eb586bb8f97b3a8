package com.talravo.commons.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StringTools {
	/** Appends value to the comma-separated list values, keeping the ten most recent. */
	public static String getRecentTenValues(String values, Integer value) {
		// A null value returns values unchanged, even if it holds more than ten entries.
		if (value == null) {
			return values;
		}
		List<String> list = new ArrayList<String>();
		if (StringUtils.isNotBlank(values)) {
			list.addAll(Arrays.asList(values.split(",")));
		}
		list.add(value.toString());
		// Example: ten values 1..10 plus 11 gives "2,...,11". Null or blank values plus 11 gives
		// "11".
		return String.join(",", list.subList(Math.max(0, list.size() - 10), list.size()));
	}
}
