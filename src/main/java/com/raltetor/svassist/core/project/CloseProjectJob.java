/*
 * Closes one workspace project inside a WorkspaceJob: the constructor stores the job name and the
 * project, and runInWorkspace closes that project when the job runs.
 */
package com.raltetor.svassist.core.project;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
* 
* CloseProjectJob
*
* Workspace job that closes the given project.
*
*/
class CloseProjectJob extends WorkspaceJob
{
  private final IProject project;
  
  CloseProjectJob(String name, IProject project){
    super(name);
    this.project = project;
  }
    
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException{
    // Any failure of the close, not only CoreException, is logged and swallowed, so the job still
    // ends with OK status.
    try{ project.close(EcEclipseUtils.NPM); }
    catch (Exception exception ){ EcLog.exception(exception); }

    return Status.OK_STATUS;
  }
}
