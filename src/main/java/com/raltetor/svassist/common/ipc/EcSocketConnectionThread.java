/*
 * Runs one client connection of the EcServerSocket on its own daemon thread. It reads UTF-8 lines
 * until the stream ends and reports the opening, each line and the close to the server under the
 * client's port; send writes a line back.
 */
package com.raltetor.svassist.common.ipc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.raltetor.svassist.common.util.EcLog;

/**
 * Reads the messages of one client of the EcServerSocket, one per line, and hands them to its
 * listeners.
 */
public class EcSocketConnectionThread extends Thread {

	private final EcServerSocket server;
	private final Socket socket;
	private final int port;
	private final BufferedReader socketReader;
	private final Writer socketWriter;

	EcSocketConnectionThread(EcServerSocket server, Socket socket) throws IOException {
		super("EcSocketConnection " + socket.getPort());
		setDaemon(true);
		this.server = server;
		this.socket = socket;
		this.port = socket.getPort();
		this.socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		this.socketWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	public boolean isSocketConnected() {
		return socket.isConnected() && !socket.isClosed();
	}

	public BufferedReader getSocketReader() {
		return socketReader;
	}

	/**
	 * Synchronized so lines sent from several threads do not interleave; the flush delivers each
	 * line at once.
	 */
	synchronized void send(String message) throws IOException {
		socketWriter.write(message);
		socketWriter.write('\n');
		socketWriter.flush();
	}

	@Override
	public void run() {
		try {
			server.connectionOpened(port);
			String message;
			// readLine gives null once the client closes its side, which ends the loop without an
			// error.
			while ((message = socketReader.readLine()) != null) {
				server.messageReceived(port, message);
			}
		} catch (IOException e) {
			EcLog.debug(e.toString());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				EcLog.debug(e.toString());
			}
			// Runs on a normal end or a failure alike, so listeners hear of the close and the
			// server drops this port's entry.
			server.connectionClosed(port);
		}
	}
}
