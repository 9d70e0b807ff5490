package com.raltetor.svassist.common.ipc;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * One message per line, both ways. The client's first line starts with its 16-character connection
 * header (4 characters, then its token), which is not part of a message.
 */
public class EcSystemConnectionProtocol implements IEcConnectionProtocol {

	private static final int HEADER_LENGTH = 16;

	/** Whether the header of the current connection was read */
	private boolean headerRead = false;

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
		headerRead = false;
	}

	@Override
	public String readMessage(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line != null && !headerRead) {
			headerRead = true;
			line = line.substring(Math.min(HEADER_LENGTH, line.length()));
			if (line.isEmpty()) {
				line = reader.readLine();
			}
		}
		return line;
	}
}
