/*
 * Escapes text for HTML with a single stateless string transform; a null argument throws
 * NullPointerException at the first replace.
 */
package de.belmeza.yellowtimemanager.app;

public class Html {

	/**
	 * Replaces the characters that are not allowed as text in HTML or XML by their entities.
	 * "&" goes first so that the entities added afterwards are not escaped again.
	 */
	public static String escapeHtml(String s) {
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
