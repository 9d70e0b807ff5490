/*
 * Root node of a lightweight model for one file: it has no parent and keeps the file path, project
 * name, error and feature flags, and external library names. Architecture and configuration
 * children are indexed by entity URI in two maps that are built on the first query and dropped on
 * dispose. dispose unregisters the root through LWEObjectUtils, clears both maps, then runs the
 * base cleanup.
 */
package com.raltetor.svassist.core.lightweightmodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LWResource extends LWEObject {
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private boolean containsErrors = false;
	private String filePath = "";
	private String projectName = "";
	private boolean fftFlag = false;
	private Set<String> externalLibs = null;
	private boolean scalabilityEnabled = false;
	private Map<String, HashSet<LWEObject>> architecturesByEntity = null;
	private Map<String, HashSet<LWEObject>> configurationsByEntity = null;
	
	public LWResource(String uri, String name, boolean containsErrors) {
		super(uri, name, LWEObjectType.RESOURCE, null);
		this.containsErrors = containsErrors;
	}
	
	public boolean isContainsErrors() {
		return containsErrors;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	@Override
	public String getFilePath(){
		return filePath;
	}
	
	@Override
	public String getFileName() {
		// The file name is the node name given at construction.
		return getName();
	}
	@Override
    public boolean isFFT() {
		return fftFlag;
	}
	public void setIsFFT(boolean isFFT) {
		fftFlag = isFFT;
	}
	
	public void setProjectName(String projectName){
		this.projectName = projectName;
	}  
	public String getProjectName(){
		return projectName;
	}
	
	@Override
    public void dispose() {
    	LWEObjectUtils.removeLWRootObject(this);
		projectName = null;
		filePath = null;
		// Each per-entity set is cleared before the map itself; the map is then nulled, so a later
		// query would scan the children again.
		if (architecturesByEntity != null) {
			for (Iterator<Map.Entry<String, HashSet<LWEObject>>> iterator = architecturesByEntity
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, HashSet<LWEObject>> mEntry = iterator.next();
				HashSet<LWEObject> architectureEObjects = mEntry.getValue();
				if (architectureEObjects != null) {
					architectureEObjects.clear();
					architectureEObjects = null;
				}
			}
			architecturesByEntity.clear();
			architecturesByEntity = null;
		}

		if (configurationsByEntity != null) {
			for (Iterator<Map.Entry<String, HashSet<LWEObject>>> iterator = configurationsByEntity
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, HashSet<LWEObject>> mEntry = iterator.next();
				HashSet<LWEObject> configurationsEObjects = mEntry.getValue();
				if (configurationsEObjects != null) {
					configurationsEObjects.clear();
					configurationsEObjects = null;
				}
			}
			configurationsByEntity.clear();
			configurationsByEntity = null;
		}

    	super.dispose();
    }
	

	public void setExternalLibs(Set<String> externalLibs) {
		this.externalLibs = externalLibs;
	}

	public Set<String> getExternalLibs() {
		return externalLibs;
	}
	
	/**
	 * False both when no set was given and when the set is empty.
	 */
	public boolean hasExternalLibs() {
		if (externalLibs != null && !externalLibs.isEmpty())
			return true;
		return false;
	}
	
	/**
	 * Builds the index once, on the first call, by scanning the direct children; later calls read
	 * only the map and do not rescan. Returns null for an entity that has no architectures.
	 */
	public Set<LWEObject> getArchitectures(String entityUri) {
		if (architecturesByEntity != null) {
			return architecturesByEntity.get(entityUri);
		}
		architecturesByEntity = new HashMap<String, HashSet<LWEObject>>();
		
		for (Iterator<LWEObject> iterator = getChildren().iterator(); iterator.hasNext();) {
			LWEObject archEObject = iterator.next();
			if(archEObject instanceof LWArchitectureEObject) {
				LWArchitectureEObject arcObject = (LWArchitectureEObject) archEObject;
				// Architectures whose entity URI is null are left out of the index.
				if (arcObject.getEntityURI() != null) {
					HashSet<LWEObject> architectures = architecturesByEntity.get(arcObject.getEntityURI());
					if (architectures == null) {
						architectures = new HashSet<LWEObject>();
					}
					architectures.add(arcObject);
					// Example: two children that both name entity E end up in one set under E; put
					// runs twice but stores the same set.
					architecturesByEntity.put(arcObject.getEntityURI(), architectures);
				}
			}
		}
		return architecturesByEntity.get(entityUri);
	}
	
	/**
	 * Uses the same build-once index as getArchitectures, applied to configuration children.
	 */
	public Set<LWEObject> getConfigurations(String entityUri) {
		if (configurationsByEntity != null) {
			return configurationsByEntity.get(entityUri);
		}
		configurationsByEntity = new HashMap<String, HashSet<LWEObject>>();

		for (Iterator<LWEObject> iterator = getChildren().iterator(); iterator
				.hasNext();) {
			LWEObject configEObject = iterator.next();
			if (configEObject instanceof LWConfigurationEObject) {
				LWConfigurationEObject configObject = (LWConfigurationEObject) configEObject;
				if (configObject.getEntityURI() != null) {
					HashSet<LWEObject> configurations = configurationsByEntity
							.get(configObject.getEntityURI());
					if (configurations == null) {
						configurations = new HashSet<LWEObject>();
					}
					configurations.add(configObject);
					configurationsByEntity.put(configObject.getEntityURI(),
							configurations);
				}
			}
		}
		return configurationsByEntity.get(entityUri);
	}
	
	public void setScalabilityEnabled(boolean isEnabled) {
		this.scalabilityEnabled = isEnabled;
	}

	public boolean isScalabilityEnabled() {
		return scalabilityEnabled;
	}

}
