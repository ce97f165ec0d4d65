package com.brinonix.services.common.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;

/**
 * The client side of the API: one blocking socket, one request at a time.
 */
public class APIClient implements Closeable {

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	public APIClient(String host, int port) throws IOException {
		this(new Socket(host, port));
	}

	public APIClient(String host, int port, SSLSocketFactory f) throws IOException {
		this(f.createSocket(host, port));
	}

	private APIClient(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	/**
	 * Sends one request and reads its reply.
	 * @return the reply's entries by key
	 * @throws APIException for an error reply; its key is the reply's *error, its arguments the keys
	 *         of the *info messages
	 */
	public synchronized Map<String, Object> call(int command, Map<String, Object> values, char... flags)
			throws IOException, ServiceException {
		out.write(PlainProtocolImpl.request(command, values, flags));
		out.flush();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
		int code = d.readInt();
		d.readInt();
		Map<String, Object> reply = PlainProtocolImpl.readEntries(d);
		if (code == PlainProtocolImpl.RESPONSE_ERROR) {
			Object info = reply.get("*info");
			String[] keys = new String[(info instanceof List) ? ((List<?>) info).size() : 0];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = new MessageDBO().fromArray((Object[]) ((List<?>) info).get(i)).getMessageKey();
			}
			throw new APIException(new MessageDBO(MessageDBO.Severity.ERROR, (String) reply.get("*error"), keys));
		}
		return reply;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException ignore) {
		}
	}
}
