/*
 * Represents a file under the template folder of a simulation project as a tree element backed by
 * a workspace IResource. The resource supplies the element name, the path and the owning project,
 * while the design project name is stored exactly as passed in. getResource and
 * getUnderlyingResource return the same object.
 */
package com.raltetor.svassist.core.model;

import com.raltetor.svassist.base.BaseElement;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * This Class Holds the IEcElement which represents files under template folder, in the simulation 
 * project
 * 
 */
public class EcTemplateFile extends BaseElement 
{

	/**
	 * Never reassigned after construction; a null resource fails in the constructor at getName.
	 */
	private IResource resource;
	private String designProjectName = "";
	private final static String iconFileName = decode(108, toChars(""));
	
	public EcTemplateFile(ICElement parent, IResource resource, String designProjectName) 
	{
		super (parent, resource.getName(), EcElementType.DUMMY.getCDTType());
		this.resource = resource;
		this.designProjectName = designProjectName;
	}

	public String getDesignProjectName() {
		return designProjectName;
	}

	public String getTemplateProjectName() 
	{
		// Derived from the resource, so it names the project that holds the file, which can differ
		// from designProjectName.
		return this.resource.getProject().getName();
	}

	@Override
	public String getIconFileName() 
	{
		return iconFileName;
	}

	@Override
	public IPath getPath() 
	{
		// This is the resource's workspace-relative full path, not a filesystem path.
		return this.resource.getFullPath();
	}

	@Override
	public IResource getResource() 
	{
		return this.resource;
	}

	@Override
	public IResource getUnderlyingResource() 
	{
		return getResource();
	}

	// Single-character strings are masked once more before decoding
	private static char[] toChars(String encoded) 
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) 
		{
			chars[0] ^= 0x7c;
		}
		return chars;
	}

	private static String decode(int key, char[] chars) 
	{
		for (int i = 0; i < chars.length; i++) 
		{
			int mask;
			switch (i % 7) 
			{
				case 0:
					mask = 17;
					break;
				case 1:
					mask = 30;
					break;
				case 2:
					mask = 5;
					break;
				case 3:
					mask = 22;
					break;
				case 4:
					mask = 109;
					break;
				case 5:
					mask = 46;
					break;
				default:
					mask = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
}
