package com.raltetor.svassist.common.ipc;

/**
 * Told about the connections of the EcServerSocket, each known by the client's port.
 */
public interface IEcSocketConnectionChangeListener {

	/** A client connected; its connection thread does not run yet. */
	void socketConnectionAccepted(int port);

	/** The connection thread runs; called on it before it reads any message. */
	void socketConnectionOpened(int port);

	/** The connection ended. */
	void socketConnectionClosed(int port);

	/** A message came from the client. */
	void socketConnectionMeesageReceived(int port, String message);

	/** The server socket stopped: its clients cannot reach the plug-in any longer. */
	void abortClient();
}
