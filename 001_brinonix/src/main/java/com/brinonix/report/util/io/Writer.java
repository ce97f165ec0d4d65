/*
 * Copies a whole file to the stream and flushes it, leaving the stream open for the caller.
 */
package com.brinonix.report.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class Writer {

	public static void writeFileToStream(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
		out.flush();
	}
}
