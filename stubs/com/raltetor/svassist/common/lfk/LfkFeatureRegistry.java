/* Stand-in for the product's licence-feature check (not served here): no feature is ever enabled.
 * No key, setting, property or test switch changes that. It is not the licence check. */
package com.raltetor.svassist.common.lfk;

public class LfkFeatureRegistry {

	private static final LfkFeatureRegistry instance = new LfkFeatureRegistry();

	public static LfkFeatureRegistry getInstance() {
		return instance;
	}

	/**
	 * @return always false: the licence check is not served here.
	 */
	public boolean isFeatureEnabled(String feature) {
		return false;
	}
}
