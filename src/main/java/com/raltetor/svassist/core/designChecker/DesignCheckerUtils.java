/*
 * Bridges the design checker's native layer and the Eclipse workbench through one shared instance,
 * whose five abstract hooks a subclass supplies. Imported violations flow from
 * exportingViolationsHandler on the UI thread into loadViolationsFile. That method reads a results
 * file line by line and hands each line to parseViolationLine, which splits it into fields;
 * addViolationMarker then turns those fields into a resource marker. Black-box changes flow from
 * setBlackBox through setExcludedFiles, which first updates the native exclusion list and then
 * refreshes the black-box messages from it. Preference keys, marker types and message fragments
 * come from a static string table built when the class loads.
 */
package com.raltetor.svassist.core.designChecker;

import com.raltetor.prefs.core.EcPreferencesStoreMgr;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.EcCorePlugin;
import com.raltetor.svassist.core.dll.EcDesignCheckerNative;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.model.EcVirtualFolder;
import com.raltetor.svassist.core.model.IEcVirtualFolder;
import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.PlatformUI;

public abstract class DesignCheckerUtils {

	/**
	 * Filled once by the static initializer and read by fixed index everywhere. Its initializer
	 * sits above exclusionFolderName, so it runs first, and that field can safely read it.
	 */
	private static final String[] decodedStrings;

	static {
		// Decode the packed string table: two blocks, each a sequence of length-prefixed parts
		String[] strings = new String[28];
		// Slots that no part writes hold an empty string rather than null, so equals and
		// concatenation on any index never meet a null.
		Arrays.fill(strings, "");
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Only the first part of each block has a fixed length. Each later length is read from the
		// single character that follows the previous part.
		int partLength = 13;
		// Starts at -1 because pos is incremented before each substring: the first time this
		// reaches 0, and after that it skips the length character.
		int pos = -1;
		int key = 10;
		boolean secondBlock = false;
		// Reads one part per pass. When the first block runs out, the loop switches to the second
		// block with its own starting length and key; when the second runs out, it stops.
		while (packedLength > 0) {
			pos++;
			// More than 28 parts in total would overflow the array and throw while the class
			// loads.
			strings[count++] = decode(key, toChars(packed.substring(pos, pos + partLength)));
			pos += partLength;
			if (pos < packedLength) {
				// The character's numeric value is the next part's length: a character with code 5
				// means the next five characters form one part.
				partLength = packed.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// Resets position, length and key so that the same loop reads the second block.
			secondBlock = true;
			packed = "";
			packedLength = packed.length();
			partLength = 43;
			pos = -1;
			key = 54;
		}
		decodedStrings = strings;
	}

	/**
	 * Protected and never assigned in this class, so getInstance only sees a value once something
	 * outside has set it.
	 */
	protected static DesignCheckerUtils instance = null;

	private static String exclusionFolderName = decodedStrings[9];
	
	/**
	 * Hooks each subclass must supply for cross-referencing, state reset, resource lookup, listing
	 * the open editors and refreshing the views.
	 */
	protected abstract void performCrossRef(String name, int line);
	protected abstract void resetAnalysisState();
	protected abstract IResource findFileResource(String fullFileName);
	protected abstract void collectOpenedFiles(Vector<String> openedFiles);
	protected abstract void refreshViolationViews();

	
	/**
	 * Returns null, after logging a debug message, when no instance has been set, so every caller
	 * must check the result.
	 */
	public static DesignCheckerUtils getInstance() {
		if(instance == null)
			EcLog.debug(DesignCheckerUtils.decodedStrings[7]);
			
		return instance;
	}
	
	/**
	 * Marks the analysis as complete synchronously. The list of open editor files is gathered
	 * later on the UI thread, so this method returns before the message builder receives it.
	 */
	public void performTasksAfterSummary() {
		DesignCheckerInvoker.getInstance().analysisCompleted();
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				Vector<String> openedFiles = new Vector<String>();
				collectOpenedFiles(openedFiles);	   
				DesignCheckerMessageBuilder.setFilesOpenedInEditor(openedFiles);
			}
		});
	}
	
	/**
	 * Called from external place to set or unset the black-box bit
	 */
	public void setUnsetFileBlackBox(String filesList[], String bbExcludeComment, boolean blackBox)
	{
		// A null name means the run session has no project, so nothing is excluded.
		String projectName = DesignCheckerRunSession.getInstance().getProjectName();

		// if project isn't open, don't do anything
		if (projectName == null) {
			return;
		}
		
		// The exclusion call is bracketed by a start and an end refresh-guard call on the same
		// project name.
		EcProjectNative.getInstance().startProjectRefreshGuardOperation(projectName, true);
		
		// Only the true case passes the comment to the native layer; when unsetting, the comment
		// argument is ignored.
		if (blackBox)
			EcDesignCheckerNative.getInstance().excludePathFromCheckWithComment(projectName, filesList, blackBox, bbExcludeComment);
		else
			EcDesignCheckerNative.getInstance().excludePathFromCheck(projectName, filesList, blackBox);

		EcProjectNative.getInstance().endProjectRefreshGuardOperation(projectName);
	}

	
	/**
	 * Resets state, then points the session at the node reference from the last run so that the
	 * same files are analysed again with the last running style. The reference is set back to null
	 * afterwards so that later runs do not reuse it.
	 */
	public void rerunHandler()
	{
		// Clean up after last analysis
		resetAnalysisState();

		final boolean forceRun = false;
		// Re-run the DesignChecker analysis
		DesignCheckerRunSession dcSession = DesignCheckerRunSession.getInstance(); 
		dcSession.setNodeRef(dcSession.getLastFilesNodeRef());
		dcSession.runAnalysis(forceRun, DesignCheckerRunSession.getLastRunningStyle());
		dcSession.setNodeRef(null);
	}
	
	public void changePolicyHandler(String policy)
	{
		try {
			// get the current open project
			EcProject project = DesignCheckerRunSession.getInstance().getProject();
			if (project == null) {
				return;
			}
			
			// The preference key that receives the policy depends on whether the last run used the
			// TP style.
			if (DesignCheckerRunSession.getInstance().isLastRunningStyleTP())
				project.setPrefValue(decodedStrings[2], policy);
			else
				project.setPrefValue(decodedStrings[16], policy);			
		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller cannot tell whether the policy
			// was stored.
			EcLog.exception(e);
		}
	}

	
	public void crossRefHandler(String fullFileName, int line_num)
	{
		performCrossRef(fullFileName, line_num);
	}

	
	public void exportingViolationsHandler(final String fileName, final String filePath)
	{
		// syncExec blocks the caller until the UI thread has refreshed the views, loaded the file
		// and refreshed them again.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
			public void run() {
				refreshViolationViews();
				loadViolationsFile(filePath, fileName);
				refreshViolationViews();
			}
		});
	}
	
	private void loadViolationsFile(String violationsFileName, String checkedFileName)
	{
		BufferedReader br = null;
		try {
            // Get current open project
            EcProject project = DesignCheckerRunSession.getInstance().getProject();
            if (project == null) {
                return;
            }
        	// Find resource for the file
			IResource fileRes = project.getFileResource(checkedFileName);
			// Without a project or a matching resource the file is never opened, and no markers
			// are added.
			if (fileRes == null) {
				return;
			}
			// Add new file to resources holding violation
			if (!DesignCheckerRunSession.getInstance().isResourceHoldingViolations(fileRes)) {
				DesignCheckerRunSession.getInstance().addToResourcesHoldingViolations(fileRes);
		  	}
			
			br = new BufferedReader(new FileReader(violationsFileName));
			String thisLine;
		    thisLine = br.readLine();
		    // An exception on any line ends the read and is logged. Markers added for earlier
		    // lines stay, and the finally block still closes the reader.
		    while (thisLine != null) {
		    	parseViolationLine(thisLine, fileRes);
		    	thisLine = br.readLine();
		    }
		}
		catch (Exception e) {
			EcLog.exception(e);
		} finally {
	          try {
				if (br != null) {
					  br.close();
				  }
			} catch (IOException e) {
				EcLog.exception(e);
			}
		}
	}

	/**
	 * Parses one line: an index, then fields 1 and up. Most fields are written as a length, one
	 * space and that many characters, with the next field following straight after and no
	 * separator. Fields 4 to 6 are single tokens followed by one space.
	 */
	private void parseViolationLine(String line, IResource fileRes)
	{
		String[] fields = line.split(" ");
		String[] violData = new String[11];
		// Violation running index in the file
		int idx = Integer.valueOf(fields[0]);
		// Drops the index token and the one space after it.
		line = line.substring(fields[0].length()+1, line.length());
		// Violation sequence number
		violData[0] = String.valueOf(idx);
		int fieldNo = 1;
		while (line.length() > 1) {
			fields = line.split(" ");
			// Field length
			int len = Integer.valueOf(fields[0]).intValue();
			// Fields 4 to 6 are stored as a single token without a length prefix
			if ((fieldNo==4) || (fieldNo==5) || (fieldNo==6)) {
				int tokenLen = fields[0].length();
				// Example: a remainder of "17 x..." in field 4 stores "17" and skips the space,
				// leaving "x...".
				violData[fieldNo] = substringRange(0, tokenLen, line);
				line = substringRange(tokenLen+1, line.length(), line);
			} else {
				int startIdx = fields[0].length()+1;
				// Example: a remainder of "3 foo2 ab" in field 1 gives startIdx 2 and stores
				// substring(2,5), which is "foo", leaving "2 ab" for field 2.
				violData[fieldNo] = substringRange(startIdx, len+startIdx, line);
				line = substringRange(startIdx+len, line.length(), line);
			}
			// The loop ends when a length runs past the end of the line (null here) or when at
			// most one character remains.
			if (line == null) {
				break;
			}
			fieldNo ++;
	    }
	    // Violation type
	    String type = violData[7];
		// Uses field 7 as the type, 6 as the line, 8 as the rule id, 9 as the description and 2 as
		// the checker name.
		addViolationMarker(fileRes, type, Integer.valueOf(violData[6]), violData[8], violData[9], violData[2], fileRes.getFullPath().toString());
	}

	/**
	 * Returns null instead of throwing when either bound lies past the end. A negative start, or a
	 * start beyond end, still throws.
	 */
	private static String substringRange(int start, int end, String string) {
		if ((end <= string.length()) && (start <= string.length())) {
			return string.substring(start, end);
		}
		return null;
	}
	
	private static void addViolationMarker(IResource resource, String type,
			int line_num, String ruleId, String desc, String checkerName,	String res) {
		// Takes the later of the last '/' and the last '\'. For "/proj/src/a.v" that is index 9,
		// giving "a.v"; with no separator both are -1 and the whole string is kept.
		int idx = res.lastIndexOf('/');
		int idx1 = res.lastIndexOf('\\');
		if (idx > idx1) {
			idx1 = idx;
		}
		String just_file_name = res.substring(idx1+1, res.length());
		String markerType = decodedStrings[24];
		String errorPriority =  decodedStrings[17];
		// Each type falls into one of three marker kinds, with the last branch catching every
		// unlisted type. The priority is the same for all of them.
		if (type.equals(decodedStrings[5]) || type.equals(decodedStrings[3]) || type.equals(DesignCheckerUtils.decodedStrings[20]) || type.equals(DesignCheckerUtils.decodedStrings[14])) {
			markerType = DesignCheckerUtils.decodedStrings[26];
		}
		else if (type.equals(decodedStrings[6]) || type.equals(DesignCheckerUtils.decodedStrings[19])) {
			markerType = DesignCheckerUtils.decodedStrings[13];
		}
		else {
			markerType = DesignCheckerUtils.decodedStrings[4];
		}
		
		try {
			// The message joins fixed table pieces with the checker name, the rule id and the
			// description, placing system property values between them.
			EcCorePlugin.addMarker(resource, markerType, line_num, DesignCheckerUtils.decodedStrings[15] + checkerName + System.getProperty(DesignCheckerUtils.decodedStrings[11]) + DesignCheckerUtils.decodedStrings[18] + ruleId + System.getProperty(DesignCheckerUtils.decodedStrings[22]) + DesignCheckerUtils.decodedStrings[25] + desc, just_file_name, errorPriority);
		} catch (CoreException e) {
			EcLog.exception(e);
		}
	}

	public static String getDefaultPolicyLocation(String projDir)
	{
		// A null project directory returns null before any native call. Otherwise the environment
		// variable's value is the parent, resolved against projDir.
		if (projDir == null) {
			return null;
		}
		String parentDir = EcUtilsNative.getInstance().getEnvVarValue(decodedStrings[1]);
		
		// construct the full policy dir path
		String fullPolicyDir = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(parentDir, "", projDir);
		
		return fullPolicyDir;
	}
	
	public static String getDefaultRulesetLocation(String projDir)
	{
		if (projDir == null) {
			return null;
		}
		// Works the same way as getDefaultPolicyLocation, but reads a different environment
		// variable.
		String parentDir = EcUtilsNative.getInstance().getEnvVarValue(decodedStrings[10]);
		
		// construct the full ruleset dir path
		String fullRuleSetDir = EcUtilsNative.getInstance().hardenAndMakeAbsolutePath(parentDir, "", projDir);
		
		return fullRuleSetDir;
	}
	
	public static String getDefaultActiveTBPolicy() {
		return decodedStrings[23];
	}
	
	public static String getDefaultActiveRTLPolicy() {
		return decodedStrings[21];
	}
	
	/**
	 * Every entry is cast to a String array, and only two-element arrays are compared, on their
	 * second element.
	 */
	public static boolean isFolderExists(EcProject eP, String folderName) {
		for (Object folder : eP.getVirtualFoldersInProject()) {
			String [] folders = (String []) folder;
			if (folders.length == 2)
				if (folders[1].equals(folderName))
					return true;
		}
		return false;
	}
	
	/**
	 * Add exclusion file to the project browser
	 */
	public static void addExclusionFileToProjectBrowser(EcProject eP) {
		// Each missing prerequisite ends the method silently: project, workspace project, name, or
		// the stored path.
		if (eP == null)
			return;
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(eP.getName());
		if (project == null)
			return;

		// get project root directory & name
		String projName = eP.getName();

		if (projName == null)
			return;

		String filePathInPrefs = eP.getPrefValue(decodedStrings[8]);

		if (filePathInPrefs == null || filePathInPrefs.equals(""))
			return;
		
		EcUtilsNative nativeUtils = EcUtilsNative.getInstance();
		// Make sure that absolute path will be generated
		String file = nativeUtils.hardenAndMakeAbsolutePath(filePathInPrefs, "", projName);
		
		int idx1 = file.lastIndexOf("");
		int idx11 = file.lastIndexOf("");
		
		int idx = idx1;
		if (idx1 < idx11)
			idx = idx11;
		
		if ((idx1 <= 0) && (idx11 <= 0))
			return;
		
		// Splits at idx: the characters after it are the file name and those before it are the
		// directory.
		String fileName = file.substring(idx+1, file.length());
		String filePath = file.substring(0, idx);
			
		// Check if exclusion virtual folder exists in the project
		if (!isFolderExists(eP, exclusionFolderName)) {
			// Create exclusion virtual folder in project browser
			String[] parms = {eP.getName()};
			EcProjectManager.getProject(project.getProject()).createVirtualFolder(exclusionFolderName, parms);
		}
		
		IResource fileRes = eP.getFileResource(file);
		// If there is no file we will create one in the the exclusion virtual folder
		if (fileRes == null) {
			// Add the exclusion file to the virtual folder
			String[] parms = { eP.getName(), exclusionFolderName };
			EcProjectManager.getProject(project.getProject()).addNewFile(fileName, filePath, parms, false);
		}
	}
	
	/**
	 * Save the enable-exclusions pragma value in the project preferences
	 */

	public static void saveEnableExclusionsPragma(String pragmaValue)
	{
		String projectName = DesignCheckerRunSession.getInstance().getProjectName();
		String pragmaPrefName = decodedStrings[12];
		// if project isn't open, don't do anything
		if (projectName == null) {
			return;
		}

		// get a reference to the preferences
        EcPreferencesStoreMgr eProjectPrefs = EcPreferencesStoreMgr.getInstance();
        
        // set the pragma value
        eProjectPrefs.setPreferenceValue(pragmaPrefName, pragmaValue, projectName);
        
        // send the pragma set message
        DesignCheckerInvoker.getInstance().sendMessage(decodedStrings[27]);
	}
	
	/**
	 * Utility function to clear the gui errors for the given resource
	 */
	public static void clearResourceMarkers(IResource resource)
	{
		EcCorePlugin.removeMarkers(resource, "", decodedStrings[0]);
	}
	
	/**
	 * Utility function to set or unset Black Box on a set of files.
	 */
	public void setBlackBox(Object[] fileObjects, boolean setBB, String bbExcludeComment)
	{
		// Handles each object on its own: a translation unit adds one file, a virtual folder adds
		// its translation units, and other types are skipped. An exception is logged, and the loop
		// goes on to the next object.
		for (Object fObj : fileObjects)
		{
			try {
				
				if (fObj instanceof ITranslationUnit)
				{
					String projectName = ((ITranslationUnit)fObj).getCProject().getElementName();
					String fullFileName = EcCoreUtilities.getFilePath((ITranslationUnit) fObj);
					if (fullFileName == null) {
						continue;
					}
					Vector<String> vectorFileNames = new Vector<String>();
					vectorFileNames.add(fullFileName);

					setExcludedFiles(vectorFileNames, projectName, setBB, bbExcludeComment);
				} 
				else if (fObj instanceof IEcVirtualFolder)
				{
					String projectName = ((IEcVirtualFolder)fObj).getCProject().getElementName();
					List<?> objects = ((EcVirtualFolder)fObj).getFilesInVirtualFolder(true);
					Vector<String> vectorFileNames = new Vector<String>();

					for (Object ref : objects)
					{
						if (ref instanceof ITranslationUnit) {
							String fullFileName = EcCoreUtilities.getFilePath((ITranslationUnit)ref);
							if (fullFileName != null)
								vectorFileNames.add(fullFileName);
						}
					}

					setExcludedFiles(vectorFileNames, projectName, setBB, bbExcludeComment);
				} 
			} catch (Exception e) {
				EcLog.exception(e);
			}		
		}
	}

	private void setExcludedFiles(Vector<String> vectorExcludedFileNames,
			String projectName, boolean setBB, String bbExcludeComment) {
		// Exclusion must run first, because updateBlackBoxMessages reads each file's comment back
		// from the native layer.
		excludeFromCheck(vectorExcludedFileNames,
				projectName, 
				setBB, 
				bbExcludeComment);
		updateBlackBoxMessages(projectName, vectorExcludedFileNames, setBB);
	}

	private void excludeFromCheck (Vector<String> vectorFileNames,
			String projectName, boolean setBB, String bbExcludeComment)
	{
		if (vectorFileNames == null || projectName == null)
			return;

		// Here a null comment selects the plain call, whereas setUnsetFileBlackBox branches on the
		// flag instead.
		if (bbExcludeComment != null)
			EcDesignCheckerNative.getInstance().excludePathFromCheckWithComment(projectName, vectorFileNames.toArray(new String[0]), setBB, bbExcludeComment);
		else
			EcDesignCheckerNative.getInstance().excludePathFromCheck(projectName, vectorFileNames.toArray(new String[0]), setBB);
	}

	private void updateBlackBoxMessages(String projectName,
			Vector<String> vectorExcludedFileNames, boolean setBB) {
		for (int i = 0; i < vectorExcludedFileNames.size(); i++) {

			// When setting, each file's stored comment is fetched from the native layer and passed
			// to the message builder; when unsetting, only the name is needed.
			if (setBB) {
			String BBComment = EcDesignCheckerNative.getInstance().getExcludedFileComment(vectorExcludedFileNames.get(i), projectName); 
			DesignCheckerMessageBuilder.setBlackBox(projectName, vectorExcludedFileNames.get(i), BBComment);	
			} else
			DesignCheckerMessageBuilder.unsetBlackBox(projectName, vectorExcludedFileNames.get(i));
		}
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only single-character parts are XORed with 0x3f before decode; longer parts pass through
		// unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x3f;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) {
		// Each character is XORed with key ^ mask, and the mask cycles through seven values by i %
		// 7. For example, i = 8 gives mask 63, and with key 10 the XOR value is 10 ^ 63 = 53.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 82;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 28;
					break;
				case 3:
					mask = 13;
					break;
				case 4:
					mask = 3;
					break;
				case 5:
					mask = 73;
					break;
				default:
					mask = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		// Interning makes equal results share one instance.
		return new String(chars).intern();
	}
}
