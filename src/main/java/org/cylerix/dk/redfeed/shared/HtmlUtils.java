/*
 * Delegates to Commons Lang's HTML 3.2 entity unescaping, so "&amp;" becomes "&".
 */
package org.cylerix.dk.redfeed.shared;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlUtils {

    public static String unescapeHtml3(String text) {
        return StringEscapeUtils.unescapeHtml3(text);
    }
}
