/*
 * Model node whose children are its own synchronized, insertion-ordered set of declarations;
 * getChildren returns that set, so tree walks see declarations in the order they were added.
 */
package com.raltetor.svassist.core.lightweightmodel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class LWProtocolEObject extends LWEObject {
	
	private Set<LWEObject> declarations = Collections.synchronizedSet(new LinkedHashSet<LWEObject>());
	private String protocolName = null;

	public LWProtocolEObject(String uri, String name, LWEObjectType type, LWEObject parent) {
		super(uri, name, type, parent);
	}
	@Override
	public void dispose() {
		removeDeclarations();
		super.dispose();
	}
	/**
	 * After removeDeclarations has nulled the set, each mutator returns without doing anything,
	 * and getChildren returns null.
	 */
	public void addDeclaration(LWEObject declEOb){
		if (declarations == null) {
			return;
		}
		declarations.add(declEOb);
	}
	public void removeDeclaration(LWEObject declEOb){
		if (declarations == null) {
			return;
		}
		declarations.remove(declEOb);
	}
	public void removeDeclarations(){
		if (declarations == null) {
			return;
		}
		declarations.clear();
		declarations = null;
	}
	public Set<LWEObject> getDeclarations() {
		return this.declarations;
	}
	
	@Override
	public  Set<LWEObject> getChildren() {
		return declarations;
	}
	public String getProtocolName() {
		return protocolName;
	}
	public void setProtocolName(String pName) {
		this.protocolName = pName;
	}
}
