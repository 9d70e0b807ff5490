/*
 * Reads protocol settings from the shared preference store manager: four boolean flags and the
 * list of protocol tags. The store and key names are held in lookupKeys, which the static
 * initializer fills once. Entry 5 names the store opened for every flag, entries 0, 3, 4 and 6 are
 * the flag keys, and entries 2 and 1 go to getPreferenceValues for the tag list. getProtocolList
 * wraps the values in a new ArrayList on each call, so callers may change the list they get.
 */
package com.raltetor.svassist.core.utils;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProtocolsPrefs {

	public static boolean isProtocolDetectionEnabled() {
		return EcPreferencesStoreMgr.getInstance().getPreferenceStore(lookupKeys[5]).getBoolean(lookupKeys[4]);
	}

	public static boolean isProtocolUnderscoreSeparator() {
		return EcPreferencesStoreMgr.getInstance().getPreferenceStore(lookupKeys[5]).getBoolean(lookupKeys[0]);
	}

	public static boolean isRTLVisProtocolAware() {
		return EcPreferencesStoreMgr.getInstance().getPreferenceStore(lookupKeys[5]).getBoolean(lookupKeys[6]);
	};

	public static boolean isProtocolsFolded() {
		return EcPreferencesStoreMgr.getInstance().getPreferenceStore(lookupKeys[5]).getBoolean(lookupKeys[3]);
	}

	public static List<String> getProtocolList() {
		return new ArrayList<String>(Arrays.asList(EcPreferencesStoreMgr.getInstance().getPreferenceValues(lookupKeys[2],
				lookupKeys[1])));
	}

	private final static String lookupKeys[];

	// Decodes the preference store and key names from two packed parts
	static {

		String[] temp = new String[7];
		Arrays.fill(temp, "");
		int indx = 0;
		String pattern = "";
		int length = pattern.length();
		int size = 27;
		int seed = 19;
		int i = -1;
		boolean secondPart = false;
		// Each entry is size characters long, and the character right after it gives the length of
		// the next entry. When the first part runs out, the second part is read once with its own
		// seed and first size.
		while (length > 0) {
			i++;
			temp[indx++] = decode(seed, toChars(pattern.substring(i, i + size)));
			if ((i += size) < length) {
				size = pattern.charAt(i);
				continue;
			}
			if (secondPart)
				break;
			pattern = "";
			length = pattern.length();
			size = 21;
			seed = 112;
			i = -1;
			secondPart = true;
		}
		lookupKeys = temp;

	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x62;
		}
		return chars;
	}

	private static String decode(int seed, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 26;
				break;
			case 1:
				mask = 15;
				break;
			case 2:
				mask = 24;
				break;
			case 3:
				mask = 66;
				break;
			case 4:
				mask = 49;
				break;
			case 5:
				mask = 93;
				break;
			default:
				mask = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}
}
