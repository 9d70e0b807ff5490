/*
 * Supplies child elements for CDT model nodes that show VHDL content. Translation units get their
 * children from the CElementFactory on first request. Projects are rebuilt by removing BaseElement
 * children attached earlier and attaching the VHDL translation units again. Most public methods
 * catch exceptions, log the message through EcLog.debug and return null or false instead of
 * throwing. Some request types are turned away by comparing them with keys that a static
 * initializer builds through decodeChars and decodeString into decodedKeys; a second initializer
 * copies those keys into public static fields.
 */
package com.raltetor.svassist.base;

import com.raltetor.svassist.internal.core.project.VhdlProject;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.cdt.EcCommonLanguage;
import com.raltetor.svassist.core.model.IEcElement;
import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IParent;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.Parent;

/**Class to provide child elements for the parent element
 * 
 * When requesting for the children of a project, the base elements attached earlier are removed,
 * the VHDL translation units are attached to the project again and the children of the project are returned.
 * Loading of the children is achieved through the CElementFactory.
 * 
 */
public class ElementChildProvider {

/**
 * Created by the first getInstance call; the public constructor still lets callers make separate
 * instances.
 */
private static ElementChildProvider instance;
	public ElementChildProvider() {
		
	}
   /** Get the singleton of this class.
    * 
    * @return
    */
  public static ElementChildProvider getInstance() {
    // Creates the shared instance on the first call, so later calls return the same object.
    if(instance ==null) {
      instance = new ElementChildProvider();
    }
    return instance;
  }

	/**
	 * Load children for the translation unit.
	 * @param tu
	 * @return
	 */
	public ICElement[] loadChildren(ITranslationUnit tu) {
    	
    	// Returns existing children when there are any; otherwise the CElementFactory fills tu and
    	// its children are read again. A null tu gives null, and after a logged exception the
    	// result is whatever unitChildren held at that point, which is null if the failure came
    	// before the reload.
    	ICElement [] unitChildren = null;
    	int count =0;
    	try {
           	if (tu == null) {
        		return null;
        	} else {
        		count = tu.getChildren().length;
        		// A non-empty child array skips the factory, so a unit is only loaded while it has
        		// no children.
        		if(count > 0) {
        			return tu.getChildren();
        		} else {
        			// The factory fills tu in place, which is why the children are read again
        			// afterwards instead of being taken from a return value.
        			CElementFactory.getInstance().loadChildren(tu);
        			unitChildren = tu.getChildren();
        		}
        
        	}
    	} catch (Exception e) {
    		EcLog.debug(e.getMessage());
    	}
    	return unitChildren;
    }
    
	/**
	 * Compares the project of the unit's parent element with the given project using equals.
	 */
	private boolean belongsToProject(ITranslationUnit tu, ICProject project) {
    	if( tu.getParent().getCProject().equals(project)) {
    		return true;
    	}
    	return false;
    }
    
    /** Collect the children of the project after attaching its VHDL translation units.
     * @param projectName
     * @return
     */
    protected ICElement[] collectProjectChildren(String projectName) {
	   String[] elementFlags = ElementFlags.getFlags();
	   ICElement[] projectChildren = null;
	   ICProject cp = null; 
	   try {
		 cp = EcProjectManager.getCProject(projectName);
		 if(cp == null) {
		 return null;
	}

		// First, remove the previously attached base elements from the children.
		Parent projectParent = (Parent)cp;
		 // Each BaseElement child is removed so that units attached by an earlier call are not
		 // attached twice below.
		 projectChildren = projectParent.getChildren();
		for (ICElement e: projectChildren) {
			if (e instanceof BaseElement) {
				projectParent.removeChild(e);
			}
		}
		// The project must be a VhdlProject; any other type throws, and the outer catch logs it
		// and returns null. By this point the base elements have already been removed, and a null
		// project also returns null.
		VhdlProject p = (VhdlProject)EcProjectManager.getProject(projectName);
		
		if(p == null) return null;
		
		// Each unit is attached inside its own try, so one failing unit is logged and the
		// remaining units are still attached.
		for(ITranslationUnit tu : EcCommonLanguage.getVHDLTranslationUnits()) {
			   try {
					   // With no element flags, every unit is attached, whatever its project. With
					   // flags present, a unit is attached only if it is non-null and its parent
					   // belongs to cp.
					   if((tu != null || elementFlags == null) && (belongsToProject(tu,cp) || elementFlags == null)) {
						   CElementFactory.getInstance().attachUnit(cp, tu);
					   }
			       	} catch (Exception e) {
			       		EcLog.debug(e.getMessage());
			       	}
		}
		// Children are read again after the attachments, so the returned array includes the newly
		// attached units.
		return cp.getChildren();
	   } catch (Exception e) {
		   EcLog.debug(e.getMessage());
		   return null;
		}
    }
	/**
	 * Checks if a call to getChildren might return a nonzero-value 
	 * 
	 * @param element
	 * @return boolean 
	 */
	public boolean hasElements(Object element) {

		try {
	
			// Loads the children as a side effect. An element that is not an ITranslationUnit
			// throws on the cast, and the catch turns this into false.
			ICElement[] children = loadChildren((ITranslationUnit)element);
			if (children == null)
				return false;
			
			if (children.length > 0 ) {
				return true;
			}
		} catch (Exception e) {
      EcLog.debug(e.getMessage());
		}
		return false;
	}
	
  /**
   * Returns true in three cases: a top design unit whose show-hierarchy status differs from
   * decodedKeys[7]; a default top design unit whose status differs from decodedKeys[2]; or any
   * node whose status equals decodedKeys[1]. A null node or project gives false.
   */
  private boolean shouldShowInHierarchy( VhdlProject p, String node) {
	  if (node == null || p == null)
		  return false;
	  if  (p.isTopDesignUnit(node).equals( decodedKeys[0]) && !p.getShowHierarchyStatus(node).equals(decodedKeys[7])) {
				 return true; 
		}
	  
	  if (p.isDefaultTopDesignUnit(node).equals(decodedKeys[1]) && !p.getShowHierarchyStatus(node).equals(decodedKeys[2]))
		  return true;
	  if (p.getShowHierarchyStatus(node).equals(decodedKeys[1]))
		  return true;
	  return false;
}
	
  public ICElement [] getChildrenForProject(String projectName, String desiredType) {
	  
	  // desiredType is matched against excludedKey and hiddenKeyB without regard to case; either
	  // match returns null before any project lookup.
	  if(desiredType.equalsIgnoreCase(excludedKey)) return null;
	  
	  if(desiredType.equalsIgnoreCase(hiddenKeyB)) return null;
	  
	  ICProject cp = EcProjectManager.getCProject(projectName);
	  if(cp == null) 
		  return null; 

		  // collectProjectChildren looks up the CProject again by name; the check above only
		  // returns null early for an unknown project.
		  return collectProjectChildren(projectName);		  
  }
  
  /**
   * Existing children give true without loading. Otherwise the factory's loadElement decides,
   * called with the fixed arguments false, 0L, null and null. An exception leaves the result
   * false.
   */
  public boolean hasChildrenOrLoad(IEcElement element, String wantedType){
	  boolean hasChild = false;
	 
	  try {  
		  //if any existing children
		  if(element.getChildren().length>0) 
			  	hasChild = true;
		  else 
			hasChild = CElementFactory.getInstance().loadElement(element, wantedType, false, 0L, null, null);
	  } catch (Exception e) {
		  EcLog.debug(e.getMessage());
	  }
	  
	  return hasChild;
  }
  
  public ICElement[] getUnitChildren(ITranslationUnit tu){
	  ICElement []  unitChildren = null;
		try {

			// Reads the current children only and never loads through the factory; a
			// CModelException is logged and gives null.
			unitChildren = tu.getChildren();
		
}	 catch (CModelException e) {
		 EcLog.debug(e.getMessage());
        }
		return unitChildren;
  }
  
  public ICElement[] getParentChildren(Object element, String wantedType){
	  try {
		// Unlike getChildrenForProject, this match is case-sensitive. Only CModelException is
		// caught, so an element that is not an IParent throws ClassCastException to the caller.
		if (wantedType.equals(hiddenKeyA)) return null;
		return  ((IParent)element).getChildren();
		} catch (CModelException e) {
			EcLog.debug(e.getMessage());
		}
	  return null;
  }
  
  // encoded lookup keys
    private static final String[] decodedKeys;
    
    /**
     * Splits encodedString into chunks. The first chunk is chunkLength characters long from index
     * 0; each later chunk is preceded by one character whose code value gives its length. For
     * example, the first pass reads indexes 0 to 2, and the character at index 3 sets the length
     * of the chunk that starts at index 4. Each decoded chunk fills the next slot of keys. When
     * the first string runs out, the loop switches once to a second string with chunk length 16
     * and key 4.
     */
    static
    {
     
      String[] keys = new String[] { "", "", "", "", "", "", "", "" };
      int keyIdx = 0;
      String encodedString = "";
      int length = encodedString.length();
      //every chunk after the first one is prefixed by its length
      int chunkLength = 3;
      int key = 0x38;
      boolean secondString = false;
      int moverIdx = -1;
      
      while (length > 0)
      {
          moverIdx++;
          keys[keyIdx++] = decodeString(key, decodeChars(encodedString.substring(moverIdx, moverIdx + chunkLength)));
          moverIdx += chunkLength;
          if (moverIdx < length)
          {
              chunkLength = encodedString.charAt(moverIdx);
              continue;
          }
          if (secondString)
              break;
          //continue with the second encoded string
          secondString = true;
          encodedString = "";
          length = encodedString.length();
          chunkLength = 16;
          key = 4;
          moverIdx = -1;
      }
      decodedKeys = keys;
    }

    /**
     * A one-character chunk has that character XORed with 0x4f; longer chunks pass through
     * unchanged.
     */
    private static char[] decodeChars(String param0)
    {char[] tuldaBook;
        tuldaBook = param0.toCharArray();
        
        if(tuldaBook.length<2)
          tuldaBook[0] ^= 0x4f;

      
        return tuldaBook;
    }

    /**
     * Each character is XORed with a mask chosen by its index modulo 7 and then XORed with key.
     * With key 0x38, index 0 gets mask 0x35^0x38 = 0x0D, and index 7 uses the same mask again. The
     * result is interned.
     */
    private static String decodeString(int key, char[] x)
    {
        for(int i =0, xLength = x.length; xLength > i; i++)
    {
      char c = x[i];
          char uncertainity = 0;
          
          switch(i%7)
          {
          case 0: uncertainity = (char)  (0x35); break;
             case 1: uncertainity = (char) 0x41; break;
             case 2: uncertainity = (char) 0x36; break;
             case 3: uncertainity = (char) 0x4b; break;
             case 4: uncertainity = (char) 0x39; break;
             case 5: uncertainity = (char) 0x33; break;
             default:
                uncertainity = (char) 0x4f;
          }
          
          uncertainity = (char)(uncertainity^key);

          c = (char)(c^uncertainity);
          x[i] = c;
          
          
    
    }
    	String decodedString = new String(x);
     	
     return decodedString.intern();
    }
  /**
   * Public and not final, so any class can reassign these keys after initialization; comparisons
   * in this class read the current value.
   */
  public static String hiddenKeyA;
  public static String hiddenKeyB;
  public static String excludedKey;
  public static String ignoredKey;
  
  /**
   * Reads decodedKeys, so it must stay below the initializer that fills it, because static
   * initializers run in textual order.
   */
  static
  {
	  
	  hiddenKeyA = decodedKeys[4];
	  hiddenKeyB = decodedKeys[6];
	  excludedKey = decodedKeys[5];
	  ignoredKey = decodedKeys[3];
  }
  
}
