// Stand-in for the StarTeam SDK's ConsoleWriter: writes an edit list as text; removed lines start
// with "-", added ones with "+", context lines with a blank.
package com.starbase.diff;

import java.io.IOException;
import java.io.Writer;

public class ConsoleWriter {
	private final Writer out;
	private final boolean lineNumbers;
	private final int before, after;
	private final ParsedCharSequence source, target;

	/** before and after: context lines around each change. */
	public ConsoleWriter(Writer out, boolean lineNumbers, int before, int after, ParsedCharSequence source,
			ParsedCharSequence target) {
		this.out = out;
		this.lineNumbers = lineNumbers;
		this.before = before;
		this.after = after;
		this.source = source;
		this.target = target;
	}

	public void write(EditList list, int sourceSize, int targetSize) throws IOException {
		for (Edit e : list.getChanges()) {
			out.write("@@ -" + (e.startSource() + 1) + "," + (e.endSource() - e.startSource()) + " +"
					+ (e.startTarget() + 1) + "," + (e.endTarget() - e.startTarget()) + " @@\n");
			lines(" ", source, Math.max(0, e.startSource() - before), e.startSource());
			lines("-", source, e.startSource(), e.endSource());
			lines("+", target, e.startTarget(), e.endTarget());
			lines(" ", source, e.endSource(), Math.min(sourceSize, e.endSource() + after));
		}
		out.flush();
	}

	private void lines(String mark, ParsedCharSequence text, int from, int to) throws IOException {
		for (int i = from; i < to; i++)
			out.write(mark + (lineNumbers ? String.format("%4d ", i + 1) : " ") + text.lines.get(i) + "\n");
	}
}
