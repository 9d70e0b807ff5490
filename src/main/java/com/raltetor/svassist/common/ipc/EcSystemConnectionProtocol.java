package com.raltetor.svassist.common.ipc;

import java.io.IOException;

/**
 * One message per line, both ways; it keeps nothing of a connection.
 */
public class EcSystemConnectionProtocol implements IEcConnectionProtocol {

	public EcSystemConnectionProtocol() {
	}

	@Override
	public void processInput(int port, String message) throws IOException {
		EcSocketConnectionThread connection = EcServerSocket.getInstance().getSocketConnectionThread(port);
		if (connection == null) {
			throw new IOException("No connection from port " + port);
		}
		connection.send(message);
	}

	@Override
	public void resetSocketReader() {
	}
}
