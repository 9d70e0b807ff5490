/*
 * Model node for a port-like declaration that holds a type indication, signal type text, a generic
 * flag, an optional initial value and a list of discrete ranges. The caller supplies the node
 * type, so this one class can back several kinds of node.
 */
package com.raltetor.svassist.core.lightweightmodel;

import java.util.Iterator;
import java.util.Vector;

public class LWPortEObject extends LWEObject {
	
	String typeIndication = "";
	String signalrType = "";
	boolean genericExist = false;
	private String initialValue = null;
	private Vector<LWDiscreteRanges> discreteRanges = new Vector<LWDiscreteRanges>();
	
    public LWPortEObject(String uri, String name, LWEObjectType type, LWEObject parent) {
		super(uri, name, type, parent);
	}
    
    public void setIsGenericExist(boolean isExist){
		this.genericExist = isExist;
	}
	public boolean getIsGenericExist(){
		return genericExist;
	}
    public void setTypeIndication(String typeIndication){
    	this.typeIndication = typeIndication;
    }
    public String getTypeIndication(){
    	return typeIndication;
    }
    public void setSignalrType(String signalrType){
    	this.signalrType = signalrType;
    }
    public String getSignalrType(){
    	return signalrType;
    }
    public void setInitialValue(String initialValue){
    	this.initialValue = initialValue;
    }
    public String getInitialValue(){
    	return initialValue;
    }
    /**
     * Gives 0 once dispose has nulled the list, so the size can still be asked after disposal.
     */
    public int getDiscreteRangesSize(){
    	return (discreteRanges == null) ? 0 : discreteRanges.size();
    }
    /**
     * Replaces the stored list with the given vector instead of appending to it; dispose later
     * disposes and clears that same vector.
     */
    public void addDiscreteRanges(Vector<LWDiscreteRanges> discreteRanges){
        this.discreteRanges = discreteRanges;
    }
    public Vector<LWDiscreteRanges> getDiscreteRanges(){
    	return discreteRanges;
    }
    @Override
    public void dispose() {
    	
    	typeIndication = null;
    	signalrType = null;
    	genericExist = false;
    	initialValue = null;
    
    	// Each range is disposed before the list is cleared and nulled; a null list, from an
    	// earlier dispose or a null argument, is skipped.
    	if(discreteRanges != null){
    		for (Iterator<LWDiscreteRanges> iterator = discreteRanges.iterator(); iterator.hasNext();) {
    			LWDiscreteRanges discreteRange = iterator.next();
    			discreteRange.dispose();
    		}
    		discreteRanges.clear();
    		discreteRanges = null;
    	}
		super.dispose();
	}

}
