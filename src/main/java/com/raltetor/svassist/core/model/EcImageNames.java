/*
 * Exposes the plugin's image names as static final String constants, all assigned once in a static
 * initializer. The initializer fills a 37-slot array by calling unpack on two packed tables, each
 * with its own first-entry length and key. It then copies the slots into the constants in a fixed,
 * non-sequential order. unpack splits a table into chunks and passes each one through toChars and
 * decode, which XOR every character with the key combined with a mask chosen by position.
 */
package com.raltetor.svassist.core.model;

/**
 * This class collates all the created images used in the plugin and 
 * serves as single point of contact for retrieval
 * 
 */
public class EcImageNames 
{

	public static final String IMG_SAVEAS_WIZ_BAN;
	public static final String IMG_NEWFILE_WIZ_BAN;
	public static final String IMG_NEWFOLDER_WIZ_BAN;
	public static final String IMG_FOLDER_OPEN;
	public static final String IMG_DESIGN_CHECKER_SINGLE;
	public static final String IMG_VIRTUAL_FOLDER;
	public static final String IMG_FILE_SVH;
	public static final String IMG_FILE_SV;
	public static final String IMG_TXT;
	public static final String IMG_CLASS;
	public static final String IMG_PROJECT;
	public static final String IMG_CUSTOMIZE_BROWSER;
	public static final String IMG_TEMPLATE_PROJECT;
	public static final String IMG_TEMPLATE_FILE;

	public static final String VIVADO_ICON;
	public static final String LIBERO_ICON;
	public static final String IMG_FILE_VH;
	public static final String IMG_BLACKBOX;
	public static final String IMG_DUMMY;
	// Diff icon for different function
	public static final String IMG_FUNC_LOCAL_STATIC;
	public static final String IMG_FUNC_LOCAL_VIRTUAL;
	public static final String IMG_FUNC_LOCAL;
	public static final String IMG_FUNC_PROTECTED_STATIC;
	public static final String IMG_FUNC_PROTECTED_VIRTUAL;
	public static final String IMG_FUNC_PROTECTED;
	public static final String IMG_FUNC_STATIC;
	public static final String IMG_FUNC_VIRTUAL;
	public static final String IMG_FUNC;
	public static final String IMG_NOT_IN_PROJECT;
	public static final String IMG_REF_OVERLAY;
	public static final String IMG_TOP_MODULE;
	
	public static final String IMG_FILE_TEMPLATE;
	public static final String IMG_FILE;
	
	public static final String IMG_IP_CORE_MODULE;
	
	public static final String IMG_DEF_TOP_MODULE;
	
	public static final String IMG_LIB_WIZ_BAN;
	
	public static final String IMG_WARNING;

	// The names are unpacked from two encoded tables, each with its own key
	static
	{
		// The 37 slots match the 37 constants, and each index from 0 to 36 is read exactly once
		// below.
		String[] names = new String[37];
		// Prefilling means no constant can be null even if the tables yield fewer than 37 entries.
		java.util.Arrays.fill(names, "");
		int count = 0;
		// The returned next free index lets the second table continue where the first one stopped.
		count = unpack("", 14, 114, names, count);
		// Its return value is dropped because nothing is unpacked after it.
		unpack("", 21, 107, names, count);

		// The slot order follows the table layout, not the declaration order, so reordering a
		// table means remapping these assignments.
		IMG_SAVEAS_WIZ_BAN			= names[0];
		IMG_NEWFILE_WIZ_BAN			= names[1];
		IMG_NEWFOLDER_WIZ_BAN		= names[32];
		IMG_FOLDER_OPEN				= names[2];
		IMG_DESIGN_CHECKER_SINGLE	= names[3];
		IMG_VIRTUAL_FOLDER			= names[5];
		IMG_FILE_SVH				= names[4];
		IMG_FILE_SV					= names[13];
		IMG_TXT						= names[7];
		IMG_CLASS					= names[6];
		IMG_PROJECT					= names[15];
		IMG_CUSTOMIZE_BROWSER		= names[26];
		IMG_TEMPLATE_PROJECT		= names[8];
		IMG_TEMPLATE_FILE			= names[12];
		VIVADO_ICON					= names[9];
		LIBERO_ICON					= names[21];
		IMG_FILE_VH					= names[18];
		IMG_BLACKBOX				= names[17];
		IMG_DUMMY					= names[16];
		IMG_FUNC_LOCAL_STATIC		= names[23];
		IMG_FUNC_LOCAL_VIRTUAL		= names[22];
		IMG_FUNC_LOCAL				= names[20];
		IMG_FUNC_PROTECTED_STATIC	= names[27];
		IMG_FUNC_PROTECTED_VIRTUAL	= names[14];
		IMG_FUNC_PROTECTED			= names[30];
		IMG_FUNC_STATIC				= names[29];
		IMG_FUNC_VIRTUAL			= names[24];
		IMG_FUNC					= names[11];
		IMG_NOT_IN_PROJECT			= names[19];
		IMG_REF_OVERLAY				= names[10];
		IMG_TOP_MODULE				= names[25];
		IMG_FILE_TEMPLATE			= names[28];
		IMG_FILE					= names[34];
		IMG_IP_CORE_MODULE			= names[31];
		IMG_DEF_TOP_MODULE			= names[33];
		IMG_LIB_WIZ_BAN				= names[36];
		IMG_WARNING					= names[35];
	}

	/**
	 * Splits a packed table into its entries and decodes them into target,
	 * starting at index. The first entry has the given length, every later
	 * entry is preceded by a character holding its length.
	 * @return the next free index in target
	 */
	private static int unpack(String packed, int firstLength, int key, String[] target, int index)
	{
		int length = packed.length();
		int chunkLength = firstLength;
		// Starting at -1 makes the first pos++ land on 0; on later passes the same increment skips
		// the length character in front of each chunk.
		int pos = -1;
		// An empty table adds nothing and returns the index unchanged.
		if (length == 0) return index;
		while (true)
		{
			pos++;
			// Example: with firstLength 14 the first pass decodes characters 0 to 13 and pos
			// becomes 14; the character at 14 gives the next length n, and the next pass decodes
			// characters 15 to 14 + n.
			target[index++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)));
			// A length character that runs past the table makes substring throw, and during static
			// initialization that stops the class from loading.
			if ((pos += chunkLength) >= length)
			{
				return index;
			}
			// The character's numeric value is used directly as the next chunk length.
			chunkLength = packed.charAt(pos);
		}
	}

	// Single-character strings are masked once more before decoding
	private static char[] toChars(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			// Only single-character entries get this extra XOR with 0x70 before decode.
			chars[0] ^= 0x70;
		}
		return chars;
	}

	private static String decode(int key, char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// Case 5 and the default case both use 112, so positions 5 and 6 in each 7-cycle share
			// a mask.
			switch (i % 7)
			{
				case 0:
					mask = 124;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 32;
					break;
				case 4:
					mask = 19;
					break;
				case 5:
					mask = 112;
					break;
				default:
					mask = 112;
					break;
			}
			// With key 114 at position 0 the applied value is 114 ^ 124 = 14.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		// Interning makes equal names share one pooled String instance.
		return new String(chars).intern();
	}
	
}
