/*
 * Cleans a news item's title and description in place, turning a fixed set of HTML entities and
 * line breaks into plain characters.
 */
package com.cyvalia.race.util;

import com.cyvalia.race.model.DbNews;

public class RssHtmlUtil {

    static public void fix( DbNews news ) {
        news.setDescription( getFixedString( news.getDescription() ) );
        news.setTitle( getFixedString( news.getTitle() ) );
    }

    static private String getFixedString( String str ) {
        // Trimming runs before the replacements, so only inner newlines become spaces; null stays
        // null, and U+0085 characters are removed.
        return ( str == null ? null : str.trim().replace("\n", " ")
                                    .replace("&#8216;", "'")
                                    .replace("&#8211;", "-")
                                    .replace("&nbsp;", " ")
                                    .replace("&quot;", "\"")
                                    .replace("&raquo;", ">>")
                                    .replace("&ndash;", "-")
                                    .replace("&gt;", ">")
                                    .replace("\u0085", ""));
    }
}
