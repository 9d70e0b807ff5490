package com.raltetor.svassist.common.ipc;

import java.io.IOException;

/**
 * How messages are written to a connection of the EcServerSocket.
 */
public interface IEcConnectionProtocol {

	/**
	 * Sends the message to the client connected from the port.
	 */
	void processInput(int port, String message) throws IOException;

	/**
	 * Called when the connection ended: forgets what the protocol kept of it.
	 */
	void resetSocketReader();
}
