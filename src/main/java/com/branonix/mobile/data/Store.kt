/*
 * Keeps the phone's pairing and settings in the private "branonix" SharedPreferences, and reads or
 * writes the backing key on every property access instead of caching values. Writes use apply(),
 * so the next read in this process sees the new value at once while the disk write happens later.
 * List values are stored as JSON array strings. A key never written reads as null, "", false or an
 * empty list.
 */
package com.branonix.mobile.data

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The phone's saved settings and pairing, kept in SharedPreferences. */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("branonix", Context.MODE_PRIVATE)

    var deviceKey: String?
        get() = prefs.getString("deviceKey", null)
        set(v) = prefs.edit().putString("deviceKey", v).apply()

    var pcName: String
        get() = prefs.getString("pcName", null) ?: ""
        set(v) = prefs.edit().putString("pcName", v).apply()

    var addresses: List<Address>
        get() {
            val a = JSONArray(prefs.getString("addresses", null) ?: "[]")
            // Each element must be an object with string "url" and "kind"; getString throws
            // JSONException if either is missing, so one bad entry makes the whole getter throw.
            return (0 until a.length()).map { a.getJSONObject(it).let { o -> Address(o.getString("url"), o.getString("kind")) } }
        }
        set(v) = prefs.edit().putString(
            "addresses", JSONArray(v.map { JSONObject().put("url", it.url).put("kind", it.kind) }).toString()
        ).apply()

    var lastBase: String?
        get() = prefs.getString("lastBase", null)
        set(v) = prefs.edit().putString("lastBase", v).apply()

    var recents: List<String>
        get() = strings("recents")
        set(v) = putStrings("recents", v)

    var recentSearches: List<String>
        get() = strings("recentSearches")
        set(v) = putStrings("recentSearches", v)

    var libraryGrid: Boolean
        get() = prefs.getBoolean("libraryGrid", false)
        set(v) = prefs.edit().putBoolean("libraryGrid", v).apply()

    var dataSaver: Boolean
        get() = prefs.getBoolean("dataSaver", false)
        set(v) = prefs.edit().putBoolean("dataSaver", v).apply()

    /** This phone's id in the PC's device table, made once and kept. */
    val connectId: String
        get() = prefs.getString("connectId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("connectId", it).apply() }

    private fun strings(key: String): List<String> {
        // A key never written reads as "[]", which gives an empty list; a stored ["a","b"] gives
        // listOf("a", "b") in the same order.
        val a = JSONArray(prefs.getString(key, null) ?: "[]")
        return (0 until a.length()).map { a.getString(it) }
    }

    /**
     * The setter replaces the whole stored list, so callers must read, modify and write back to
     * change one entry.
     */
    private fun putStrings(key: String, v: List<String>) = prefs.edit().putString(key, JSONArray(v).toString()).apply()
}
