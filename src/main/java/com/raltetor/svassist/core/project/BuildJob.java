/*
 * Runs an Eclipse build as a background job, either for the whole workspace or for one project.
 * run times the work with a benchmark helper and hands off to runOperation. runOperation wraps
 * buildProject in a single workspace operation locked on the workspace root, turns a cancel into a
 * cancel status, and logs a core failure before returning its status. For a project with a set of
 * paths, each path is resolved to a resource and touched before the project build, so the
 * incremental builder treats those resources as changed.
 */
package com.raltetor.svassist.core.project;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class BuildJob extends Job {
	IWorkspace workspace;
	IProject project;
	int buildKind;
	/**
	 * Starts as an empty set; the path-set constructor replaces it with the caller's set, which is
	 * read only when the build runs, and buildProject tolerates null.
	 */
	Set<String> paths = new HashSet<String>();


	/**
	 * Workspace-wide build: project stays null, so buildProject calls workspace.build with the
	 * given kind.
	 */
	public BuildJob(int kind) {
		this(strings[3], kind); //$NON-NLS-1$
	}

	public BuildJob(IProject project, int kind) {
		this(strings[1] + project.getName(), kind); //$NON-NLS-1$
		this.project = project;
	}

	/**
	 * The kind is fixed to incremental because the point is to rebuild after the given paths are
	 * touched.
	 */
	public BuildJob(IProject project, Set<String> paths) {
		this(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
		this.paths = paths;
	}

	/**
	 * Every public constructor ends here; the rule on the workspace root keeps this job from
	 * running alongside any job whose rule conflicts with the root.
	 */
	private BuildJob(String name, int kind) {
		super(name);
		this.workspace = ResourcesPlugin.getWorkspace();
		this.setRule(workspace.getRoot());
		this.buildKind = kind;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected IStatus run(IProgressMonitor monitor) {
		// endBenchmark is called only when accumulateBenchmark reported true, so the two calls
		// stay paired.
		final boolean benchmark = EcEclipseUtils.accumulateBenchmark(strings[0]); //$NON-NLS-1$
		IStatus result = null;

		result = runOperation(monitor);
		if (benchmark)
			EcEclipseUtils.endBenchmark(strings[2]); //$NON-NLS-1$
		return result;
	}

	protected IStatus runOperation(IProgressMonitor monitor) {
		try {
			try {
				// One workspace operation on the root; a cancel marks the operation canceled
				final IStatus[] status = new IStatus[1];
				// workspace.run returns nothing, so the lambda's status is carried out through the
				// one-element array.
				workspace.run(operationMonitor -> status[0] = buildProject(operationMonitor),
						workspace.getRoot(), IResource.NONE, monitor);
				return status[0];
			} catch (final OperationCanceledException e) {
				return Status.CANCEL_STATUS;
			}
		} catch (CoreException e) {
			EcLog.exception(e);
			return e.getStatus();
		}
	}

	/**
	 * Lets callers that wait for or cancel the manual-build family include this job.
	 */
	public boolean belongsTo(Object family) {
		return family.equals(ResourcesPlugin.FAMILY_MANUAL_BUILD);
	}

	protected IStatus buildProject(IProgressMonitor monitor) throws CoreException {
		boolean skipChecks = EcVirtualFoldersManager.isSkipChecks();
		if (project == null) {
			workspace.build(buildKind, monitor);
		} else {
			if (paths != null && !paths.isEmpty()) {
				Iterator<String> iterator = paths.iterator();
				// When checks are skipped, the first path is taken without asking hasNext()
				boolean skipHasNext = skipChecks;
				while (skipHasNext || iterator.hasNext()) {
					skipHasNext = false;
					String path = iterator.next();
					IResource resource = null;

					boolean[] hasLinks = new boolean[1];
					// A path that resolves to null is skipped; only found resources are touched.
					resource = EcEclipseUtils.resolvePath(path, project, workspace, hasLinks);
					try {
						if (resource != null) {
							// Touching marks the resource changed for the incremental build; a
							// failure on one path is logged and the loop continues with the rest.
							resource.touch(monitor);
						}
					} catch (CoreException e) {
						EcLog.exception(e);
					}
				}
			}
			// The project build runs only after every path has been handled, with the kind chosen
			// at construction.
			project.build(buildKind, monitor);
		}
		return Status.OK_STATUS;
	}



	/**
	 * An empty name means a workspace-wide job with no project.
	 */
	public String getProjectName() {
		if (project == null) {
			return ""; //$NON-NLS-1$
		}
		return project.getName();
	}

	// Strings are stored XOR-encoded and decoded when the class is loaded.
	private static final String[] strings;

	/**
	 * XORs each char in place with key ^ mask, where the mask is picked by position modulo 7, and
	 * returns the interned result; position 8, for example, uses the case 1 mask.
	 */
	private static String decodeString(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0: mask = 113; break;
				case 1: mask = 71; break;
				case 2: mask = 74; break;
				case 3: mask = 95; break;
				case 4: mask = 6; break;
				case 5: mask = 92; break;
				default: mask = 86; break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * A one-char string gets an extra XOR before decodeString runs.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x56;
		return chars;
	}

	static {
		// Walks the encoded text chunk by chunk: each chunk after the first is preceded by a char
		// giving its length, and each decoded chunk fills the next slot of the four-slot array.
		String[] decoded = new String[4];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\b';
		int index = -1;
		outer: while (true) {
			if (length == 0) { strings = decoded; break; }
			int key = 126;
			index++;
			String chunk = encoded.substring(index, index + chunkLength);
			int phase = -1;
			while (true) {
				String value = decodeString(key, toXorChars(chunk));
				switch (phase) {
					case 0:
						decoded[count++] = value;
						if ((index += chunkLength) < length) {
							chunkLength = encoded.charAt(index);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((index += chunkLength) < length) {
							chunkLength = encoded.charAt(index);
							continue outer;
						}
						encoded = "";
						length = "".length();
						chunkLength = '\b';
						index = -1;
						break;
				}
				key = 91;
				index++;
				chunk = encoded.substring(index, index + chunkLength);
				phase = 0;
			}
		}
	}

}
