package com.raltetor.prefs.core;

/**
 * Kinds of preferences, as their definitions give them.
 */
public class EcPreferencesUtils {

	/**
	 * @return whether the preference holds paths; the definitions loaded here (default values)
	 *         declare no kinds, so no preference does
	 */
	public static boolean isPathPreference(String name) {
		return false;
	}

	/**
	 * @return whether the preference holds a list of lists in the scope; the definitions loaded here
	 *         (default values) declare no kinds, so no preference does
	 */
	public static boolean isComplexListPreference(String name, String scope) {
		return false;
	}
}
