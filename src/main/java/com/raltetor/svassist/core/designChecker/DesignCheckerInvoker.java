/*
 * Drives design check runs and keeps one IPC link to an external checker process. runAnalysis
 * registers this singleton as a socket listener on first non-prebuild use, then hands the work to
 * the native build manager. runDesignChecker either reruns over a live socket or launches a new
 * process whose environment points back at the server socket. When a socket opens, its header is
 * peeked to recognise the checker, that port is adopted and code queued by evaluateLintTcl is
 * flushed; closing that port resets the shared state.
 */
package com.raltetor.svassist.core.designChecker;

import com.raltetor.svassist.common.ipc.EcServerSocket;
import com.raltetor.svassist.common.ipc.EcSocketConnectionThread;
import com.raltetor.svassist.common.ipc.EcSystemConnectionProtocol;
import com.raltetor.svassist.common.ipc.IEcConnectionProtocol;
import com.raltetor.svassist.common.ipc.IEcSocketConnectionChangeListener;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcBuildManagerNative;
import com.raltetor.svassist.core.dll.EcDesignCheckerNative;
import com.raltetor.svassist.core.project.EcProjectManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
* Acts as the singleton controller for communication to and from DesignChecker processes
*/
public class DesignCheckerInvoker implements IEcSocketConnectionChangeListener {

    /**
     * Created lazily by getInstance; every static helper below works on this one object.
     */
    private static DesignCheckerInvoker instance = null;
    private IEcConnectionProtocol protocol = null;
    /**
     * Set once a checker process has been started or initialised, cleared on launch failure or
     * when the adopted socket closes; socketConnectionOpened ignores sockets while it is false.
     */
    private boolean connected = false;
    /**
     * Gates socketConnectionMeesageReceived so messages are only dispatched between a header match
     * and the close of that port.
     */
    private boolean messagesEnabled = true;
    /**
     * Port of the socket whose header matched; zero means no checker link is adopted.
     */
    private int remotePort = 0;
    private boolean sessionRunning = false;
    /**
     * Count of outstanding lint work, changed only under the instance lock except for the
     * unsynchronised read in getLintSemaphore.
     */
    private int lintSemaphore = 1;
    /**
     * Holds code passed to evaluateLintTcl until a connection exists, so nothing is lost while the
     * checker is still starting.
     */
    private Queue<String> pendingLintTcl = new ConcurrentLinkedQueue<String>();

    private DesignCheckerInvoker() {
    }

    public static DesignCheckerInvoker getInstance() {
        if (instance == null) {
            instance = new DesignCheckerInvoker();
        }
        return instance;
    }

    public void runAnalysis(String projectName, boolean prebuild, boolean source) {
        // Only a plain run (neither prebuild nor source) marks a session as running;
        // analysisCompleted or a closed socket clears it.
        if (!source && !prebuild) {
            sessionRunning = true;
        }

        // The protocol and listener registration happen once, on the first non-prebuild run,
        // because protocol stays non-null afterwards.
        if (!prebuild && protocol == null) {
            EcServerSocket.getInstance().addSocketConnectionChangeListener(this);
            protocol = new EcSystemConnectionProtocol();
        }
        
        // Without a live link the counter is reset before incrementing, so it restarts at 1; with
        // a link it simply grows by one.
        upLintSemaphore(!isDcIpcConnectionEstablished());
        EcBuildManagerNative.getInstance().runProjectDesignChecks(projectName, prebuild, source);
    }
    
    public boolean isDcSessionRunning() {
        return sessionRunning;
    }
    
    public void analysisCompleted() {
        EcLog.note(literals[4]);
        sessionRunning = false;
    }
        
    public int getDcIpcRemotePort() {
    	return remotePort;
    }
    
    public boolean isDcIpcConnectionEstablished() {
    	boolean successConnectionEstablished = false;
    	// All three must hold: the server is listening, a process was started, and a checker
    	// socket was adopted.
    	successConnectionEstablished = EcServerSocket.getInstance().isListening()  &&  connected  && remotePort > 0;
    	if (successConnectionEstablished) {
    		
    		//Go deeper to make sure current socket connection is indeed a valid one.
    		EcSocketConnectionThread currentSocketConnectionThread = EcServerSocket.getInstance().getSocketConnectionThread(remotePort);
    		// The port may still be recorded after its thread died or its socket dropped, so those
    		// are checked too.
    		successConnectionEstablished = currentSocketConnectionThread.isAlive()  && currentSocketConnectionThread.isSocketConnected();
      	}    	    	
    	return successConnectionEstablished;
    }
    
    
    
    
    /**
	 * Reruns the design checker through the established IPC connection, or
	 * starts a new design checker process when there is none.
	 */

	public void runDesignChecker() {
		// Attempt to re-use our IPC connection if we can.
		if (isDcIpcConnectionEstablished() ) {
			rerunDesignChecker();
			// In dev mode a fresh process is launched even after a successful rerun.
			if (!DesignCheckerBaseRunSession.devMode)
				return;
		}
		startDesignCheckerProcess();
	}


    private void rerunDesignChecker() {
        String projectName = DesignCheckerRunSession.getInstance().getProjectName();
        // Sends the third element of the split first environment entry to the running checker
        // instead of starting a new process.
        DesignCheckerMessageBuilder.rerunOperation(EcDesignCheckerNative.getInstance().designCheckerEnv(projectName, true)[0].split("")[2]);
    }
    
    
    
	
    /**
     * Builds the launch for the checker with stderr merged into stdout and the working directory
     * set to the executable's folder.
     */
    public ProcessBuilder setupDesignCheckerProcessBuilder(String[] cmd, String[] env) {
        boolean isDev = DesignCheckerBaseRunSession.devMode;
        ProcessBuilder pb = new ProcessBuilder(cmd);

        pb.redirectErrorStream(true);
        Map<String, String> environment = pb.environment();
        pb.directory(new File(cmd[0]).getParentFile());

        // One inherited variable is dropped before the socket settings are added, so the child
        // sees only the values set here.
        environment.remove(literals[7]);
        environment.putAll(EcServerSocket.getInstance().getSocketEnvironment(true));
        if (isDev)
            EcProjectManager.runCounter++;
        // Copies env as name/value pairs from index 2 onward; for example, with entries [c, x, A,
        // 1, B, 2], A=1 and B=2 are set, and outside dev mode the loop checks the bound before
        // each pair.
        for (int i = 2, done = isDev ? 0 : 1;;) {
            if (done != 0) {
                if (i >= env.length)
                    break;
                done = 0;
            } else {
                environment.put(env[i], env[i + 1]);
                i += 2;
                done = 1;
            }
        }

        return pb;
    }
    
    private void startDesignCheckerProcess() {
        try {
            String projectName = DesignCheckerRunSession.getInstance().getProjectName();
            String[] env = EcDesignCheckerNative.getInstance().designCheckerEnv(projectName, true);

            // The first environment entry is split and its first four pieces form the command
            // line.
            String[] splitEnv = env[0].split("");
            String splitEnv0 = splitEnv[0];
            String splitEnv1 = splitEnv[1];
            String splitEnv2 = splitEnv[2];
            String splitEnv3 = splitEnv[3];
            String[] cmd = new String[] { splitEnv0, splitEnv1, splitEnv2, splitEnv3 };
            
        	ProcessBuilder pb = setupDesignCheckerProcessBuilder(cmd, env);
            startProcessWithStreams(pb);
            // Marks the link as expected so the header check in socketConnectionOpened will accept
            // the checker's socket.
            connected = true;
        } catch (IOException e) {
            connected = false;
            sessionRunning = false;
            // A failed launch empties the lint counter so no caller keeps waiting on work that
            // will not run.
            DesignCheckerInvoker.getInstance().downLintSemaphore(true);
            EcLog.exception(literals[1], e);
        } 	catch (Exception e) {
            connected = false;
            sessionRunning = false;
            DesignCheckerInvoker.getInstance().downLintSemaphore(true);
            EcLog.exception(literals[1], e);
        }
    }
    
	/**
	 * Runs the checker once in an initialise mode with two fixed arguments and blocks until it
	 * exits; failures are only logged.
	 */
	public void invokeDesignCheckerInInitialiseMode(String projectName) {
		String[] env = EcDesignCheckerNative.getInstance().designCheckerEnv(projectName, true);
		String cmd = env[0].split("")[0];

		ProcessBuilder processBuilder = setupDesignCheckerProcessBuilder(new String[] { cmd, literals[6], literals[5] }, env);
		Process process;
		try {
			process = startProcessWithStreams(processBuilder);
			process.waitFor();
			connected = true;
		} catch (Exception e) {
			EcLog.exception(e);
		}
	}
    
    /**
     * Both streams are drained on their own threads so the child cannot block on a full pipe; with
     * merged stderr the error stream is normally empty.
     */
    private Process startProcessWithStreams(ProcessBuilder pb) throws IOException {
        Process process = pb.start();
        StreamThread in = new StreamThread(process.getInputStream());
        StreamThread err = new StreamThread(process.getErrorStream());
        in.start();
        err.start();
        return process;
    }
    
    /**
     * Reads a process stream line by line, logging each line at debug level, and closes the reader
     * when the stream ends or fails.
     */
    private class StreamThread extends Thread {
        private InputStream stream = null;
        private String currentLine = null;
        
        public StreamThread(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            boolean isDev = DesignCheckerBaseRunSession.devMode;
            if (stream != null) {
                BufferedReader input = new BufferedReader(new InputStreamReader(stream));
                try {
                    // The flag alternates between reading a line and logging it, so each line read
                    // is logged once before the next read.
                    for (boolean done = isDev ? false : true;;) {
                        if (done) {
                            if ((currentLine = input.readLine()) == null)
                                break;
                            done = false;
                        } else {
                            EcLog.debug(currentLine);
                            done = true;
                        }
                    }
                } catch (IOException e) {
                    EcLog.exception(e);
                } finally {
                    try {
                        input.close();
                    } catch (IOException e) {
                        EcLog.exception(e);
                    }
                }
            }
        }
    }
    
    /**
     * Number of characters peeked from a new socket; characters 4 to 15 are compared with
     * headerToken.
     */
    private static final int HEADER_LENGTH = 16;
    private static final String headerToken = xorDecode(toXorChars(""));
    private static final String[] literals = { xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    
    @Override
    public void socketConnectionAccepted(int port) {
    }

    @Override
    public void socketConnectionOpened(int port) {
        if (!connected) {
            return;
        }
        
        EcSocketConnectionThread socketThread = EcServerSocket.getInstance().getSocketConnectionThread(port);
        if (socketThread != null) {
            BufferedReader socketReader = socketThread.getSocketReader();
            char[] readBuffer = new char[HEADER_LENGTH];
            try {
                // Mark and reset leave the peeked header in the reader, so the protocol registered
                // below still sees the whole first message.
                socketReader.mark(HEADER_LENGTH);
                socketReader.read(readBuffer, 0, HEADER_LENGTH);
                socketReader.reset();
                
                // test for our connection header
                String readBufferStr = String.copyValueOf(readBuffer, 4, 12);
                // A match ignoring case identifies the checker; any other socket is left alone.
                if (readBufferStr.equalsIgnoreCase(headerToken)) {
                    EcLog.debug(literals[2] + port);
                    remotePort = port;
                    messagesEnabled = true;
                    
                	EcServerSocket.getInstance().registerSocketConnectionProtocol(port, protocol);
                	// Sends code queued by evaluateLintTcl before the link existed.
                	flushPendingLintTcl();
                }
            } catch (IOException e) {
                EcLog.exception(e);
            }
        }
    }
    
    /**
     * Assumes runAnalysis has already created the protocol; it targets the adopted port, which is
     * zero when no link exists.
     */
    public void sendMessage(String message) {
        try {
            protocol.processInput(remotePort, message);
        } catch (IOException e) {
            EcLog.exception(e);
        }
    }

    @Override
    public void socketConnectionClosed(int port) {
        // Closes on other ports are ignored so unrelated clients do not tear down the checker
        // state.
        if (port == remotePort) {
        	EcLog.debug(literals[0]);
        	sessionRunning = false;

        	connected = false;
            messagesEnabled = false;
            remotePort = 0;
            // Resets the protocol reader and empties the lint counter before destroying the run
            // session.
            protocol.resetSocketReader();
            DesignCheckerInvoker.getInstance().downLintSemaphore(true);

            DesignCheckerRunSession.getInstance().destroySession();
        }
    }

    @Override
    public void socketConnectionMeesageReceived(int port, String message) {
        // Messages from other ports, or after a close, are dropped.
        if (messagesEnabled && port == remotePort) {
            EcLog.debug(literals[3] + message);
            DesignCheckerCallbacks.callBacks(message);
        }
    }

    @Override
    public void abortClient() {}
    
    /**
     * Outside dev mode, clearAll sets the count to zero, otherwise it decrements a positive count
     * and resets a non-positive one to zero; in dev mode it always ends at zero.
     */
    public synchronized void downLintSemaphore(boolean clearAll) {
        boolean isDev = DesignCheckerBaseRunSession.devMode;
        if (clearAll) {
            lintSemaphore = 0;
            if (!isDev)
                return;
        }
        if (lintSemaphore > 0) {
            lintSemaphore--;
            if (!isDev)
                return;
        }
        lintSemaphore = 0;
    }
    
    /**
     * With clear set the count becomes exactly 1; otherwise it rises by one.
     */
    public synchronized void upLintSemaphore(boolean clear) {
        if (clear) {
            downLintSemaphore(true);
        }
        lintSemaphore++;
    }
    
    /**
     * Overwrites the count under the same lock as the up and down methods.
     */
    public static void setLintSemaphore(int value) {
        DesignCheckerInvoker instance = DesignCheckerInvoker.getInstance();
        synchronized (instance) {
            instance.lintSemaphore = value;
        }
    }
    
    public static int getLintSemaphore() {
        DesignCheckerInvoker instance = DesignCheckerInvoker.getInstance();
        return instance.lintSemaphore;
    }
    
    public static void postLintMake() {
        DesignCheckerRunSession dcRunSession = DesignCheckerRunSession.getInstance();
        dcRunSession.postRunBuild(true);
    }
    
    /**
     * Returns 1 when the code is only queued for a link that does not yet exist, and 0 when the
     * queue was flushed now.
     */
    public static int evaluateLintTcl(String code) {
        DesignCheckerInvoker instance = DesignCheckerInvoker.getInstance();
        // always queue the message; the queue is flushed once the IPC connection is established
        instance.pendingLintTcl.add(code);
        instance.upLintSemaphore(false);
        if (!instance.isDcIpcConnectionEstablished()) {
            return 1;
        }
        
        instance.flushPendingLintTcl();
        return 0;
    }
    
    /**
     * Drains in insertion order; the concurrent queue lets callers add code while a flush is
     * running.
     */
    private void flushPendingLintTcl() {
        String message;
        while ((message = pendingLintTcl.poll()) != null)
            DesignCheckerMessageBuilder.evaluateLintTcl(message);
    }

    /**
     * Only single-character strings are changed here, XOR-ed with 53; longer strings pass through
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] = (char) (c[0] ^ 53);
        return c;
    }

    /**
     * Each character is XOR-ed with one of five keys chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String xorDecode(char[] c) {
        for (int i = 0, l = c.length; i < l; i++)
            c[i] = (char) (c[i] ^ (0 == i % 5 ? 30 : (1 == i % 5 ? 100 : (2 == i % 5 ? 37 : (3 == i % 5 ? 15 : 53)))));
        return new String(c).intern();
    }
}
