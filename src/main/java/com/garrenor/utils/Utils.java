/*
 * Null-safe emptiness check: both null and an empty collection count as empty.
 */
package com.garrenor.utils;

import java.util.Collection;

public class Utils {

	/**
	 * 集合为null或没有元素
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
