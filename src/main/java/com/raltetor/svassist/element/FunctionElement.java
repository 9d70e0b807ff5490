package com.raltetor.svassist.element;

import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.IEcFunction;
import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.cdt.core.model.ICElement;

/**
 * An element that represents a function.
 */
public class FunctionElement extends ModelElement implements IEcFunction {

	private boolean staticFlag = false;
	private boolean virtualFlag = false;
	private AccessLevel accessLevel = IEcFunction.AccessLevel.PUBLIC;
	private boolean constructorFlag = false;

	private static final String[] iconNames = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	/**
	 * Function Constructor.
	 * 
	 * @param parent
	 * @param name
	 * @param staticFlag - static flag
	 * @param virtualFlag - virtual flag
	 * @param constructorFlag - constructor flag
	 * @param level - access level
	 */
	public FunctionElement(ICElement parent, String name, boolean staticFlag,
	        boolean virtualFlag, boolean constructorFlag, AccessLevel level) {
		super(parent, name, EcElementType.FUNCTION
				.getCDTType());
		this.staticFlag = staticFlag;
		this.virtualFlag = virtualFlag;
		this.constructorFlag = constructorFlag;

		if (level != null) {
			this.accessLevel = level;
		}
		if (ModelElement.iconFetchCount != 0) {
			EcProjectManager.pendingCount++;
		}
	}

	/**
	 * Get icon name.
	 * 
	 * @return String
	 */
	@Override
	public String getIconFileName() {
		
		AccessLevel curAccessLevel = getAccessLevel();
		
		if (isStatic()) {
			if (curAccessLevel == AccessLevel.PROTECTED) {
				return iconNames[1];
			} 
			// for other access levels
			return iconNames[4];
		}
		
		if (isVirtual()) {
			if (curAccessLevel == AccessLevel.PROTECTED) {
				return iconNames[0];
			}
			// for other access levels
			return iconNames[2];		
		}

		// for all access levels
		return iconNames[3];
	}

	/**
	 * Get access level.
	 * 
	 * @return AccessLevel
	 */
	@Override
	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	/**
	 * Check if this element is static.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isStatic() {
		return staticFlag;
	}

	/**
	 * Check if this element is virtual.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isVirtual() {
		return virtualFlag;
	}

	/**
	 * Check if this element is constructor.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isConstructor() {
		return constructorFlag;
	}

	private static char[] toXorChars(String s) {
		char[] res = s.toCharArray();
		if (res.length < 2) {
			res[0] ^= 'X';
		}

		return res;
	}

	private static String xorDecode(char[] chars) {
		int i = 0;
		for (int len = chars.length; i < len; ++i) {
			switch (i % 5) {
				case 0:
					chars[i] ^= '}';
					break;
				case 1:
					chars[i] ^= '\'';
					break;
				case 2:
					chars[i] ^= 'P';
					break;
				case 3:
					chars[i] ^= '}';
					break;
				default:
					chars[i] ^= 'X';
			}
		}

		return new String(chars).intern();
	}
}
