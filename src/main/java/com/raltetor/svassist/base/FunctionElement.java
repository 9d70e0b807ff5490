/*
 * Models a function or method that carries static, virtual and constructor flags plus an access
 * level, and picks one of five icon names from them. The static initializer decodes the names once
 * from packed tables with unmask and decode. Building an element also replaces BrowserEditor's
 * shared state array when the project manager reports no update flags, which changes how
 * BrowserEditor's loops run afterwards.
 */
package com.raltetor.svassist.base;

import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.IEcFunction;
import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.cdt.core.model.ICElement;

public class FunctionElement extends BaseElement implements IEcFunction {
	
	/**
	 * Set to PUBLIC when the constructor receives null, so getAccessLevel never returns null.
	 */
	private AccessLevel accessLevel;
	private boolean staticFlag = false;
	private boolean virtualFlag = false;
	private boolean constructorFlag = false;

	/**
	 * Five names indexed by getIconFileName: 0 static protected, 4 other static, 3 virtual
	 * protected, 1 other virtual, 2 everything else.
	 */
	private static final String iconFileNames[];
	static {
		iconFileNames = new String[] { "", "", "", "", "" }; 
		
		// each packed table is a chain of segments, every further segment prefixed by its length
		String[] packed = { "", "" };
		int[] firstLengths = { 33, 34 };
		int[] keys = { 14, 40 };
		int index = 0;
		for (int part = 0; part < packed.length; part++) {
			String strTmp = packed[part];
			int total = strTmp.length();
			int segment = firstLengths[part];
			int pos = 0;
			while (total > 0) {
				// Each segment is unmasked, decoded with its table's key and stored in the next
				// slot. The first segment's length comes from firstLengths, and later lengths come
				// from the character read at pos. Example: with first length 33, characters 0–32
				// form the first name, character 33 gives the next length, and the next segment
				// starts at 34.
				iconFileNames[index++] = decode(keys[part], unmask(strTmp.substring(pos, pos + segment)));
				pos += segment;
				if (pos >= total) {
					break;
				}
				segment = strTmp.charAt(pos);
				pos++;
			}
		}
	}


	public FunctionElement(ICElement parent, String name, boolean isStatic, boolean isVirtual, boolean isConstructor, AccessLevel accessLevel) {
		super(parent, name, EcElementType.FUNCTION.getCDTType());
		this.staticFlag = isStatic;
		this.virtualFlag = isVirtual;
		this.constructorFlag = isConstructor;
		if (accessLevel != null)
			this.accessLevel = accessLevel;
		else 
			this.accessLevel = AccessLevel.PUBLIC;
		// Side effect on shared state: whenever update flags are null, a new five-slot array
		// replaces BrowserEditor's state array.
		if (null == EcProjectManager.getUpdateFlags())
		{
			String[] sa = new String[5];
			BrowserEditor.setStateArray(sa);
		}
		
	}

	/**
	 * The static test comes first, so a function that is both static and virtual gets a static
	 * icon.
	 */
	@Override
	public String getIconFileName() {
		AccessLevel accLevel = getAccessLevel();
		if (isStatic()) {
			if (accLevel == AccessLevel.PROTECTED) { //static protected
				return iconFileNames[0];
			}
			return iconFileNames[4]; //static public or private
		}

		if (isVirtual()) {
			if (accLevel == AccessLevel.PROTECTED) { //virtual protected
				return iconFileNames[3];
			}
			return iconFileNames[1];
		}
		return iconFileNames[2];
	}

	@Override
	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	@Override
	public boolean isStatic() {
		return staticFlag;
	}

	@Override
	public boolean isVirtual() {
		return virtualFlag;
	}

	@Override
	public boolean isConstructor() {
		return this.constructorFlag;
	}
				
		
  /**
   * Only a one-character string is changed, by XOR with a fixed constant; longer strings are
   * returned unchanged as their char array.
   */
  private static char[] unmask(String s) {
    char[] array;
    array = s.toCharArray();     if(array.length == 1) array[0] ^= 0x7A;
    return array;
  }
  
  /**
   * XORs each character in place with the key and one of seven constants chosen by position modulo
   * 7, so positions 0 and 7 share a constant. Returns the interned string.
   */
  private static String decode(int key, char[] array) {
        for (int i = 0; i < array.length; i++) {
          int v = 0;
          switch (i % 0x7) {
              case 0x0:
                v = 0x19;
              break;
              case 0x1:
                v = 0x3E;
              break;
              case 0x2:
                v = 0x13;
              break;
              case 0x3:
                v = 0x5B;
              break;
              case 0x4:
                v = 0x37;
              break;
              case 0x5:
                v = 0x59;
              break;
              default:
                v = 0x7A;}
          array[i] ^= key ^ v;
        }
        return new String(array).intern();
  }
}
