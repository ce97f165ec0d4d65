// Stand-in for the StarTeam SDK's StarTeamDiff: a line diff by longest common subsequence.
package com.starbase.diff;

import java.util.ArrayList;
import java.util.List;

public class StarTeamDiff {
	private static final long MAX_CELLS = 50_000_000L;

	public EditList diff(ParsedCharSequence source, ParsedCharSequence target, BasicCompare compare) throws DiffException {
		List<String> a = source.lines, b = target.lines;
		int n = a.size(), m = b.size();
		if ((long) (n + 1) * (m + 1) > MAX_CELLS)
			throw new DiffException("Too many lines to compare: " + n + " and " + m);
		// lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..]
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--)
			for (int j = m - 1; j >= 0; j--)
				lcs[i][j] = compare.equal(a.get(i), b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
		List<Edit> edits = new ArrayList<>();
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && compare.equal(a.get(i), b.get(j))) {
				i++;
				j++;
				continue;
			}
			int i0 = i, j0 = j;
			while ((i < n || j < m) && !(i < n && j < m && compare.equal(a.get(i), b.get(j))))
				if (j == m || i < n && lcs[i + 1][j] >= lcs[i][j + 1])
					i++;
				else
					j++;
			edits.add(new Edit(i0, i, j0, j));
		}
		return new EditList(edits);
	}
}
