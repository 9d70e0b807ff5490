package com.raltetor.svassist.base;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcModelNative;
import com.raltetor.svassist.core.lightweightmodel.LWEObject;
import com.raltetor.svassist.core.model.EcElementType;
import com.raltetor.svassist.core.model.IEcElement;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ISourceReference;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.Parent;
import org.eclipse.cdt.internal.core.model.SourceManipulation;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Implements IEcElement. Extends CDT's SourceManipulation and serves as a
 * property source.
 */
public class BaseElement extends SourceManipulation implements IEcElement,
        IPropertySource {

	private final EcElementType type;

	private final Map<String, Object> properties = new HashMap<>();
	private List<ICElement> children = new ArrayList<>();
	private String iconName;
	private long refTreeNode;
	private LWEObject xtextRefTreeNode;
	private String filePath;
	private String vhdlToolTipName;
	private String vhdlToolTipKind;
	private String vhdlToolTipDetails;
	private final Map<Long, String> bdVisNames = new HashMap<>();
	private boolean highlighted = false;
	private boolean focused = false;
	private String startLine = constants[3];
	private String endLine = constants[3];

	private static List<IPropertyDescriptor> propertyDescriptors;
	public static int iconFetchCount = 0;

	private static final String[] constants = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};

	static {
		initPropertyDescriptors();
	}

	/**
	 * Constructor that uses the parent ICElement configuration.
	 * 
	 * @param parent
	 * @param name - Element name
	 * @param type - Type code
	 * @param nodeRef - Core scanner handler
	 */
	public BaseElement(ICElement parent, String name, int type, long nodeRef) {
		this(parent, name, type);
		refTreeNode = nodeRef;
	}

	/**
	 * Constructor for an element of the lightweight model.
	 * 
	 * @param parent
	 * @param name - Element name
	 * @param type - Type code
	 * @param object - Lightweight model object of the element
	 */
	public BaseElement(ICElement parent, String name, int type, LWEObject object) {
		this(parent, name, type);
		xtextRefTreeNode = object;
		if (object != null) {
			object.getEcElementReference().add(this);
		}
	}

	public static void initPropertyDescriptors() {

		String[] allCoreProperties = EcModelNative.getInstance().getAllCoreProperties();
		List<IPropertyDescriptor> curPropertyDescriptors = new ArrayList<>();
		propertyDescriptors = new ArrayList<>();

		for (String name : allCoreProperties) {
			
			// add new IPropertyDescriptor to list
			curPropertyDescriptors.add(new PropertyDescriptor(name, name));
		}
		propertyDescriptors.addAll(curPropertyDescriptors);
	}

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            - parent ICElement configuration.
	 * @param name
	 *            - Element name
	 * @param type
	 *            - Type code
	 * 
	 */
	public BaseElement(ICElement parent, String name, int type) {
		super(parent, name, type);
		this.type = EcElementType.getType(type);
		try {
			if (parent != null) {
				((Parent) parent).addChild(this);
			}
		} catch (CModelException e) {
			EcLog.exception(e);
		}
	}

	/**
	 * Clear properties map
	 */
	@Override
	public void clearProperties() {
		properties.clear();
	}

	/**
	 * Get property from map.
	 * 
	 * @param key
	 *            - property to get
	 * @return Object
	 */
	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Get element type.
	 * 
	 * @return EcElementType
	 */
	@Override
	public EcElementType getType() {
		return type;
	}

	/**
	 * Add property to list.
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Remove child ICElement
	 */
	public void removeChild(ICElement child) throws CModelException {
		children.remove(child);
	}

	/**
	 * Get child elements of specific type.
	 * 
	 * @param <T>
	 * @param result
	 * @param type
	 */
	@SuppressWarnings("unchecked")
	<T extends ICElement> void addChildrenOfType(List<T> result,
	        EcElementType type) {
		try {
			ICElement[] elements = getChildren();
			for (ICElement e : elements) {
				if (e.getElementType() == type.getCDTType()) {
					result.add((T) e);
				}
			}
		} catch (CModelException e) {
			EcLog.exception(constants[0] + type.toString() + "",
			        e);
		}
	}

	/**
	 * Add ICElement as child.
	 * 
	 * @param child
	 * @throws CModelException
	 */
	public void addChild(ICElement child) throws CModelException {
		children.add(child);
	}

	/**
	 * Get children of this BaseElement.
	 * 
	 * @return ICElement[]
	 * @throws CModelException
	 */
	@Override
	public ICElement[] getChildren() throws CModelException {
		return children.toArray(new ICElement[0]);
	}

	/**
	 * Get icon name.
	 */
	@Override
	public String getIconFileName() {
		iconName = EcModelNative.getInstance().getNodeIcon(this.refTreeNode);
		if (iconName == null || iconName.isEmpty()) {
			iconName = null;
			return null;
		}

		if (EcProjectManager.pendingCount != 0) {
			iconFetchCount++;
		}
		return iconName + constants[1];
	}

	/**
	 * Initialize element.
	 * 
	 * @param startLine
	 * @param endLine
	 */
	@Override
	public synchronized void init(String startLine, String endLine) {

		try {
			if (!startLine.isEmpty() && !endLine.isEmpty()) {
				this.startLine = startLine;
				this.endLine = endLine;
				this.setLines(Integer.parseInt(startLine), Integer.parseInt(endLine));
			}
		} catch (Exception e) {
			EcLog.exception(e);
		}

		setChanged();
	}

	/*
	 * Library and library location elements use the project path.
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.cdt.internal.core.model.SourceManipulation#getPath()
	 */
	@Override
	public IPath getPath() {

		if (type == EcElementType.LIBRARY
		        || type == EcElementType.LIBRARY_LOCATION) {
			return this.getCProject().getPath();
		}
		return super.getPath();
	}

	/*
	 * Use reference node address as hash code - in case 0 use the type and name,
	 * which equals compares
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		if (getRefTreeNode() == 0) {
			return Objects.hash(type, getElementName());
		}
		return (int) getRefTreeNode();
	}

	/*
	 * Check class, type, index, name and parent equality
	 */
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// we compare BaseElement to BaseElement
		if (null == obj) {
			return false;
		}

		if (this.getClass() != obj.getClass()) {
			return false;
		}

		BaseElement other = (BaseElement) obj;

		// compare type
		if (this.type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!this.type.equals(other.type)) {
			return false;
		}

		// If it's a source reference, then we can do a quick check
		if ((obj instanceof ISourceReference) && (this.getIndex() != other.getIndex())) {
				return false;
		}

		// Compare the Element's name.
		String s1 = this.getElementName();
		String s2 = other.getElementName();

		if ((s1 == null) || (s2 == null)
		        || ((s1 != null) && (s2 != null) && (s1.length() == 0))
		        || !s1.equals(s2)) {
			return false;
		}

		// Compare the parents
		ICElement p = getParent();
		ICElement otherP = other.getParent();

		if (p == otherP) {
			return true;
		}

		// one of the parents is null - they can't be equals
		if ((p == null) || (otherP == null)) {
			return false;
		}

		// ok if both parents are translation units - compare them by their name
		if ((p instanceof ITranslationUnit)
		        && (otherP instanceof ITranslationUnit)) {
			s1 = p.getElementName();
			s2 = otherP.getElementName();
			if ((s1 == null) || (s2 == null)
			        || ((s1 != null) && (s2 != null) && (s1.length() == 0))
			        || !s1.equals(s2)) {
				return false;
			}

			IPath locp = ((ITranslationUnit) p).getLocation();
			IPath locother = ((ITranslationUnit) otherP).getLocation();

			if ((locp == null) || (locother == null)) {
				return false;
			}

			return locp.equals(locother);
		}

		// Otherwise check the parents
		return p.equals(otherP);
	}

	/**
	 * Get reference node.
	 * 
	 * @return long
	 */
	@Override
	public long getRefTreeNode() {
		return refTreeNode;
	}

	/**
	 * Get lightweight model object.
	 * 
	 * @return LWEObject
	 */
	@Override
	public LWEObject getXTextRefTreeNode() {
		return xtextRefTreeNode;
	}

	/**
	 * True if element comes from the lightweight model, not from the core.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isVHDLElementType() {
		return (refTreeNode == 0) && (xtextRefTreeNode != null);
	}

	/**
	 * Get browser tree node reference.
	 * 
	 * @return long
	 */
	@Override
	public long getBrTreeNodeRef() {
		if (xtextRefTreeNode != null) {
			return xtextRefTreeNode.getBrTreeNodeRef();
		}
		return refTreeNode;
	}

	/**
	 * Get file path, the lightweight model object's one if none was set.
	 * 
	 * @return String
	 */
	public String getFilePath() {
		if (filePath == null && xtextRefTreeNode != null) {
			return xtextRefTreeNode.getFilePath();
		}
		return filePath;
	}

	/**
	 * Set file path.
	 * 
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Set tooltip parts.
	 * 
	 * @param name
	 * @param kind
	 * @param details
	 */
	@Override
	public void setVHDLToolTip(String name, String kind, String details) {
		vhdlToolTipName = name;
		vhdlToolTipKind = kind;
		vhdlToolTipDetails = details;
	}

	/**
	 * Get tooltip: kind, name and details.
	 * 
	 * @return String
	 */
	@Override
	public String getVHDLToolTip() {
		String toolTip = getVisVHDLToolTip();
		if (vhdlToolTipDetails != null && !vhdlToolTipDetails.isEmpty()) {
			toolTip += '\n' + vhdlToolTipDetails;
		}
		return toolTip;
	}

	/**
	 * Get visualisation tooltip: kind and name.
	 * 
	 * @return String
	 */
	@Override
	public String getVisVHDLToolTip() {
		if (vhdlToolTipName == null) {
			return "";
		}
		if (vhdlToolTipKind == null || vhdlToolTipKind.isEmpty()) {
			return vhdlToolTipName;
		}
		return vhdlToolTipKind + " " + vhdlToolTipName;
	}

	/**
	 * Get block diagram name under a module, the element name if none was set.
	 * 
	 * @param node - module reference
	 * @return String
	 */
	@Override
	public String getBdVisName(long node) {
		String name = bdVisNames.get(node);
		return (name == null) ? getElementName() : name;
	}

	/**
	 * Set block diagram name under a module.
	 * 
	 * @param node - module reference
	 * @param name
	 */
	@Override
	public void setBdVisName(long node, String name) {
		bdVisNames.put(node, name);
	}

	/**
	 * Set highlighted.
	 * 
	 * @param isHighlighted
	 */
	@Override
	public void setHeighlighted(boolean isHighlighted) {
		highlighted = isHighlighted;
	}

	/**
	 * Return highlighted.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isHeighlighted() {
		return highlighted;
	}

	/**
	 * Get node property.
	 * 
	 * @param property
	 * @return Object
	 */
	@Override
	public synchronized Object getNodeProperty(String property) {
		if (refTreeNode == 0) {
			return null;
		}
		return EcModelNative.getInstance().getNodeProperty(refTreeNode, property);
	}

	/**
	 * Return true if selected.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isFocuced() {
		return focused;
	}

	/**
	 * Set element status.
	 * 
	 * @param isFocused
	 */
	@Override
	public void setFocuced(boolean isFocused) {
		focused = isFocused;
	}

	/**
	 * Get element name.
	 * 
	 * @return String
	 */
	@Override
	public String getName() {
		return getElementName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raltetor.svassist.core.model.IEcElement#getEndLineNumber()
	 */
	@Override
	public String getEndLineNumber() {
		return endLine;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raltetor.svassist.core.model.IEcElement#getStartLineNumber()
	 */
	@Override
	public String getStartLineNumber() {
		return startLine;
	}

	/**
	 * Rename element.
	 * 
	 * @param newElementName
	 */
	@Override
	public void rename(String newElementName) {

		if (!EcEclipseUtils.isValidNonWhiteString(newElementName)) {
			return;
		}
		if (newElementName.contains(constants[2])) {
			return;
		}

		this.setElementName(newElementName);
		setChanged();
	}

	/**
	 * Get editable value.
	 * 
	 * @return Object
	 */
	public Object getEditableValue() {
		return this;
	}

	/**
	 * Get property descriptors.
	 * 
	 * @return IPropertyDescriptor[]
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] descriptors =
		        new IPropertyDescriptor[propertyDescriptors.size()];
		return propertyDescriptors.toArray(descriptors);
	}

	/**
	 * Get property value.
	 * 
	 * @param id
	 * @return Object
	 */
	@Override
	public Object getPropertyValue(Object id) {
		return getNodeProperty((String) id);
	}

	/**
	 * Is property set.
	 * 
	 * @param id
	 * @return boolean
	 */
	public boolean isPropertySet(Object id) {
		return false;
	}

	/**
	 * Reset property value.
	 * 
	 * @param id
	 */
	public void resetPropertyValue(Object id) {
	}

	/**
	 * Set property value.
	 * 
	 * @param id
	 * @param value
	 */
	public void setPropertyValue(Object id, Object value) {
	}

	/**
	 * True if element is hidden.
	 */
	@Override
	public boolean isHidden(String prop_name) {
		if (properties.containsKey(prop_name)) {
			return (Boolean) properties.get(prop_name);
		}
		return false;
	}

	/**
	 * Set the element's hidden state.
	 * 
	 * @param prop_name
	 * @param hidden
	 */
	@Override
	public void setHidden(String prop_name, boolean hidden) {
		this.setProperty(prop_name, hidden);
	}

	private static char[] toXorChars(String s) {
		char[] res = s.toCharArray();
		if (res.length == 1) {
			res[0] ^= '1';
		}

		return res;
	}

	private static String xorDecode(char[] chars) {
		int i = 0;
		for (int len = chars.length; i < len; ++i) {
			switch (i % 5) {
				case 0:
					chars[i] ^= '%';
					break;
				case 1:
					chars[i] ^= 'W';
					break;
				case 2:
					chars[i] ^= ']';
					break;
				case 3:
					chars[i] ^= 'P';
					break;
				default:
					chars[i] ^= '1';
			}
		}

		return new String(chars).intern();
	}

}
