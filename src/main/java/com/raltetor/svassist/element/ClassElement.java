package com.raltetor.svassist.element;

import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.IEcClass;
import com.raltetor.svassist.core.model.IEcFunction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ICElement;

/**
 * An element that represents a class.
 */
public class ClassElement extends ModelElement implements IEcClass {

	private String extendsFrom;

	private static final String classIcon = xorDecode(toXorChars(""));


	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param name
	 * @param extendsFrom - element from which we extend
	 */
	public ClassElement(ICElement parent, String name, String extendsFrom) {
		super(parent, name, EcElementType.CLASS
		        .getCDTType());
		this.extendsFrom = extendsFrom;
	}

	/**
	 * Get icon name.
	 * 
	 * @return String
	 */
	@Override
	public String getIconFileName() {
		return classIcon;
	}

	/**
	 * Get list of class functions.
	 * 
	 * @return List<IEcFunction>
	 */
	@Override
	public List<IEcFunction> getMethods() {
		List<IEcFunction> result = new ArrayList<IEcFunction>();
		this.collectChildrenOfType(result, EcElementType.FUNCTION);
		return result;
	}

	/**
	 * Get extends from string.
	 * 
	 * @return String
	 */
	@Override
	public String getExtendsFrom() {
		return extendsFrom;
	}

	private static char[] toXorChars(String s) {
		char[] res = s.toCharArray();
		if (res.length < 2) {
			res[0] ^= 'f';
		}

		return res;
	}

	private static String xorDecode(char[] chars) {
		int i = 0;
		for (int len = chars.length; i < len; ++i) {
			switch (i % 5) {
				case 0:
					chars[i] ^= 'i';
					break;
				case 1:
					chars[i] ^= '=';
					break;
				case 2:
					chars[i] ^= '!';
					break;
				case 3:
					chars[i] ^= ',';
					break;
				default:
					chars[i] ^= 'f';
			}
		}

		return new String(chars).intern();
	}
}
