/*
 * Turns a page link into its feed link by appending a fixed query string, e.g. "news" becomes
 * "news?format=feed&type=rss".
 */
package com.almevia.twoqueens.utilities;

public class RSSUtils {
    public static final String RSS_MODIFY = "?format=feed&type=rss";

    public static String convertToRSSLink(String link) {
        return link + RSS_MODIFY;
    }
}
