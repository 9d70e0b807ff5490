package com.raltetor.svassist.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.raltetor.svassist.common.ipc.EcServerSocket;
import com.raltetor.svassist.common.ipc.IEcSocketConnectionChangeListener;
import com.raltetor.svassist.core.EcCorePlugin;
import com.raltetor.svassist.core.designChecker.DesignCheckerBaseRunSession;
import com.raltetor.svassist.core.designChecker.DesignCheckerBaseRunSession.RunningMode;
import com.raltetor.svassist.core.designChecker.DesignCheckerBaseRunSession.RunningStyle;
import com.raltetor.svassist.core.designChecker.DesignCheckerBatchRunSession;
import com.raltetor.svassist.core.designChecker.DesignCheckerCallbacks;
import com.raltetor.svassist.core.designChecker.DesignCheckerInvoker;
import com.raltetor.svassist.core.designChecker.DesignCheckerMessageBuilder;
import com.raltetor.svassist.core.designChecker.DesignCheckerRunSession;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcBuildManager;
import com.raltetor.svassist.core.utils.EcRunBuildTask;

/**
 * Design check sessions, the design checker's messages and the lint Tcl bridge. The design
 * checker program is not served: its command line comes from the native engine ({"", ""} here) and is cut
 * with a hidden delimiter, its connection header and command words are hidden too; all are "".
 */
@ExtendWith(Equinox.class)
class DesignCheckerTest {

	private static final DesignCheckerInvoker invoker = DesignCheckerInvoker.getInstance();

	/** An HDL project made by the plug-in over a temp folder with a few HDL files. */
	private static ICProject project(String name) throws Exception {
		Path dir = Files.createTempDirectory(name);
		Files.writeString(dir.resolve("top.v"), "module top(input a, output b);\n  assign b = a;\nendmodule\n");
		Files.writeString(dir.resolve("sub.sv"), "module sub; logic c; endmodule\n");
		Files.writeString(dir.resolve("pkg.vhd"), "entity pkg is end;\n");
		EcProjectManager.internalCreateCerteProject(name, dir.toString(), null, new NullProgressMonitor(), false);
		EcProjectManager.createProject(name, dir.toString() + File.separator, new NullProgressMonitor());
		return EcProjectManager.getCProject(name);
	}

	/** The build of the design check run ends, as EcRunBuildTask tells its listeners. */
	private static void buildEnds(String projectName, boolean success) {
		new EcRunBuildTask(projectName, "make", new String[] { "true" }, ".", false, true).notifyRunBuildCompleted(success);
	}

	/** The exceptions the plug-in logs while the action runs. */
	private static List<Throwable> loggedExceptions(Runnable action) {
		List<Throwable> logged = new CopyOnWriteArrayList<>();
		ILogListener listener = (IStatus status, String plugin) -> {
			if (status.getException() != null)
				logged.add(status.getException());
		};
		Platform.addLogListener(listener);
		try {
			action.run();
		} finally {
			Platform.removeLogListener(listener);
		}
		return logged;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** Records what EcServerSocket tells its listeners, as "event port [message]". */
	private static List<String> socketEvents() {
		List<String> events = new CopyOnWriteArrayList<>();
		EcServerSocket.getInstance().addSocketConnectionChangeListener(new IEcSocketConnectionChangeListener() {
			public void socketConnectionAccepted(int port) { events.add("accepted " + port); }
			public void socketConnectionOpened(int port) { events.add("opened " + port); }
			public void socketConnectionClosed(int port) { events.add("closed " + port); }
			public void socketConnectionMeesageReceived(int port, String message) { events.add("message " + port + " " + message); }
			public void abortClient() { events.add("abort"); }
		});
		return events;
	}

	@Test
	void interactiveRunThenDesignCheckerStart() throws Exception {
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(project("dcInteractive"));
		// the engine runs the design-check build with the tool of the project's active configuration
		EcBuildManager.setProjectActiveBuildCfg("dcInteractive", "dc");
		EcBuildManager.setProjBldCfgToolCmdTemplate("dcInteractive", "dc", "check", "sleep 1");
		session.runAnalysis(false, RunningStyle.TP);
		assertEquals(RunningMode.INTERACTIVE, DesignCheckerBaseRunSession.getLastRunningMode());
		assertTrue(session.isLastRunningStyleTP());
		assertTrue(invoker.isDcSessionRunning());
		assertEquals(1, DesignCheckerInvoker.getLintSemaphore());

		// the build ends: the session starts the design checker, whose command line can't be cut (hidden delimiter)
		waitFor(() -> !invoker.isDcSessionRunning());
		assertEquals(0, DesignCheckerInvoker.getLintSemaphore());
		assertFalse(invoker.isDcIpcConnectionEstablished());
	}

	@Test
	void interactiveRunRules() throws Exception {
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(project("dcInteractiverules"));
		IFile file = EcProjectManager.getProjectHandle("dcInteractiverules").getFile("top.v");
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		EcCorePlugin.addMarker(file, EcCorePlugin.ERROR_MARKER, 2, "old violation", "top.v", "1");
		session.addToResourcesHoldingViolations(file);
		invoker.analysisCompleted();

		// a run with a build first: the old violations go; it does not mark the check session running
		session.runAnalysis(true, RunningStyle.NONE);
		assertEquals(0, file.findMarkers(null, true, IResource.DEPTH_ZERO).length);
		assertFalse(session.isResourceHoldingViolations(file));
		assertFalse(invoker.isDcSessionRunning());
		assertFalse(session.isLastRunningStyleTP());

		// a failed build does not start the design checker
		session.runAnalysis(false, RunningStyle.NONE);
		List<Throwable> logged = loggedExceptions(() -> buildEnds("dcInteractiverules", false));
		assertTrue(logged.stream().noneMatch(e -> e instanceof ArrayIndexOutOfBoundsException), logged.toString());
		assertTrue(invoker.isDcSessionRunning());
		assertEquals(1, DesignCheckerInvoker.getLintSemaphore());
	}

	@Test
	void runsWithoutOpenProjectDoNothing() throws Exception {
		ICProject project = project("dcClosed");
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		DesignCheckerBatchRunSession batch = DesignCheckerBatchRunSession.getInstance();
		session.setProject(project);
		session.runAnalysis(true, RunningStyle.TP);
		project.getProject().close(null);
		session.setProject(project);
		batch.setProject(project);
		assertNull(session.getProjectName());

		session.runAnalysis(false, RunningStyle.NONE);
		batch.runAnalysis(RunningStyle.NONE);
		assertEquals(RunningMode.INTERACTIVE, DesignCheckerBaseRunSession.getLastRunningMode());
		assertEquals(RunningStyle.TP, DesignCheckerBaseRunSession.getLastRunningStyle());
	}

	@Test
	void batchRunStopsAtItsUIJob() throws Exception {
		DesignCheckerBatchRunSession batch = DesignCheckerBatchRunSession.getInstance();
		batch.setProject(project("dcBatch"));
		invoker.analysisCompleted();
		batch.runAnalysis(RunningStyle.TP);
		assertEquals(RunningMode.BATCH, DesignCheckerBaseRunSession.getLastRunningMode());
		assertEquals(RunningStyle.TP, DesignCheckerBaseRunSession.getLastRunningStyle());
		assertFalse(invoker.isDcSessionRunning()); // the engine checks the sources itself
		assertEquals(1, DesignCheckerInvoker.getLintSemaphore());

		buildEnds("dcBatch", false); // nothing to hand on
		// the opened files go on in a UIJob: its class can't load without the workbench's class loader
		assertThrows(LinkageError.class, () -> buildEnds("dcBatch", true));
		assertEquals(1, DesignCheckerInvoker.getLintSemaphore()); // no design checker process started
	}

	@Test
	void initializeListensAndRunsTheCommand() throws Exception {
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(project("dcInit"));
		// the command (first part of the engine's command line) is "": it can't run
		List<Throwable> logged = loggedExceptions(session::initializeDesignChecker);
		assertTrue(logged.stream().anyMatch(e -> e instanceof IOException && e.getMessage().contains("Cannot run program")), logged.toString());
		assertTrue(EcServerSocket.getInstance().isListening());
		Map<String, String> env = EcServerSocket.getInstance().getSocketEnvironment(false);
		assertTrue(InetAddress.getByName(env.get("EC_SERVER_HOST")).isLoopbackAddress());
		assertFalse(invoker.isDcIpcConnectionEstablished());
	}

	@Test
	void socketMessagesWithoutTheHeaderToken() throws Exception {
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(project("dcSocket"));
		session.runAnalysis(false, RunningStyle.NONE);
		List<String> events = socketEvents();
		Map<String, String> env = EcServerSocket.getInstance().getSocketEnvironment(true);
		Socket client = new Socket(env.get("EC_SERVER_HOST"), Integer.parseInt(env.get("EC_SERVER_PORT")));
		int port = client.getLocalPort();
		try (client) {
			OutputStream out = client.getOutputStream();
			// a 16-character header, then a message whose command word is "" (as the semaphore's is here)
			out.write("0016DESIGNCHECKR\n ready\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			waitFor(() -> events.contains("message " + port + "  ready"));
			assertEquals(List.of("accepted " + port, "opened " + port, "message " + port + " 0016DESIGNCHECKR", "message " + port + "  ready"),
					events.stream().filter(e -> e.matches("\\w+ " + port + "( .*)?")).toList());

			// no header token matches "": the invoker does not take the connection, so nothing reaches it
			assertEquals(0, invoker.getDcIpcRemotePort());
			assertFalse(invoker.isDcIpcConnectionEstablished());
			assertEquals(1, DesignCheckerInvoker.getLintSemaphore());
			DesignCheckerMessageBuilder.rerunOperation("dcSocket");
			DesignCheckerMessageBuilder.evaluateLintTcl("puts hello");
			DesignCheckerMessageBuilder.selectProjectPolicy("dcSocket", "policy");
			// once the control flag is set (enabling pragma exclusion sets it), no opened files is still no files
			DesignCheckerBaseRunSession.setControlFlag("");
			try {
				DesignCheckerMessageBuilder.setFilesOpenedInEditor(new Vector<>());
			} finally {
				DesignCheckerBaseRunSession.setControlFlag(null);
			}
			client.setSoTimeout(300);
			InputStream in = client.getInputStream();
			assertThrows(SocketTimeoutException.class, () -> in.read());
		}
		waitFor(() -> events.contains("closed " + port));
	}

	@Test
	void childProcessFindsTheServer() throws Exception {
		List<String> events = socketEvents();
		// the engine's environment pairs start after the command line and its delimiter: A=B is not one
		ProcessBuilder builder = invoker.setupDesignCheckerProcessBuilder(new String[] { "/bin/bash", "-c",
				"exec 3<>/dev/tcp/$EC_SERVER_HOST/$EC_SERVER_PORT && echo \"child $DC_PAIR ${A-none}\" >&3" },
				new String[] { "A", "B", "DC_PAIR", "pair" });
		assertEquals(new File("/bin"), builder.directory());
		Process child = builder.start();
		assertEquals(0, child.waitFor());
		waitFor(() -> events.stream().anyMatch(e -> e.endsWith(" child pair none")));
	}

	@Test
	void callbackRules() throws Exception {
		ICProject project = project("dcSocketcalls");
		DesignCheckerRunSession session = DesignCheckerRunSession.getInstance();
		session.setProject(project);
		DesignCheckerInvoker.setLintSemaphore(3);
		// the semaphore word and its report word are hidden (""): " x" counts one down, "  x" clears
		DesignCheckerCallbacks.callBacks(" done");
		assertEquals(2, DesignCheckerInvoker.getLintSemaphore());
		DesignCheckerCallbacks.callBacks("summary"); // no command word is "summary" here
		assertEquals(2, DesignCheckerInvoker.getLintSemaphore());
		DesignCheckerCallbacks.callBacks("  done");
		assertEquals(0, DesignCheckerInvoker.getLintSemaphore());
		DesignCheckerCallbacks.callBacks(" done");
		assertEquals(0, DesignCheckerInvoker.getLintSemaphore());

		// no message is handled while the session's project is not open
		DesignCheckerInvoker.setLintSemaphore(3);
		project.getProject().close(null);
		session.setProject(project);
		DesignCheckerCallbacks.callBacks(" done");
		assertEquals(3, DesignCheckerInvoker.getLintSemaphore());
	}

	@Test
	void lintTclWaitsForTheDesignChecker() throws Exception {
		DesignCheckerRunSession.getInstance().setProject(project("dcLint"));
		DesignCheckerInvoker.setLintSemaphore(0);
		assertEquals(1, DesignCheckerInvoker.evaluateLintTcl("set a 1")); // queued: no connection
		assertEquals(1, DesignCheckerInvoker.evaluateLintTcl("set b 2"));
		assertEquals(2, DesignCheckerInvoker.getLintSemaphore());
		DesignCheckerCallbacks.callBacks(" evaluated"); // the design checker answers one
		assertEquals(1, DesignCheckerInvoker.getLintSemaphore());

		// the lint make is done: the design checker can't start (hidden delimiter), the semaphore clears
		List<Throwable> logged = loggedExceptions(DesignCheckerInvoker::postLintMake);
		assertTrue(logged.stream().anyMatch(e -> e instanceof ArrayIndexOutOfBoundsException), logged.toString());
		assertEquals(0, DesignCheckerInvoker.getLintSemaphore());
	}
}
