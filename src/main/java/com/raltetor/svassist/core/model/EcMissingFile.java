package com.raltetor.svassist.core.model;

import com.raltetor.svassist.base.BaseElement;
import com.raltetor.svassist.common.util.EcEclipseUtils;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.runtime.IPath;

/**
 * This class is the main class for objects which correspond to files
 * which have been added to the project tree but do not correspond 
 * to any physical file on filesystem
 */

public class EcMissingFile extends BaseElement {
	private final static String iconFileName = decode(28, toChars(""));

	/**
	 * Constructor which creates EcMissing file objects 
	 * @param parent element
	 * @param fullpath
	 * @param filename
	 * @param timestamp
	 */
	public EcMissingFile(ICElement parent, String fullpath, String filename, long timestamp){
		super(parent, filename, EcElementType.DUMMY.getCDTType(), timestamp);
		setFilePath(fullpath);
	}
	/**
	 * returns the icon image representing file in GUI
	 */
	@Override
	public String getIconFileName() {
		return iconFileName;
	}

	/**
	 * return path object corresponding to fullpath of file
	 */
	@Override
	public IPath getPath() {
		return EcEclipseUtils.getPath(getFilePath());
	}

	// Single-character strings are masked once more before decoding
	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xc;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 79;
					break;
				case 3:
					mask = 1;
					break;
				case 4:
					mask = 96;
					break;
				case 5:
					mask = 95;
					break;
				default:
					mask = 12;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
