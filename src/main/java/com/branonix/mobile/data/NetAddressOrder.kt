package com.branonix.mobile.data

// Orders addresses by the preference of their kind.
class NetAddressOrder(private val net: Net) : Comparator<Address> {
    /**
     * Lower net.order sorts first. Equal kinds compare as 0, so a stable sort keeps their input
     * order.
     */
    override fun compare(a: Address, b: Address): Int =
        compareValues(net.order(a.kind), net.order(b.kind))
}
