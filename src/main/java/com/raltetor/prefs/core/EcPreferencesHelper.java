package com.raltetor.prefs.core;

/**
 * What the preferences store asks of the product: Tcl forms of values (for the preferences files)
 * and the vendors' cache paths. The product sets the instance.
 */
public abstract class EcPreferencesHelper {

	private static EcPreferencesHelper instance = null;

	public static void setInstance(EcPreferencesHelper helper) {
		instance = helper;
	}

	public static EcPreferencesHelper getInstance() {
		return instance;
	}

	public abstract String convertListToTclFormat(String[] list);

	public abstract String convertPathToTclFormat(String filePath, String fileExtensions, String socPlatform);

	public abstract String convertValueToTclFormat(String value);

	public abstract String getXilinxCachePath();

	public abstract String getLiberoCachePath();
}
