package net.cyrenex.research.geo.orientation;

import java.util.HashMap;
import java.util.Map;

/**
 * Some hard-coded rules for capturing
 *
 */
public class HardCodedRules {
	
	public static final Map<String, String> rules = new HashMap<String, String>();

	static {
		rules.put("Ont.", "Ontario");
		rules.put("B.C.", "British Columbia");
	}

	/**
	 * Replace the abbreviations in the rules with their full names
	 * @param text the text to convert
	 * @return the converted text
	 */
	public static String convert(String text) {
		// Each key is replaced literally at every occurrence; HashMap iteration order is
		// unspecified, so overlapping keys would give order-dependent results.
		for (Map.Entry<String, String> entry: rules.entrySet())
			text = text.replace(entry.getKey(), entry.getValue());
		return text;
	}
}
