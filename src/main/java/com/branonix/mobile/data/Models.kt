package com.branonix.mobile.data

/* Case-insensitive, trimmed key for an artist + album pair. */
fun albumKeyOf(artist: String, album: String): String =
    artist.lowercase().trim() + "\u0000" + album.lowercase().trim()

/**
 * Splits an artist credit on commas, semicolons and "feat./ft./featuring" markers.
 * Returns the whole string as the only entry when no non-blank part remains.
 */
fun splitArtists(s: String): List<String> {
    // The optional "(" before a marker lets "A (feat. B)" split into "A" and "B" once ")" is
    // stripped.
    val marker = Regex(
        """\s*(?:,|;|\(?\bfeat\.|\(?\bft\.|\(?\bfeaturing\b)\s*""",
        RegexOption.IGNORE_CASE,
    )
    val parts = s.split(marker)
        .map { it.trim().removeSuffix(")").trim() }
        .filter { it.isNotBlank() }
    // Separator-only input, such as ",", comes back unchanged.
    return parts.ifEmpty { listOf(s) }
}
