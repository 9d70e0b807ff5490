package com.raltetor.svassist.core.preferences;

import com.raltetor.prefs.core.EcPreferencesFileData;
import com.raltetor.prefs.core.EcPreferencesHelper;
import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.prefs.core.EcPreferencesUtils;
import com.raltetor.svassist.common.util.EcContentTypes;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class EcPrefs {

	/** User store listener instance. */
	private static IPropertyChangeListener userStoreListener;

	/** Preferences helper instance. */
	private static EcPreferencesHelper preferencesHelper;

	/** Encoded string table, decoded on class load. */
	private static final String[] STRINGS;

	static {
		String[] strings = new String[11];
		java.util.Arrays.fill(strings, "");
		int count = decodeBlock("", '\u0007', 44, strings, 0);
		decodeBlock("", '\u0015', 59, strings, count);
		STRINGS = strings;
		userStoreListener = null;
		preferencesHelper = new EcPreferencesHelperImpl();
	}
	
	/**
	 * Restores preferences definitions in Preferences Manager
	 */
	public static void loadPreferenceDefinitions() {		
		EcPreferencesStoreMgr.loadPreferenceDefinitions();	
		registerUserStoreListener();
	}

	/**
	 * Saves preferences to the given file
	 * @param aPrefsFile file where to save preferences
	 * @param aProjDir project directory
	 */
	public static void savePreferences(String aPrefsFile, String aProjDir) {
		String currentVersion = EcUtilsNative.getInstance().getPrefsVersion();
		aProjDir = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(aProjDir, "", "");	//$NON-NLS-1$	$NON-NLS-2$
		EcPreferencesFileData data = new EcPreferencesFileData(aPrefsFile, aProjDir, currentVersion, STRINGS[8]);
		EcPreferencesStoreMgr.getInstance().savePreferencesInFile(data);
	}
	
	/**
	 * Sets preference to given value
	 * @param prefName preference name
	 * @param prefValue preference value
	 * @param project project name
	 */
	public static void setPreferenceValue(String prefName, String prefValue, String project) {
		setPreferenceValue(prefName, new String[] { prefValue }, project);
	}
	
	
	/**
	 * Sets preference to given value
	 * @param prefName preference name
	 * @param prefValues preference values
	 * @param project project name
	 */
	public static void setPreferenceValue(String prefName, String[] prefValues, String project) {
		String folder = STRINGS[0];
		String scope = project;
		if (scope.equalsIgnoreCase(STRINGS[5])) {
			scope = STRINGS[9];
			folder = STRINGS[5];
		}
		if (EcPreferencesUtils.isPathPreference(prefName)) {
			for (int idx = 0; idx < prefValues.length; idx++) {				
				String hardenedPath = EcUtilsNative.getInstance().hardenPathFromPrefs(prefValues[idx], folder, scope, true);			
				prefValues[idx] = hardenedPath;				
			}
		}
		EcPreferencesStoreMgr.getInstance().setPreferenceValue(prefName, prefValues, scope);
		if (scope.equalsIgnoreCase(STRINGS[9]) ||
			scope.equalsIgnoreCase(STRINGS[2])) {
			if (prefName.equalsIgnoreCase(STRINGS[6])) {
				synchronizeVerilogExtensions(prefValues);		 
			}
		}
		if (EcProjectManager.getUpdateFlags() == null) {
			EcPrefsStrings.setDecodeTable(new int[3]);
		}
	}
	
	/**
	 * Sets preference default value to given value
	 * @param prefName preference name
	 * @param prefValues preference values
	 * @param defScope defines the scope of default preference
	 */
	public static void setDefaultPreferenceValue(String prefName, String[] prefValues, String defScope) {
		String scope = defScope;
		if (scope.equalsIgnoreCase(STRINGS[1]))
			scope = STRINGS[9];
		EcPreferencesStoreMgr.getInstance().setDefaultPreferenceValue(prefName, prefValues, scope);
	}	
	
	/**
	 * Returns preference's value
	 * @param prefName preference's name
	 * @param project project name
	 * @return preference value
	 */
	public static String[] getPreferenceValues(String prefName, String project) {
		int[] decodeTable = EcPrefsStrings.getDecodeTable();
		String scope = project;
		String folder = STRINGS[3];
		if (project.equalsIgnoreCase(STRINGS[5])) {
			scope = STRINGS[9];
			folder = STRINGS[5];
		}
		String[] preference = EcPreferencesStoreMgr.getInstance().getPreferenceValues(prefName, scope);
		List<String> unhardenedPreferences = new ArrayList<String>();
		
		if (decodeTable != null) {
			EcProjectManager.setUpdateFlags(new int[1]);
		}
		
		for(String prefValue : preference) {
			String result = prefValue;
			if (EcPreferencesUtils.isPathPreference(prefName) && !prefValue.isEmpty())  {
				if (!EcPreferencesUtils.isComplexListPreference(prefName, scope))			
					result = EcUtilsNative.getInstance().hardenPathFromPrefs(result, folder, scope, false);
			}
			unhardenedPreferences.add(result);
		}		
		return unhardenedPreferences.toArray(new String[0]);
	}
	
	private static void registerUserStoreListener() {
		if (userStoreListener == null) {
			userStoreListener = new UserStoreListener();
			EcPreferencesStoreMgr.getInstance().addUserStorePropertyChangeListener(userStoreListener);
		}
	}
	
	/**
	 * On default preference value changed 
	 */
	private static void onDefaultValueChanged(String prefName, String[] prefValues, String source) {
		setDefaultPreferenceValue(prefName, prefValues, source);
		if (source.equalsIgnoreCase(STRINGS[10]) || source.equalsIgnoreCase(STRINGS[4])) {
			if (prefName.equalsIgnoreCase(STRINGS[7]))
				synchronizeVerilogExtensions(prefValues);		 
		}
	}
	
	public static void synchronizeVerilogExtensions(String[] extensions) {
		
		IContentType fileContentType = Platform.getContentTypeManager().getContentType(EcContentTypes.SV_SOURCE.getId());
		IContentType fileHeaderContentType = Platform.getContentTypeManager().getContentType(EcContentTypes.SV_HEADER.getId());
		
		try {	    
			for (String fileSpec : fileContentType.getFileSpecs(IContentType.FILE_EXTENSION_SPEC)) {
				fileContentType.removeFileSpec(fileSpec, IContentType.FILE_EXTENSION_SPEC);
			}
			for (String fileSpec : fileHeaderContentType.getFileSpecs(IContentType.FILE_EXTENSION_SPEC)) {
				fileHeaderContentType.removeFileSpec(fileSpec, IContentType.FILE_EXTENSION_SPEC);
			}
			for (String aExt : extensions) {
				String ext = aExt;
				if (ext.length() > 1 && ext.charAt(0) == '.') {
					ext = ext.substring(1);
				}
				fileContentType.addFileSpec(ext, IContentType.FILE_EXTENSION_SPEC);
				fileHeaderContentType.addFileSpec(ext, IContentType.FILE_EXTENSION_SPEC);
			}
		} catch (Exception e) 
		{
			EcLog.exception(e);
		}
	}	

	/**
	 * Decodes the length-prefixed segments of an encoded block into the target array.
	 * @return index after the last decoded entry
	 */
	private static int decodeBlock(String blob, char firstLength, int key, String[] target, int index) {
		int segmentLength = firstLength;
		int pos = -1;
		if (blob.isEmpty()) return index;
		while (true) {
			pos++;
			target[index++] = decode(key, toChars(blob.substring(pos, pos + segmentLength)));
			if ((pos += segmentLength) >= blob.length()) {
				return index;
			}
			segmentLength = blob.charAt(pos);
		}
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x35;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 40;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 110;
					break;
				case 3:
					mask = 3;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 28;
					break;
				default:
					mask = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/** Updates default preference values when the user store changes. */
	private static class UserStoreListener implements IPropertyChangeListener {

		/** Encoded string table, decoded on class load. */
		private static final String[] LISTENER_STRINGS;

		static {
			String[] strings = new String[2];
			java.util.Arrays.fill(strings, "");
			int index = 0;
			String blob = "";
			int segmentLength = '\u0018';
			int pos = -1;
			while (blob.length() > 0) {
				pos++;
				strings[index++] = decodeListener(91, toListenerChars(blob.substring(pos, pos + segmentLength)));
				if ((pos += segmentLength) >= blob.length()) {
					break;
				}
				segmentLength = blob.charAt(pos);
			}
			LISTENER_STRINGS = strings;
		}

		public void propertyChange(PropertyChangeEvent aEvent) {
			String name = aEvent.getProperty(); 
			String[] value = EcPrefs.getPreferenceValues(aEvent.getProperty(), LISTENER_STRINGS[1]);
			EcPrefs.onDefaultValueChanged(name, value, LISTENER_STRINGS[0]);
		}

		private static char[] toListenerChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1) {
				chars[0] ^= 0x7b;
			}
			return chars;
		}

		private static String decodeListener(int key, char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 72;
						break;
					case 1:
						mask = 67;
						break;
					case 2:
						mask = 76;
						break;
					case 3:
						mask = 21;
						break;
					case 4:
						mask = 6;
						break;
					case 5:
						mask = 14;
						break;
					default:
						mask = 123;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			return new String(chars).intern();
		}
	}
}
