package common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for answers, HTML attributes and URL templates.
 */
public class Strings {

	public static String join(ArrayList<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) sb.append(separator);
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static String removeAccents(String s) {
		return Misc.removeDiacriticalMarks(s);
	}

	/**
	 * Value of the attribute name="..." (or name='...') in attrs, e.g. the src of
	 * 'src="a.png" align="top"'. Null when the attribute is absent.
	 */
	public static String extractParamFromString(String attrs, String name) {
		if (attrs == null) return null;
		Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(attrs);
		if (!m.find()) return null;
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	/**
	 * src attribute of the first <tagName ...> tag in html, or null when there is none.
	 */
	public static String findTagSrcAttributeInHtml(String html, String tagName) {
		if (html == null) return null;
		Matcher m = Pattern.compile("<" + Pattern.quote(tagName) + "(\\s[^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
		if (!m.find()) return null;
		return extractParamFromString(m.group(1), "src");
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Replaces every occurrence of each searchList[i] by replacementList[i] in one left-to-right
	 * pass: at each position the earliest match wins, and on a tie the one listed first. Replaced
	 * text is not searched again in that pass. With repeat, passes go on while they change the
	 * text, at most timeToLive more times.
	 */
	public static String replaceEach(String text, String[] searchList, String[] replacementList, boolean repeat, int timeToLive) {
		if (text == null || searchList == null || replacementList == null) return text;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int bestIndex = -1;
			int best = -1;
			for (int i = 0; i < searchList.length && i < replacementList.length; i++) {
				if (searchList[i] == null || searchList[i].length() == 0 || replacementList[i] == null) continue;
				int index = text.indexOf(searchList[i], pos);
				if (index >= 0 && (bestIndex < 0 || index < bestIndex)) {
					bestIndex = index;
					best = i;
				}
			}
			if (best < 0) break;
			sb.append(text, pos, bestIndex).append(replacementList[best]);
			pos = bestIndex + searchList[best].length();
		}
		if (pos == 0) return text;
		String result = sb.append(text.substring(pos)).toString();
		if (repeat && timeToLive > 0 && !result.equals(text)) {
			return replaceEach(result, searchList, replacementList, true, timeToLive - 1);
		}
		return result;
	}
}
