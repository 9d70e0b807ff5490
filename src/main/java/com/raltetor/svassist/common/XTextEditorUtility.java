package com.raltetor.svassist.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * State shared with the product's HDL editors.
 */
public class XTextEditorUtility {

	/** Projects being opened, whose editor nature is being added */
	private static final Set<String> projectsInOpeningPhase = Collections.synchronizedSet(new HashSet<String>());

	public static void addToProjectsInOpeningPhase(String projectName) {
		projectsInOpeningPhase.add(projectName);
	}
}
