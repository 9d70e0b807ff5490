/*
 * Base class for the HDS tool integration. Each public handler forwards to a protected abstract
 * operation that a subclass implements. The singleton lives in the protected static instance
 * field, which a subclass must assign; getInstance logs a debug message while the field is null
 * and returns it anyway. A static mode value, reset to 0 at class load, selects the code returned
 * by getFallbackCode.
 */
package com.raltetor.svassist.core.hds;

import com.raltetor.svassist.common.util.EcLog;

import java.util.Vector;

import org.eclipse.core.resources.IResource;

/*
 * This class provides a set of functions to interact with the HDS tool.
 */
public abstract class HdsUtils {

    protected abstract void crossReference(String filename, int lineNum);

    protected abstract void addFilesProject(String ltsFile, String foundryDir, String projDir);
    
    public abstract void performCreateAddFilesProject(String ltsFile, String foundryDir, String projDir);

    protected abstract void refreshState();

    protected abstract void evaluateTcl(String tclStr);

    protected abstract IResource resolveResource(String path);

    protected abstract void processFiles(Vector<String> filePathList);

    protected abstract void releaseResources();

    /**
     * May return null: while no subclass has set instance, each call logs the message and returns
     * null.
     */
    public static HdsUtils getInstance() {
        if (instance == null) {
            EcLog.debug(missingInstanceMessage);
        }
        return instance;
    }

    public void createAddFilesProjectHandler(String ltsFile, String foundryDir, String projDir) {
        addFilesProject(ltsFile, foundryDir, projDir);
    }

    public void evaluateTclHandler(String tclStr) {
        evaluateTcl(tclStr);
    }

    public void crossRefHandler(String filename, int lineNum) {
        crossReference(filename, lineNum);
    }

    /**
     * Returns null when either index is beyond the string's length. A negative begin index, or a
     * begin index greater than the end index, still reaches substring and throws
     * StringIndexOutOfBoundsException.
     */
    private static String substringOrNull(int beginIndex, int endIndex, String refStr) {
        //Return null if beginIndex and endIndex is invalid
        if ((endIndex > refStr.length()) || (beginIndex > refStr.length()))
            return null;
        return refStr.substring(beginIndex, endIndex);
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Mode 0 gives 29 and any other mode gives 0. Because the static initializer sets mode to 0,
     * this returns 29 until setMode is called with another value.
     */
    public static int getFallbackCode() {
        if (getMode() == 0)
        {
            return 29;
        }
        else
        {
            return 0;
        }
    }

    /**
     * A single character is XORed with 0x51; any other length is returned unchanged.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x51;
        }
        return chars;
    }

    /**
     * Uses the same cycling seven-mask XOR scheme with its own masks. For example, with key 12 at
     * position 0, the mask is 118 and 12^118 = 122.
     */
    private static String decodeString(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 75;
                    break;
                case 4:
                    mask = 66;
                    break;
                case 5:
                    mask = 29;
                    break;
                default:
                    mask = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    // Singleton HdsUtils instance
    protected static HdsUtils instance = null;

    private static final String missingInstanceMessage;
    /**
     * Written only by setMode and read by getFallbackCode.
     */
    private static int mode = 0;

    static {
        setMode(0);
        // The message is computed once, when the class is loaded, and reused by every getInstance
        // call.
        missingInstanceMessage = decodeString(12, toXorChars(""));
        instance = null;
    }
}
