package com.branonix.mobile.data

// Orders addresses by the preference of their kind.
class NetPairInvokeSuspendInlinedSortedByClosure2x1<T>(private val net: Net) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(net.order((a as Address).kind), net.order((b as Address).kind))
}
