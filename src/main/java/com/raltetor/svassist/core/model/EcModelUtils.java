package com.raltetor.svassist.core.model;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.internal.core.model.CProject;

/**
 * This is utility class to perform generic functions involving models
 */

public class EcModelUtils {

    private static final String elementNames[];

    // The names are unpacked from an encoded table: the first entry has a
    // fixed length, every later entry is preceded by a character holding its length
    static {
        String[] names = new String[] { "", "" };
        int index = 0;
        String packed = "";
        int length = packed.length();
        int chunkLength = 18;
        int pos = -1;
        while (length > 0) {
            pos++;
            names[index++] = decode(5, toChars(packed.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        elementNames = names;
    }

    /**
     * This API identifies whether the argument element or one of its
     * ancestors is the referenced template folder
     * 
     * @param element
     * @return true if passed element lies in the referenced template folder
     */
    public static boolean isReferencedTemplateFolder(ICElement element) {

        if (element == null)
            return false;

        if (element.getElementName().equalsIgnoreCase(elementNames[1]))
            return true;

        return isReferencedTemplateFolder(element.getParent());
    }

    /**
     * This API identifies whether passed resource in the argument is a project
     * or not
     * 
     * @param resource
     * @return : true if passed argument is project. false otherwise
     */
    public static boolean isProject(Object resource) {
        if (resource instanceof CProject) {
            return true;
        }
        return false;
    }

    /**
     * This function check whether EcElement for External Libraries
     * 
     * @param element
     *            CElement
     * @return : true If EcElement is of type external libraries. false
     *         otherwise
     */
    public static boolean isExternalLibraries(Object element) {

        if (element == null) {
            return false;
        }
        if (element instanceof IEcElement) {
            IEcElement ecElement = (IEcElement) element;
            EcElementType type = ecElement.getType();
            if (type != null && type.equals(EcElementType.LIBRARY) && ecElement.getElementName().equals(elementNames[0])) {
                return true;
            }
        }
        return false;
    }

    // Single-character strings are masked once more before decoding
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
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
                    mask = 9;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 99;
                    break;
                case 4:
                    mask = 107;
                    break;
                case 5:
                    mask = 116;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
