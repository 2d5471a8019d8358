/*
 * Checks that a map is non-null and holds an entry.
 */
package com.pririnex.bktoolkit.profiler.utils;

import java.util.Map;

public class MapUtils
{
	/**
	 * Null counts as empty.
	 */
	public static boolean isNotEmpty(Map<?, ?> map)
	{
		return map != null && !map.isEmpty();
	}
}
