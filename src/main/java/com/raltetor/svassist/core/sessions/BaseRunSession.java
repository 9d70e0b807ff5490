/*
 * Holds the state of one run session: a string node reference, two lists of Long node references,
 * and the EcProject it belongs to. The setters store the caller's lists and strings as given, so
 * the caller and this session share the same list objects. getNodeRefsStr turns nodeRef into
 * decimal strings, and setProject looks up the session's EcProject from an Eclipse CDT project.
 */
package com.raltetor.svassist.core.sessions;

import com.raltetor.svassist.core.project.EcProject;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.cdt.core.model.ICProject;

public class BaseRunSession
{ 
    
    ////////////////////////////fields///////////////////////////////////
    
    protected  String vhdlNodeRef;
    
    /**
     * The constructor starts this as an empty list. setNodeRef may replace it with null, and
     * getNodeRefsStr then returns an empty array.
     */
    protected  ArrayList<Long> nodeRef;
    
    /**
     * The constructor starts this as an empty list, and setLastFilesNodeRef replaces the list
     * object itself.
     */
    protected  ArrayList<Long> lastFilesNodeRef;
    
    /**
     * Stays null until setProject runs, so getProjectName returns null before then.
     */
    protected  EcProject project;
    
    protected  static  String emptyText       = "";
    
    private    static  int[]  intBuffer;
    
    static
    {
        // the shared buffer starts out as a two-element array
        setIntBuffer(new int[2]);
    }
    
    /////////////////////////////fields//////////////////////////////////
    

    ////////////////////////////public api///////////////////////////////////
    
    public BaseRunSession()
    {
        int[] IntBuffer = getIntBuffer();

        vhdlNodeRef              = null;
        nodeRef                  = new ArrayList<Long>();
        lastFilesNodeRef         = new ArrayList<Long>();

        if (IntBuffer == null)
            EcProjectManager.setUpdateFlags(new int[5]);
    }
    
    public ArrayList<Long> getNodeRef()
    {
        return nodeRef;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show up in
     * getNodeRefsStr.
     */
    public void setNodeRef(ArrayList<Long> nodeRef)
    {
        this.nodeRef = nodeRef;
    }
    
    /**
     * Sizes the result from nodeRef and counts a null list as zero. Each element is then converted
     * in iteration order, so a list of 7 and 42 gives the strings "7" and "42", and an empty or
     * null list gives a zero-length array.
     */
    public String[] getNodeRefsStr() 
    {
        int[] IntBuffer; 
        int  i          = 0;
        String[] refs   = new String[ nodeRef != null ? nodeRef.size() : 0 ];

        IntBuffer = getIntBuffer(); 
        
        if ( refs.length != 0 )
        {
            Iterator<Long> it = nodeRef.iterator();
            
            while (it.hasNext()) 
            {
                refs[i++] = String.valueOf(it.next());
            }
        }

        if (EcProjectManager.getUpdateFlags() == null)
            setIntBuffer(new int[3]);

        return refs;
    }

    public String getVhdlNodeRef()
    {
        return vhdlNodeRef;
    }

    public void setVhdlNodeRef(String vhdlNodeRef)
    {
        this.vhdlNodeRef = vhdlNodeRef;
    }

    public ArrayList<Long> getLastFilesNodeRef()
    {
        return lastFilesNodeRef;
    }

    public void setLastFilesNodeRef(ArrayList<Long> lastFilesNodeRef)
    {
        this.lastFilesNodeRef = lastFilesNodeRef;
    }
    
    /**
     * Uses the CDT project's underlying IProject to ask EcProjectManager for the matching
     * EcProject. Passing null here throws a NullPointerException.
     */
    public void setProject(ICProject project)
    {
       this.project = EcProjectManager.getProject(project.getProject()); 
    }
    
    public String getProjectName()
    {
        // Returns null, not an empty name, when no project is set.
        return (project != null)? project.getName() : null;
    }
    
    public EcProject getProject()
    {
        return project;
    }
    
    public static void setIntBuffer(int[] intBuffer) {
		BaseRunSession.intBuffer = intBuffer;
	}

	public static int[] getIntBuffer() {
		return intBuffer;
	}
    
    ////////////////////////////public///////////////////////////////////
    
}
