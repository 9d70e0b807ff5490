/*
 * Acts as a CDT model builder that creates no elements: parse only marks the translation unit's
 * structure as known, and only when the unit's project is open. Exceptions from the project
 * lookup, the open check or the marking are rethrown unchanged through passException. The
 * constructor and parse also touch a static projectCache and the project manager's update flags.
 */
package com.raltetor.svassist.model.builder;

import com.raltetor.svassist.core.project.EcProjectManager;

import org.eclipse.cdt.core.model.IContributedModelBuilder;
import org.eclipse.cdt.core.model.ITranslationUnit;

public class ProjectModelBuilder implements IContributedModelBuilder {

	 private ITranslationUnit translationUnit;
	 
	 public ProjectModelBuilder(ITranslationUnit tu) {
	    this.translationUnit = tu;
	    // Replaces the shared projectCache with a two-slot array whenever the update flags are
	    // null at construction.
	    if (EcProjectManager.getUpdateFlags() == null) {
	    	setProjectCache(new EcProjectManager[2]);
	    }
	 }

	 
	 @Override
	 public void parse(boolean quickParseMode) throws Exception {

		 String projectName;

	    	try {
	    	//get the name of the translation unit's project
			projectName = translationUnit.getCProject().getProject().getName();
	    	} catch (Exception ce) {
	    		throw passException(ce);
	    	}
	       
			EcProjectManager[] projectCache = getProjectCache();
	         	    try {
	         	        // A closed project returns without marking, so the unit's structure stays
	         	        // unknown.
	         	        if (!EcProjectManager.isOpened(projectName)) {
	         	        	return;
	         	        }
	         	    } catch (Exception e) {
	         	    	throw passException(e);
	         	    }

	        try {
	    		//set the model known.
				translationUnit.setIsStructureKnown(true);
	    		
	        	// A non-null cache resets the update flags to a new two-slot array after the unit
	        	// is marked.
	        	if(projectCache != null) EcProjectManager.setUpdateFlags(new int[2]);
	    	    }catch (Exception e) { throw passException(e); }
	 }
	  
	/**
	 * Shared by every builder instance and set through the public setter as well as the
	 * constructor.
	 */
	private static EcProjectManager[] projectCache;

	static
	{
		if(projectCache != null)
		{
			setProjectCache(new EcProjectManager[3]);
		}

	}


	public static void setProjectCache(EcProjectManager[] projectCache) {
	    ProjectModelBuilder.projectCache = projectCache;
	  }


	  public static EcProjectManager[] getProjectCache() {
	    return projectCache;
	  }

//sub methods

	private static Exception passException(Exception e) { return e; }
}
