/*
 * Builds BaseElement tree nodes either from a numeric id string or from a lightweight model
 * object. A failed creation is logged with a message taken from a table filled at class load, and
 * the method returns null.
 */
package com.raltetor.svassist.core.model;

import com.raltetor.svassist.base.BaseElement;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.lightweightmodel.LWEObject;

import org.eclipse.cdt.core.model.ICElement;

public class EcElementFactory {

	private final static String[] errorMessages;

	// Decodes the packed message table at class load.
	static {
		String[] decoded = new String[] { "", "" };
		int index = 0;
		String packed = "";
		int length = "".length();
		char chunkLength = '\u0016';
		int pos = -1;
		// The first chunk length is fixed; each later length is the char that follows the previous
		// chunk, and pos++ steps over that char. The loop stops once the next position reaches the
		// end.
		while (length > 0) {
			pos++;
			String message = decode(102, toChars(packed.substring(pos, pos + chunkLength)));
			decoded[index++] = message;
			if ((pos += chunkLength) >= length) {
				break;
			}
			chunkLength = packed.charAt(pos);
		}
		errorMessages = decoded;
	}

	public static IEcElement createNode(String source, ICElement parent, int type, String id) {
		IEcElement ec = null;
		try {
			// The id must parse as a decimal long; otherwise the error is logged together with the
			// source text and null is returned.
			long l = Long.parseLong(id);
			ec = new BaseElement(parent, source, type, l);
		}
		catch (NumberFormatException e){
			EcLog.error(errorMessages[0] + source);
			return null;
		}
			
		return ec;
	}
	
	public static IEcElement createNode(String source, ICElement parent, int type, LWEObject object) {
		IEcElement ec = null;
		try {
			ec = new BaseElement(parent, source, type, object);
		}
		catch (NumberFormatException e){
			EcLog.error(errorMessages[1] + source);
			return null;
		}
			
		return ec;
	}

	/**
	 * A single-char chunk gets one extra XOR before decoding; longer chunks pass through
	 * unchanged.
	 */
	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x54;
		}
		return chars;
	}

	/**
	 * Each char is XORed with key ^ mask, where the mask cycles through seven constants by
	 * position, so index 8 uses the same mask as index 1; the result is interned.
	 */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 51;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 49;
					break;
				case 3:
					mask = 7;
					break;
				case 4:
					mask = 88;
					break;
				case 5:
					mask = 115;
					break;
				default:
					mask = 84;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
