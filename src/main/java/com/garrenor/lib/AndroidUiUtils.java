/*
 * Declares an empty utility class that has no members.
 */
package com.garrenor.lib;

public class AndroidUiUtils {
}
