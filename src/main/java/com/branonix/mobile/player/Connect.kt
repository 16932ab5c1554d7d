package com.branonix.mobile.player

// Maps local context refs to and from their wire form.
fun refToWire(ref: String?): String? {
    if (ref.isNullOrBlank()) return null
    if (ref == "all") return "songs"
    if (ref.startsWith("playlist:")) return "pl:" + ref.removePrefix("playlist:")
    return ref
}

fun refFromWire(ref: String?): String? {
    if (ref.isNullOrBlank() || ref == "null") return null
    if (ref == "songs") return "all"
    if (ref.startsWith("pl:")) return "playlist:" + ref.removePrefix("pl:")
    if (ref.startsWith("popular:")) return "artist:" + ref.removePrefix("popular:")
    return ref
}

/** Ranking: playing > visible > has a track. */
private fun dedupeRank(d: Device): Int =
    (if (d.state?.playing == true) 4 else 0) + (if (d.visible) 2 else 0) +
        (if (d.state?.track == null) 0 else 1)

/** Collapse duplicate pc endpoints by name, keeping the highest-ranked one
 * (most recently seen on ties). Other endpoints pass through. */
internal fun dedupe(list: List<Device>): List<Device> {
    val (pc, casts) = list.partition { it.kind == "pc" }
    val best = pc.groupBy { it.name }.values.map { group ->
        group.maxWith(compareBy<Device>({ dedupeRank(it) }, { it.seen }))
    }
    return casts + best
}
