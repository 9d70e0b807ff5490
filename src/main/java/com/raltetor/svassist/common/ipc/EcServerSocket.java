package com.raltetor.svassist.common.ipc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.raltetor.svassist.common.util.EcLog;

/**
 * The server socket child processes of the plug-in connect back to. It listens on the loopback
 * address only, from the first time a child's environment is asked for. Each client gets an
 * EcSocketConnectionThread, known by the client's port.
 */
public class EcServerSocket {

	/** Environment variables telling a child process where to connect */
	private static final String HOST_VARIABLE = "EC_SERVER_HOST";
	private static final String PORT_VARIABLE = "EC_SERVER_PORT";

	private static EcServerSocket instance = null;

	private ServerSocket serverSocket = null;
	private final Map<Integer, EcSocketConnectionThread> connections = new ConcurrentHashMap<Integer, EcSocketConnectionThread>();
	private final CopyOnWriteArrayList<IEcSocketConnectionChangeListener> listeners = new CopyOnWriteArrayList<IEcSocketConnectionChangeListener>();

	private EcServerSocket() {
	}

	public static synchronized EcServerSocket getInstance() {
		if (instance == null) {
			instance = new EcServerSocket();
		}
		return instance;
	}

	public void addSocketConnectionChangeListener(IEcSocketConnectionChangeListener listener) {
		listeners.addIfAbsent(listener);
	}

	public synchronized boolean isListening() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	/**
	 * @return the connection of the client connected from the port, or null
	 */
	public EcSocketConnectionThread getSocketConnectionThread(int port) {
		return connections.get(port);
	}

	/**
	 * @param startListening start listening first if the server does not listen yet
	 * @return the environment variables telling a child process the address and port to connect to
	 *         (none when the server does not listen)
	 */
	public synchronized Map<String, String> getSocketEnvironment(boolean startListening) {
		if (startListening && !isListening()) {
			startListening();
		}
		Map<String, String> environment = new HashMap<String, String>();
		if (isListening()) {
			environment.put(HOST_VARIABLE, serverSocket.getInetAddress().getHostAddress());
			environment.put(PORT_VARIABLE, String.valueOf(serverSocket.getLocalPort()));
		}
		return environment;
	}

	/**
	 * The protocol writes the messages of the connection from the port. Messages are read line by
	 * line whatever the protocol, so there is nothing to set up.
	 */
	public void registerSocketConnectionProtocol(int port, IEcConnectionProtocol protocol) {
	}

	private void startListening() {
		final ServerSocket server;
		try {
			server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			EcLog.exception(e);
			return;
		}
		serverSocket = server;
		Thread acceptThread = new Thread(() -> acceptConnections(server), "EcServerSocket");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void acceptConnections(ServerSocket server) {
		try {
			while (true) {
				Socket socket = server.accept();
				EcSocketConnectionThread connection = new EcSocketConnectionThread(this, socket);
				int port = socket.getPort();
				connections.put(port, connection);
				fire(listener -> listener.socketConnectionAccepted(port));
				connection.start();
			}
		} catch (IOException e) {
			EcLog.exception(e);
		} finally {
			try {
				server.close();
			} catch (IOException e) {
				EcLog.debug(e.toString());
			}
			fire(listener -> listener.abortClient());
		}
	}

	void connectionOpened(int port) {
		fire(listener -> listener.socketConnectionOpened(port));
	}

	void messageReceived(int port, String message) {
		fire(listener -> listener.socketConnectionMeesageReceived(port, message));
	}

	void connectionClosed(int port) {
		fire(listener -> listener.socketConnectionClosed(port));
		connections.remove(port);
	}

	private void fire(Consumer<IEcSocketConnectionChangeListener> call) {
		for (IEcSocketConnectionChangeListener listener : listeners) {
			try {
				call.accept(listener);
			} catch (RuntimeException e) {
				EcLog.exception(e);
			}
		}
	}
}
