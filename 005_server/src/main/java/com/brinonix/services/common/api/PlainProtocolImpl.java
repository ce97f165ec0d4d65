/*
 * Frames requests and responses over a buffered connection. readRequest pulls a length-prefixed
 * frame from the connection's read buffer and decodes it into an APIRequest. For a response,
 * writeHeader, writeEntry and writeFooter build it in a reusable in-memory stream, then copy it
 * with its length into the write buffer. The header must come first, and writeFooter refuses when
 * no header is open. After invalidate, every readRequest fails. The static writeValue and
 * readValue form the tagged value codec used by both directions and by the client-side request
 * builder.
 */
package com.brinonix.services.common.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.brinonix.services.common.dbo.AbstractDBO;
import com.brinonix.services.common.io.IBufferedConnection;

/**
 * The plain wire format. Every message is a frame: an int length, then that many bytes.
 * A request frame holds the command, the user id, a short count of flag chars and the chars; a
 * response frame holds the code and flags of writeHeader. Both go on with key/value pairs to the
 * end of the frame. A key is a string; a value is a tag byte and its data (see writeValue). A DBO
 * travels as its toArray, any other collection as a list, an enum as its name.
 */
public class PlainProtocolImpl extends AbstractProtocolImpl {

	public static final int RESPONSE_ERROR = -2147483646;

	private final IBufferedConnection conn;
	/**
	 * Holds a response between writeHeader and writeFooter. It is reset at both ends, so each
	 * response starts empty.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
	private final DataOutputStream dout = new DataOutputStream(out);
	/**
	 * open is true only between writeHeader and writeFooter. valid is cleared by invalidate and
	 * never set again.
	 */
	private boolean open = false;
	private boolean valid = true;

	public PlainProtocolImpl(IBufferedConnection conn) {
		this.conn = conn;
	}

	public APIRequest readRequest(boolean nonBlocking) throws IOException, ProtocolException {
		if (!valid) throw new ProtocolException("ProtocolError");
		ByteBuffer rbuf = conn.getReadBuffer();
		// With fewer than four bytes for the length, non-blocking mode returns null at once.
		// Blocking mode asks fill for them and returns null if fill reports fewer.
		if (rbuf.remaining() < 4 && (nonBlocking || conn.fill(4) < 4)) return null;
		// The length is peeked at the current position without being consumed, so a null return
		// below leaves the buffer as it was for the next call.
		int len = rbuf.getInt(rbuf.position());
		// The minimum of 10 covers command (4), user id (4) and flag count (2). The maximum keeps
		// the whole frame of 4 + len bytes within capacity; for example, a 64-byte buffer accepts
		// len up to 60.
		if (len < 10 || len > rbuf.capacity() - 4) {
			throw new ProtocolException("ProtocolError", "length " + len, null);
		}
		// The same wait rule applies to the whole frame, so a partial frame is left unread.
		if (rbuf.remaining() < len + 4 && (nonBlocking || conn.fill(len + 4) < len + 4)) return null;
		byte[] body = new byte[len];
		// Consumes the length that was only peeked above.
		rbuf.getInt();
		rbuf.get(body);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			int command = in.readInt();
			int uid = in.readInt();
			// A negative short count makes new char[] throw NegativeArraySizeException, which the
			// catch turns into a ProtocolException.
			char[] flags = new char[in.readShort()];
			for (int i = 0; i < flags.length; i++) flags[i] = in.readChar();
			return new APIRequest(command, uid, new String(flags), readEntries(in));
		} catch (IOException | RuntimeException e) {
			throw new ProtocolException("ProtocolError", e.toString(), e);
		}
	}

	public void writeHeader(int code, int flags) throws IOException {
		// Drops the bytes of any earlier response that never reached writeFooter.
		out.reset();
		dout.writeInt(code);
		dout.writeInt(flags);
		open = true;
	}

	public void writeEntry(String key, Object value) throws IOException {
		writeString(dout, key);
		writeValue(dout, value);
	}

	public void writeFooter() throws IOException, ProtocolException {
		if (!open) throw new ProtocolException("ProtocolError", "no response", null);
		open = false;
		byte[] b = out.toByteArray();
		out.reset();
		ByteBuffer wbuf = conn.getWriteBuffer();
		// The length int needs four free bytes, so the buffer is flushed first when fewer remain.
		if (wbuf.remaining() < 4) conn.flush();
		wbuf.putInt(b.length);
		// The body is copied in pieces no larger than the free space, flushing whenever the buffer
		// fills. A response may therefore be larger than the write buffer.
		for (int off = 0; off < b.length;) {
			if (!wbuf.hasRemaining()) conn.flush();
			int n = Math.min(wbuf.remaining(), b.length - off);
			wbuf.put(b, off, n);
			off += n;
		}
		// The last flush sends the remaining bytes, so the response leaves whole at the footer.
		conn.flush();
	}

	public void invalidate() {
		valid = false;
	}

	/** @return the pairs up to the end of in */
	static Map<String, Object> readEntries(DataInputStream in) throws IOException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		// available() on a ByteArrayInputStream counts the unread bytes, so pairs are read exactly
		// to the frame's end. A duplicate key keeps the later value in the first key's position.
		while (in.available() > 0) {
			String key = readString(in);
			values.put(key, readValue(in));
		}
		return values;
	}

	static void writeString(DataOutput out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the char count; for example, "é" is written with
		// length 2.
		out.writeInt(b.length);
		out.write(b);
	}

	static String readString(DataInput in) throws IOException {
		byte[] b = readBytes(in, in.readInt());
		return new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(DataInput in, int n) throws IOException {
		// Bytes are read in chunks of at most 8192. A huge claimed length therefore fails on short
		// input with EOFException instead of allocating that size up front.
		if (n < 0) throw new IOException("Bad length " + n);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(n, 8192)];
		for (int left = n; left > 0;) {
			int k = Math.min(left, chunk.length);
			in.readFully(chunk, 0, k);
			b.write(chunk, 0, k);
			left -= k;
		}
		return b.toByteArray();
	}

	static void writeValue(DataOutput out, Object v) throws IOException {
		// A DBO becomes its toArray and an enum its name before tagging. They arrive as 'A' and
		// 'S' values, and the reader never sees their types.
		if (v instanceof AbstractDBO) {
			v = ((AbstractDBO<?>) v).toArray();
		} else if (v instanceof Enum) {
			v = ((Enum<?>) v).name();
		}
		if (v == null) {
			out.writeByte('N');
		} else if (v instanceof String) {
			out.writeByte('S');
			writeString(out, (String) v);
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			out.writeByte('I');
			out.writeInt(((Number) v).intValue());
		} else if (v instanceof Long) {
			out.writeByte('J');
			out.writeLong((Long) v);
		} else if (v instanceof Double || v instanceof Float) {
			out.writeByte('D');
			out.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof Boolean) {
			out.writeByte('Z');
			out.writeBoolean((Boolean) v);
		} else if (v instanceof Character) {
			out.writeByte('C');
			out.writeChar((Character) v);
		} else if (v instanceof Object[] || v instanceof Collection) {
			Collection<?> c = (v instanceof Collection) ? (Collection<?>) v : Arrays.asList((Object[]) v);
			out.writeByte((v instanceof Collection) ? 'L' : 'A');
			out.writeInt(c.size());
			for (Object o : c) writeValue(out, o);
		} else if (v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			out.writeByte('M');
			out.writeInt(m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				writeValue(out, e.getKey());
				writeValue(out, e.getValue());
			}
		} else if (v instanceof BitSet) {
			byte[] b = ((BitSet) v).toByteArray();
			out.writeByte('B');
			out.writeInt(b.length);
			out.write(b);
		} else {
			// Any other type goes out as its toString under 'S' and reads back as a String.
			out.writeByte('S');
			writeString(out, v.toString());
		}
	}

	static Object readValue(DataInput in) throws IOException {
		// readByte is signed, so a tag byte above 127 yields a negative tag and falls to the
		// default.
		int tag = in.readByte();
		switch (tag) {
		case 'N': return null;
		case 'S': return readString(in);
		case 'I': return in.readInt();
		case 'J': return in.readLong();
		case 'D': return in.readDouble();
		case 'Z': return in.readBoolean();
		case 'C': return in.readChar();
		case 'A':
		case 'L': {
			int n = in.readInt();
			if (n < 0) throw new IOException("Bad count " + n);
			ArrayList<Object> l = new ArrayList<Object>();
			for (int i = 0; i < n; i++) l.add(readValue(in));
			// 'A' reads back as Object[] and 'L' as an ArrayList, matching what writeValue was
			// given.
			return (tag == 'A') ? l.toArray() : l;
		}
		case 'M': {
			int n = in.readInt();
			Map<Object, Object> m = new LinkedHashMap<Object, Object>();
			for (int i = 0; i < n; i++) m.put(readValue(in), readValue(in));
			return m;
		}
		case 'B': {
			byte[] b = readBytes(in, in.readInt());
			return BitSet.valueOf(b);
		}
		default:
			throw new IOException("Bad value tag " + tag);
		}
	}

	/** @return v as text for the log */
	static String show(Object v) {
		// An array is expanded with its nested contents, because an Object[]'s own toString prints
		// only its type and hash.
		return (v instanceof Object[]) ? Arrays.deepToString((Object[]) v) : String.valueOf(v);
	}

	/** Client side: the frame of a request. */
	static byte[] request(int command, Map<String, Object> values, char... flags) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(256);
		DataOutputStream d = new DataOutputStream(b);
		// A placeholder for the length, overwritten once the frame size is known.
		d.writeInt(0);
		d.writeInt(command);
		// User id 0 means the request runs as the connection's own user.
		d.writeInt(0);
		d.writeShort(flags.length);
		for (char c : flags) d.writeChar(c);
		if (values != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				writeString(d, e.getKey());
				writeValue(d, e.getValue());
			}
		}
		byte[] frame = b.toByteArray();
		// The first int becomes the size after itself. For example, a frame with no flags and no
		// values is 14 bytes and stores 10, the minimum readRequest accepts.
		ByteBuffer.wrap(frame).putInt(frame.length - 4);
		return frame;
	}
}
