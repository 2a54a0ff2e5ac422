package com.caltatec.util.encrypt;

/**
 * The JavaScript escape() encoding, so a reply can be passed to a page function as a plain
 * argument and read there with unescape(). Letters, digits and @*_+-./ are kept; other characters
 * up to U+00FF become %XX and the rest %uXXXX.
 */
public class EscapeUnescape {

	private static final String KEEP = "@*_+-./";

	public static String escape(String src) {
		StringBuilder sb = new StringBuilder(src.length() * 3);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| KEEP.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append('%');
				appendHex(sb, c, 2);
			} else {
				sb.append("%u");
				appendHex(sb, c, 4);
			}
		}
		return sb.toString();
	}

	private static void appendHex(StringBuilder sb, int value, int digits) {
		for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
			sb.append(Character.toUpperCase(Character.forDigit((value >> shift) & 0xf, 16)));
		}
	}
}
