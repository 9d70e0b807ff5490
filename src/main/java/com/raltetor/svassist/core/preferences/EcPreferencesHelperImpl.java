/*
 * Gives the preferences layer Tcl-format conversions and tool cache paths by forwarding every call
 * to the native utilities singleton, with no logic of its own in between.
 */
package com.raltetor.svassist.core.preferences;

import com.raltetor.prefs.core.EcPreferencesHelper;
import com.raltetor.svassist.core.dll.EcUtilsNative;

/**
 * Preferences helper that delegates Tcl conversions and cache paths to the native utilities.
 */
public class EcPreferencesHelperImpl extends EcPreferencesHelper {
    /**
     * Registers this instance as the shared helper.
     */
    public EcPreferencesHelperImpl() {
        // Constructing the object is what registers it as the shared helper, so it must be created
        // before other code asks for that helper.
        EcPreferencesHelper.setInstance(this);
    }

    public String convertListToTclFormat(String[] list) {
        return EcUtilsNative.getInstance().convertListToTclFormat(list);
    }
    
    /**
     * The extensions and platform strings are passed through unchanged, so how they shape the
     * result is decided entirely on the native side.
     */
    public String convertPathToTclFormat(String filePath, String fileExtensions, String socPlatform) {
    	return EcUtilsNative.getInstance().convertPathToTclFormat(filePath, fileExtensions, socPlatform);
    }
    
    public String convertValueToTclFormat(String value) {
    	return EcUtilsNative.getInstance().convertValueToTclFormat(value);
    }

    public String getXilinxCachePath() {
       return EcUtilsNative.getInstance().getXilinxCachePath();
    }

    public String getLiberoCachePath() {
        return EcUtilsNative.getInstance().getLiberoCachePath();
    }
}
