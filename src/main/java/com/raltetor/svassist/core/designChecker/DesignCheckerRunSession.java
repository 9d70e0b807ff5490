/*
 * Runs the design checker for the inherited project as a single shared session and tracks which
 * resources carry violation markers. runAnalysis records the running style, calls prepareRun,
 * switches to interactive mode, clears markers left from the previous run, registers this session
 * as a build change listener, blanks two environment variables and calls startRun. The
 * resourcesHoldingViolations vector is the shared state: callers add and remove resources, and
 * clearViolationMarkers empties it on destroySession and at the start of each runAnalysis. The
 * static initializer fills lookupStrings, which supplies the environment variable names and the
 * log message.
 */
package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.utils.EcRunBuildTask;

import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.resources.IResource;

public class DesignCheckerRunSession extends DesignCheckerBaseRunSession{

    /**
     * Created on the first getInstance call; the static initializer leaves it null.
     */
    private static DesignCheckerRunSession instance = null; //singleton
    /**
     * Holds three entries: indexes 0 and 2 are environment variable names reset in runAnalysis,
     * and index 1 is the message logged in startDesignChecker.
     */
    private static final String[] lookupStrings;

    static {
        // Pre-filled with empty strings so that any slot the loop does not reach is still
        // non-null.
        String[] decoded = new String[3];
        Arrays.fill(decoded, "");
        int index = 0;
        String encoded = "";
        int length = ""
                .length();
        // Only the first chunk has this fixed length; each later chunk's length is read from the
        // character just after the previous chunk.
        char chunkLength = '\u0011';
        int position = -1;
        // Each chunk is preceded by its length, except the first one
        while (length > 0) {
            // This step skips the length character. The first pass moves position from -1 to 0. If
            // a chunk occupies offsets 0 to 16, offset 17 holds the next length and the next chunk
            // starts at 18.
            position++;
            String value = decodeString(2, toXorChars(encoded.substring(position, position + chunkLength)));
            decoded[index++] = value;
            // Stops when the offset after the current chunk reaches the end of the encoded text,
            // so charAt is never read past the end.
            if ((position += chunkLength) >= length) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        lookupStrings = decoded;
        instance = null;
    }

    public static DesignCheckerRunSession getInstance() {
        if (instance == null) {
            instance = new DesignCheckerRunSession();
        }
        return instance;
    }

    /**
     * Markers are removed from every resource in this list when the session is cleared. Entries
     * are appended without a duplicate check.
     */
    private Vector<IResource> resourcesHoldingViolations = new Vector<IResource>();

    public void destroySession() {
        clearViolationMarkers();
    }

    public void runAnalysis(boolean runBuild, RunningStyle runningStyle) {
        // Without a project the call returns before any state, marker or listener is changed.
        if (project == null)
            return;

        runStyle = runningStyle;
        prepareRun();
        runMode = RunningMode.INTERACTIVE;
        DesignCheckerUtils.addExclusionFileToProjectBrowser(project);
        clearViolationMarkers();
        EcRunBuildTask.removeAllBuildChangeListener();
        EcRunBuildTask.addBuildChangeListener(this);
        // Both variables are set to an empty value before startRun.
        EcUtilsNative.getInstance().setEnvVarValue(lookupStrings[0], "");
        EcUtilsNative.getInstance().setEnvVarValue(lookupStrings[2], "");
        startRun(false, runBuild);
    }

    /**
     * This function initialises the Design checker.
     */
    public void initializeDesignChecker() {
        // project is dereferenced without a null check, so calling this with no project throws a
        // NullPointerException, unlike runAnalysis.
        runMode = RunningMode.INITIALIZE;
        runStyle = RunningStyle.NONE;
        DesignCheckerInvoker.getInstance().invokeDesignCheckerInInitialiseMode(project.getName());
    }

    private void clearViolationMarkers()
    {
        IResource r;
        // Each pass takes the first element, clears its markers and removes that one occurrence. A
        // resource added twice is therefore cleared twice, and the loop ends only when the vector
        // is empty.
        if (resourcesHoldingViolations != null)
        {
            // Delete the ec markers from the file holding them
            while (resourcesHoldingViolations.size() > 0)
            {
                r = resourcesHoldingViolations.firstElement();
                DesignCheckerUtils.clearResourceMarkers(r);
                resourcesHoldingViolations.remove(r);
            }
        }
    }

    @Override
    protected void startDesignChecker(boolean needsToBeBuilt)
    {
        // When needsToBeBuilt is false, nothing is logged and the checker is not invoked.
        if (needsToBeBuilt)
        {
            EcLog.note(lookupStrings[1]);
            DesignCheckerInvoker.getInstance().runDesignChecker();
        }
    }

    public boolean isResourceHoldingViolations(IResource resource) {
        // Returns false when the vector is null.
        if (resourcesHoldingViolations != null) {
            return resourcesHoldingViolations.contains(resource);
        }
        return false;
    }

    public void addToResourcesHoldingViolations(IResource resource) {
        if (resourcesHoldingViolations != null) {
            // Each call appends, so the same resource can appear more than once.
            resourcesHoldingViolations.add(resource);
        } else {
            resourcesHoldingViolations = new Vector<IResource>();
        }
    }

    public void removeFromFilesHoldingViolations(IResource resource) {
        // Vector.remove(Object) drops only the first matching entry, so one duplicate remains
        // after a single call.
        if (resourcesHoldingViolations != null)
            resourcesHoldingViolations.remove(resource);
    }

    /**
     * Only a one-character string is changed: its character is XORed with 0x41. Longer or empty
     * strings come back as their unchanged characters.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    /**
     * Each character is XORed with key XOR a mask chosen by its position modulo 7, so the seven
     * masks repeat in a cycle. For example, with key 2 at position 0, the mask is 102 and 2^102 =
     * 100, so that character is XORed with 100. The result is interned.
     */
    private static String decodeString(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 49;
                    break;
                case 4:
                    mask = 23;
                    break;
                case 5:
                    mask = 39;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
