package com.pririnex.bktoolkit.profiler.utils;

public class StringUtils
{
	/**
	 * Escapes the five characters with a meaning in XML, so the text fits in an attribute quoted
	 * either way.
	 */
	public static String escapeXML(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}
}
