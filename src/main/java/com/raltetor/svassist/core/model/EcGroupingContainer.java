/*
 * Provides an artificial project-tree node that groups ICElements under a given parent. Children
 * live in one in-memory list that addChild, removeChild, hasChildren and getChildren all share.
 * getChildren hands out a new array each call, so changing that array does not change the list.
 * hashCode depends only on the parent element and the group name; equals checks those two and then
 * defers to the superclass, and the group id is never part of either.
 */
package com.raltetor.svassist.core.model;

import com.raltetor.svassist.base.BaseElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;

/**
 * This class acts as a container in the project tree to group together
 * elements. It is used to create an artificial node in the project tree.
 */
public class EcGroupingContainer extends BaseElement {

    private String groupName;
    private String groupId;
    /**
     * Keeps insertion order and allows duplicates, because addChild appends without checking.
     */
    private List<ICElement> children = new ArrayList<>();
    private final ICElement parentElement;
    /**
     * Computed once when the class loads; toChars runs before decode because it may pre-mask a
     * single-character input.
     */
    private final static String iconFileName = decode(121, toChars(""));

    public EcGroupingContainer(ICElement parent, String groupName, String groupId) {
        // The element type 30 passed here is the same value getElementType returns, so change both
        // together.
        super(null, groupName, 30);
        // The parent is kept locally and returned by getParent instead of being handed to the
        // superclass.
        this.parentElement = parent;
        this.groupName = groupName;
        this.groupId = groupId;
    }

    @Override
    public void addChild(ICElement element) throws CModelException {
        children.add(element);
    }

    @Override
    public ICElement[] getChildren() throws CModelException {
        // Because the array is sized exactly, toArray fills it directly, and callers get a new
        // array each time.
        return children.toArray(new ICElement[children.size()]);
    }

    @Override
    public void removeChild(ICElement element) throws CModelException {
        // List.remove deletes only the first occurrence, so a child added twice is still present
        // after one removal.
        if (children.contains(element))
            children.remove(element);
    }

    @Override
    public String getIconFileName() {
        return iconFileName;
    }

    @Override
    public int getElementType() {
        return 30;
    }

    @Override
    public boolean hasChildren() {
        if (children.size() > 0)
            return true;
        return false;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public ICElement getParent() {
        return this.parentElement;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so null never reaches the field comparisons below.
        if (!(obj instanceof EcGroupingContainer)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // The exact class check makes a subclass instance unequal to a plain container even when
        // parent and name match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EcGroupingContainer other = (EcGroupingContainer) obj;
        if (parentElement == null) {
            if (other.parentElement != null) {
                return false;
            }
        } else if (!parentElement.equals(other.parentElement)) {
            return false;
        }
        if (groupName == null) {
            if (other.groupName != null) {
                return false;
            }
        } else if (!groupName.equals(other.groupName)) {
            return false;
        }
        // groupId is never compared, so containers that differ only in id can still be equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Example: a null parent and a null name give 31 * 1 + 0 = 31.
        int result = (parentElement == null) ? 1 : parentElement.hashCode();
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        return result;
    }

    // Single-character strings are masked once more before decoding
    private static char[] toChars(String encoded) {
        // toCharArray returns a copy, so decode can overwrite it in place without touching the
        // source string.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // Only one-character inputs get this extra XOR; longer inputs pass through unchanged.
            chars[0] ^= 0x2d;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with period 7 over the character index, so positions 0, 7 and 14
            // share one mask.
            switch (i % 7) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 123;
                    break;
                case 5:
                    mask = 16;
                    break;
                default:
                    mask = 45;
                    break;
            }
            // Each character is XORed with key ^ mask; at position 0 with key 121 the applied
            // value is 121 ^ 118 = 15.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interning returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

}
