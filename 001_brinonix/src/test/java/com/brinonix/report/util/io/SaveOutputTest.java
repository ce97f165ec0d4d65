/*
 * Checks the two helpers used when a rendered chart is saved. One collects image sources from HTML
 * bytes in document order; the other writes files into a zip stream under their own names, or
 * copies a single file to a plain stream.
 */
package com.brinonix.report.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinonix.report.util.html.parser.HTMLParser;
import com.brinonix.report.util.io.zip.ZipWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the wizard's save of a chart does with the rendered HTML.
 */
public class SaveOutputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imageSourcesAreReadInOrder() throws Exception {
		// Mixes tag case, quote styles and an img without src. The expected list keeps the percent
		// escape as written, turns &amp; into &, and leaves out the tag that has no src.
		String html = "<html><body><div><img src=\"/quickReport/temp/a1.png\" alt=x>"
				+ "<IMG SRC='/quickReport/temp/b%202.jpg?x=1&amp;y=2'/><img alt=none></div></body></html>";
		assertEquals(Arrays.asList("/quickReport/temp/a1.png", "/quickReport/temp/b%202.jpg?x=1&y=2"),
				HTMLParser.getImageSourceLocations(html.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void filesAreZippedUnderTheirNames() throws Exception {
		File a = tmp.newFile("a.png");
		File b = tmp.newFile("b.png");
		Files.write(a.toPath(), new byte[] { 1, 2, 3 });
		// An empty file must still get its own entry, read back as zero bytes.
		Files.write(b.toPath(), new byte[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipWriter.writeFilesToZipStream(Arrays.asList(a, b), out);

		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("a.png", zip.getNextEntry().getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, zip.readAllBytes());
		assertEquals("b.png", zip.getNextEntry().getName());
		assertArrayEquals(new byte[0], zip.readAllBytes());
		assertNull(zip.getNextEntry());

		// Resetting reuses the buffer, so only the single file's bytes are compared.
		out.reset();
		Writer.writeFileToStream(a, out);
		assertArrayEquals(new byte[] { 1, 2, 3 }, out.toByteArray());
	}
}
