/*
 * Streams the files, in list order, as entries of one archive into the caller's stream. finish
 * writes the archive's end without closing that stream.
 */
package com.brinonix.report.util.io.zip;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files as one zip archive, each entry under the file's name.
 */
public class ZipWriter {

	public static void writeFilesToZipStream(List<File> files, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		for (File file : files) {
			// Only the bare name is used, so two files with the same name from different folders
			// make ZipOutputStream throw ZipException.
			zip.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
		zip.finish();
		zip.flush();
	}
}
