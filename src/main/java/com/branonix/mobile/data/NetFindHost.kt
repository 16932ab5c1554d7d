/*
 * Probes every address in parallel and gathers the replies through the shared results channel,
 * each reply being either a Hit or the error thrown. The collector waits at most 6 s overall, then
 * picks the hit whose address kind net.order ranks lowest. The Boolean is true only when no hit
 * arrived and some address answered with a 401.
 */
package com.branonix.mobile.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Host discovery. First reachable address wins, but an accepted hit is held
// briefly (700 ms) to see whether a higher-preference address answers too.
internal class NetFindHost(
    private val list: List<Address>,
    private val results: Channel<Any>,
    private val net: Net,
    private val k: String,
) : suspend (CoroutineScope) -> Pair<Hit?, Boolean> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Hit?, Boolean> {
        list.forEach { address ->
            scope.launch(Dispatchers.IO) {
                // Failures are sent as the Throwable itself, so each prober sends one item either
                // way.
                val item: Any = try {
                    Hit(address, net.ping(address.url, k))
                } catch (e: Throwable) {
                    e
                }
                results.send(item)
            }
        }

        val hits = ArrayList<Hit>()
        var removed = false
        // got counts every received item, hit or error, so both loops stop once all addresses have
        // answered.
        var got = 0
        withTimeoutOrNull(6_000L) {
            while (got < list.size) {
                val item = results.receive(); got++
                when (item) {
                    is Hit -> {
                        hits += item
                        // Only the first hit opens the 700 ms window, and later hits are gathered
                        // inside it.
                        if (hits.size == 1) {
                            withTimeoutOrNull(700L) {
                                while (got < list.size) {
                                    val extra = results.receive(); got++
                                    when (extra) {
                                        is Hit -> hits += extra
                                        is HttpError -> if (extra.code == 401) removed = true
                                    }
                                }
                            }
                        }
                        // Ends the outer collection after the window, even if some addresses never
                        // answered.
                        return@withTimeoutOrNull
                    }
                    is HttpError -> if (item.code == 401) removed = true
                }
            }
        }

        // Done — cancel any probers still waiting, so the scope can return
        // without waiting on addresses that have not answered yet.
        scope.coroutineContext.cancelChildren()

        // Example: with two addresses, one giving a 401 and one silent past 6 s, the result is
        // (null, true).
        if (hits.isEmpty() && removed) return null to true
        // The lowest net.order wins. With no hits and no 401 the result is (null, false).
        return hits.minByOrNull { net.order(it.address.kind) } to false
    }
}
