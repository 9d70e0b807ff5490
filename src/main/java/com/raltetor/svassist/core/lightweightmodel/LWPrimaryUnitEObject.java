/*
 * Base for top-level design units that adds a list of statement strings and a set of package-use
 * names to the base model node.
 */
package com.raltetor.svassist.core.lightweightmodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LWPrimaryUnitEObject extends LWEObject {

    private List<String> dndStmts = new ArrayList<String>();
    private Set<String> pkgUses = new HashSet<String>();
	
	public LWPrimaryUnitEObject(String uri, String name, LWEObjectType type, LWEObject parent) {
		super(uri, name, type, parent);
	}
	
	public void setDndStmts(List<String> dndStmts) {
		this.dndStmts = dndStmts;
	}

	public List<String> getDndStmts() {
		return dndStmts;
	}
	//use stmts
	public void setPkgUses(Set<String> pkgUses) {
		this.pkgUses = pkgUses;
	}
	
	public Set<String> getPkgUses() {
		return pkgUses;
	}
	
	@Override
	public void dispose() {
		// Only the statement list is cleared and nulled here; pkgUses is left as is, so getPkgUses
		// still returns it after dispose.
		if (dndStmts != null) {
			dndStmts.clear();
			dndStmts = null;
		}
		super.dispose();
	}

}
