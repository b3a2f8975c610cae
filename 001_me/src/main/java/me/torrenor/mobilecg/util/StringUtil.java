package me.torrenor.mobilecg.util;

import android.text.TextUtils;

public class StringUtil{
	interface EscapeChar {
		char LT = '<';
		char GT = '>';
		char AMP = '&';
		char APOS = '\'';
		char QUOT = '"';
	}

	/**
	 * Must stay index-aligned with UnescapedXml; escapeXml maps a character to the entity at the
	 * same position.
	 */
	private static char[] EscapeXml = { EscapeChar.LT, EscapeChar.GT,
			EscapeChar.AMP, EscapeChar.APOS, EscapeChar.QUOT };

	interface UnescapeChar {
		String LT = "&lt;";
		String GT = "&gt;";
		String AMP = "&amp;";
		String APOS = "&apos;";
		String QUOT = "&quot;";
	}

	private static String[] UnescapedXml = { UnescapeChar.LT,
			UnescapeChar.GT, UnescapeChar.AMP, UnescapeChar.APOS,
			UnescapeChar.QUOT };

	public static String escapeXml(String input) {
		if (TextUtils.isEmpty(input))
			return input;

		StringBuilder escapedSb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			int findIndex = 0;
			boolean matchEscape = false;
			// When the loop breaks, findIndex is the matched character's position in EscapeXml.
			for (char escape : EscapeXml) {
				if (c == escape) {
					matchEscape = true;
					break;
				}
				findIndex++;
			}

			if (matchEscape) {
				escapedSb.append(UnescapedXml[findIndex]);
			} else {
				escapedSb.append(c);
			}
		}
		return escapedSb.toString();
	}

	/**
	 * Decodes only the five entities listed above. Any other '&' sequence is copied unchanged.
	 */
	public static String unescapeXml(String input) {
		if (TextUtils.isEmpty(input))
			return input;

		StringBuilder unescapedSb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c == '&') {
				// Tries the longest window that still fits. For "&lt;" at the end of a 4-char
				// string, i = 0 and 0 + 3 < 4, so a 3-window, i.e. substring(0, 4), is used.
				if (i + 5 < input.length()) {
					int seqLen = unescapeSeqStr(i, 5, input, unescapedSb);
					// The returned count plus the loop's i++ steps past the whole entity. "&amp;"
					// returns 4, so i lands on ';' and then moves beyond it.
					i += seqLen;
				} else if (i + 4 < input.length()) {
					int seqLen = unescapeSeqStr(i, 4, input, unescapedSb);
					i += seqLen;
				} else if (i + 3 < input.length()) {
					int seqLen = unescapeSeqStr(i, 3, input, unescapedSb);
					i += seqLen;
				} else {
					unescapedSb.append(c);
				}
			} else {
				unescapedSb.append(c);
			}
		}
		return unescapedSb.toString();
	}

	/**
	 * seqLen is the entity length minus one. The caller guarantees pos + seqLen is a valid index.
	 */
	private static int unescapeSeqStr(int pos, int seqLen, String input,
			StringBuilder unescapedSb
	        ) {
		String seqStr;
		// Cases fall through so shorter entities are tried when longer ones don't match
		switch (seqLen) {
		case 5:
			seqStr = input.substring(pos, pos + 6);
			if (TextUtils.equals(seqStr, UnescapeChar.APOS)) {
				unescapedSb.append(EscapeChar.APOS);
				return 5;
			} else if (TextUtils.equals(seqStr, UnescapeChar.QUOT)) {
				unescapedSb.append(EscapeChar.QUOT);
				return 5;
			}
		case 4:
			seqStr = input.substring(pos, pos + 5);
			if (TextUtils.equals(seqStr, UnescapeChar.AMP)) {
				unescapedSb.append(EscapeChar.AMP);
				return 4;
			}
		case 3:
			seqStr = input.substring(pos, pos + 4);
			if (TextUtils.equals(seqStr, UnescapeChar.LT)) {
				unescapedSb.append(EscapeChar.LT);
				return 3;
			} else if (TextUtils.equals(seqStr, UnescapeChar.GT)) {
				unescapedSb.append(EscapeChar.GT);
				return 3;
			}
			break;
		default:
			break;
		}

		// No entity matched, so the '&' is kept literally. Returning 0 lets the next character be
		// read normally.
		unescapedSb.append(input.charAt(pos));
		return 0;
	}
	

}
