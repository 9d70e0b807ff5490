package com.raltetor.svassist.base;

/**
 * Flags of the element loading.
 */
public class ElementFlags {

	private static String[] flags = new String[2];

	/**
	 * @return String[], never null
	 */
	public static String[] getFlags() {
		return flags;
	}
}
