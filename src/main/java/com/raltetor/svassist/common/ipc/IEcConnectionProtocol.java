package com.raltetor.svassist.common.ipc;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * How messages are written to and read from a connection of the EcServerSocket.
 */
public interface IEcConnectionProtocol {

	/**
	 * Sends the message to the client connected from the port.
	 */
	void processInput(int port, String message) throws IOException;

	/**
	 * Forgets the reading state of the connection (it ended).
	 */
	void resetSocketReader();

	/**
	 * @return the next message read from the connection, or null at its end
	 */
	String readMessage(BufferedReader reader) throws IOException;
}
