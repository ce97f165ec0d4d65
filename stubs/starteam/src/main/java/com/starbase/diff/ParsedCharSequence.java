// Stand-in for the StarTeam SDK's ParsedCharSequence: a text file read as lines.
package com.starbase.diff;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class ParsedCharSequence {
	final List<String> lines;

	public ParsedCharSequence(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		lines = new BufferedReader(new StringReader(text)).lines().collect(Collectors.toList());
	}

	public int size() {
		return lines.size();
	}
}
