package common.utils;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

	/**
	 * Decodes character entities (&amp;eacute;, &amp;#233;, &amp;#xE9;...) and leaves tags as
	 * they are. An unknown entity stays as written.
	 */
	public static String replaceHtmlEntities(String html) {
		if (html == null) return null;
		Matcher m = ENTITY.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String decoded = Html.fromHtml(m.group()).toString();
			m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
