package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.core.sessions.BaseRunSession;
import com.raltetor.svassist.core.utils.EcRunBuildTask;

import java.util.ArrayList;

/**
 * What the interactive and the batch design checker sessions share: how
 * the current run was started, what the last run was, and the start of a
 * run through the DesignCheckerInvoker.
 */
public abstract class DesignCheckerBaseRunSession extends BaseRunSession implements EcRunBuildTask.IEcBuildChangeListener
{
    public enum RunningMode { INTERACTIVE, BATCH, INITIALIZE }

    public enum RunningStyle { NONE, TP }

    /**
     * Set for development runs of the design checker.
     */
    public static boolean devMode = false;

    private static String controlFlag = null;

    private static RunningStyle lastRunningStyle = RunningStyle.NONE;

    private static RunningMode lastRunningMode = null;

    protected RunningStyle runStyle = RunningStyle.NONE;

    protected RunningMode runMode = null;

    ////////////////////////////public api///////////////////////////////////

    public static String getControlFlag()
    {
        return controlFlag;
    }

    public static void setControlFlag(String flag)
    {
        controlFlag = flag;
    }

    public static RunningStyle getLastRunningStyle()
    {
        return lastRunningStyle;
    }

    public static RunningMode getLastRunningMode()
    {
        return lastRunningMode;
    }

    public boolean isLastRunningStyleTP()
    {
        return lastRunningStyle == RunningStyle.TP;
    }

    /**
     * Called when the build of the run ends: starts the design checker and
     * handles the opened files, as the session does.
     */
    @Override
    public void postRunBuild(boolean success)
    {
        startDesignChecker(success);
        handleOpenedFiles(success);
    }

    ////////////////////////////protected///////////////////////////////////

    /**
     * Starts a run: a run without nodes set checks an empty node list.
     */
    protected void prepareRun()
    {
        if (nodeRef == null)
            nodeRef = new ArrayList<Long>();
    }

    /**
     * The batch session's name for prepareRun.
     */
    protected void initSession()
    {
        prepareRun();
    }

    /**
     * Records the style, mode and nodes of this run as the last ones and
     * starts the analysis of the project.
     */
    protected void startRun(boolean batch, boolean runBuild)
    {
        lastRunningStyle = runStyle;
        lastRunningMode  = runMode;
        lastFilesNodeRef = (nodeRef != null) ? new ArrayList<Long>(nodeRef) : new ArrayList<Long>();

        DesignCheckerInvoker.getInstance().runAnalysis(getProjectName(), runBuild, batch);
    }

    protected void startDesignChecker(boolean needsToBeBuilt)
    {
    }

    protected void handleOpenedFiles(boolean runHandleOpenedFiles)
    {
    }
}
