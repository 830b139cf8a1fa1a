/*
 * Splits search text into whitespace-separated words and escapes LIKE wildcards so each word
 * matches literally.
 */
package com.dortano.offline.database.cache.dao

fun splitWords(value: String): List<String> {
    return value
        .trim()
        .split(Regex("\\s+"))
        .filter(String::isNotEmpty)
}

fun escapeLike(value: String): String {
    // Backslashes are doubled first so the backslashes added for % and _ are not doubled again.
    return value
        .replace("\\", "\\\\")
        .replace("%", "\\%")
        .replace("_", "\\_")
}
