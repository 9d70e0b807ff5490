/*
 * Models a class element: it records the base class name passed at construction and reports its
 * FUNCTION-typed children as its methods. All instances share one icon file name, computed once
 * when the class loads.
 */
package com.raltetor.svassist.base;

import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.IEcClass;
import com.raltetor.svassist.core.model.IEcFunction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ICElement;

public class ClassElement extends BaseElement implements IEcClass {

	private static final String iconFileName = decodeIconFileName();
	private String extendsFrom; 
	
	public ClassElement(ICElement parent, String name, String baseClass) {
		super(parent, name, EcElementType.CLASS.getCDTType());
		extendsFrom = baseClass;
	}
	@Override
	public String getIconFileName() {
		return iconFileName;
	}

	@Override
	/**
	 * Returns a list of member functions of the class.
	 * @return a list of IEcElementS that are methods of the class
	 */
	public List<IEcFunction> getMethods() {
		// Builds a new list on every call, filled by addChildrenOfType with the FUNCTION-typed
		// children, so callers may change it freely.
		List<IEcFunction> list = new ArrayList<IEcFunction>();
		addChildrenOfType(list, EcElementType.FUNCTION);
		return list;
	}

	@Override
	/**
	 * @return the name of the class this class extends from
	 */
	public String getExtendsFrom() {
		return extendsFrom;
	}
	
/**
 * Produces the icon name from a character literal. A one-character input is first XORed with 4.
 * Then each character is XORed with the key combined with one of seven constants chosen by index
 * modulo 7, and the interned result is returned.
 */
private static String decodeIconFileName(){
    	
    	char[] str = "".toCharArray();
    	if(str.length == 1) 
    	{
      	str[0] ^= 4;
      }
      	
    	int key = 29;
    	for(int index = 0 ; index < str.length; index++ ) {
    		char charAt = str[index] ;
    		switch(index % 7) {
    		case 0: charAt ^= key ^ 124 ;break;
    		case 1: charAt ^= key ^ 125 ;break;
    		case 2: charAt ^= key ^ 115 ;break;
    		case 3: charAt ^= key ^ 2 ;break;
    		case 4: charAt ^= key ^ 62 ;break;
    		case 5: charAt ^= key ^ 96 ;break;
    		case 6: charAt ^= key ^ 4 ;break;
    		}
    		str[index] = charAt;
    	}
    	
    	return new String(str).intern();
    }
}
