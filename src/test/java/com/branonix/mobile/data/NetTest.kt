package com.branonix.mobile.data

import com.branonix.mobile.TestPhone
import com.branonix.mobile.await
import com.branonix.mobile.closedPort
import com.branonix.mobile.forwardTo
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val phone = TestPhone()
    private val net = phone.app.net
    private val pcUrl = "http://127.0.0.1:${phone.pcPort}"

    @After fun close() = phone.close()

    @Test
    fun pairing() {
        // an HTTP server on 127.0.0.1 that isn't Branonix: it answers 200 with no key
        val other = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            // Content length 2 matches the two bytes of "{}".
            createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { o -> o.write("{}".toByteArray()) } }
            start()
        }
        val otherAddress = "127.0.0.1:${other.address.port}"
        val dead = "127.0.0.1:${closedPort()}"
        fun pair(code: String, vararg addresses: String) = await { net.pair(addresses.toList(), code, "Test phone") }
        try {
            // A blank address is rejected before any request is made.
            assertEquals("Type your PC's address, like 192.168.1.20:7747", pair(phone.pc.code, " ").exceptionOrNull()!!.message)
            // unreachable, then not Branonix: both are passed over and the last reason is told
            val none = pair(phone.pc.code, dead, otherAddress).exceptionOrNull()!!
            assertTrue(none.message!!.startsWith("Couldn't reach your PC (That isn't a Branonix PC.)."))
            // a wrong code: the PC's own answer, which ends the attempt
            val wrong = pair(if (phone.pc.code == "000000") "111111" else "000000", otherAddress, pcUrl, dead).exceptionOrNull()!!
            // The PC's 403 is thrown as an HttpError of its own, not folded into the unreachable
            // message.
            assertEquals(403, (wrong as HttpError).code)
            assertEquals("That code isn't right. Check the code shown in Branonix on your PC.", wrong.message)
            assertFalse(net.isPaired)

            // the right code, a dead address first: paired, every given address kept, connected to the live one
            assertTrue(pair(phone.pc.code, dead, pcUrl).isSuccess && net.isPaired)
            assertEquals(listOf("http://$dead", pcUrl), phone.app.store.addresses.map { it.url })
            assertEquals("Test phone", phone.pc.pairedPhones().values.single())
            assertEquals(ConnState(Status.Connected, Address(pcUrl, "internet"), "Studio PC", dataSaverReady = true), net.state.value)
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun addressKinds() {
        // The rules tested: 100.64 to 100.127, .ts.net and dotless names are tailscale. 10.x,
        // 172.16 to 172.31, 192.168 and .local are wifi. Everything else is internet.
        val kinds = mapOf(
            "100.64.0.1" to "tailscale", "100.127.255.254:7747" to "tailscale", "pc.tail1234.ts.net" to "tailscale",
            "studio-pc" to "tailscale", "100.63.0.1" to "internet", "100.128.0.1" to "internet", "10.1.2.3" to "wifi",
            "172.16.0.9" to "wifi", "172.31.255.1" to "wifi", "172.32.0.1" to "internet", "192.168.1.20" to "wifi",
            "studio.local" to "wifi", "music.example.com" to "internet",
        )
        kinds.forEach { (text, kind) -> assertEquals(text, kind, Net.normalize(text)!!.kind) }
        assertEquals("http://192.168.1.20:7747", Net.normalize(" 192.168.1.20:7747/ ")!!.url)
        assertEquals("https://pc.tail1234.ts.net", Net.normalize("https://pc.tail1234.ts.net/")!!.url)
        // A blank text or a name with a space gives null rather than an address.
        assertNull(Net.normalize("  "))
        assertNull(Net.normalize("my pc"))
    }

    @Test
    fun addressOrderAndThePhonePortMove() {
        phone.pair()
        // Only 127.0.0.1 is reachable here (normalize calls it "internet"), so the kinds are saved as pairing over
        // Wi-Fi, Tailscale and the internet would save them; each forwarded port reaches the same PC.
        val (wifi, tailscale, internet) = List(3) { "http://127.0.0.1:${forwardTo(phone.pcPort)}" }
        val dead = "http://127.0.0.1:${closedPort()}"
        val store = phone.app.store
        store.addresses = listOf(Address(internet, "internet"), Address(dead, "wifi"), Address(tailscale, "tailscale"), Address(wifi, "wifi"))
        // all but one answer, Wi-Fi is preferred; the PC's phonePort differs, so that address moves to it
        assertEquals(Address(pcUrl, "wifi"), await { net.connect(force = true) })
        assertEquals(Address(pcUrl, "wifi"), net.state.value.address)
        // Only the winning entry changes, in place. The order and the dead address stay.
        assertEquals(listOf(internet, dead, tailscale, pcUrl), store.addresses.map { it.url })
        // lastBase records the URL that answered.
        assertEquals(pcUrl, store.lastBase)

        // then Tailscale before the internet, whose address never moves
        store.addresses = listOf(Address(internet, "internet"), Address(tailscale, "tailscale"))
        assertEquals(Address(pcUrl, "tailscale"), await { net.connect(force = true) })
        assertEquals(listOf(internet, pcUrl), store.addresses.map { it.url })
    }

    @Test
    fun removedByThePc() {
        phone.pair()
        // The PC drops this phone, so its key gets 401 from now on.
        phone.pc.removeDevice()
        // the key gets 401: the PC's text for this request, and Removed
        val e = runCatching { await { net.get("/api/library") } }.exceptionOrNull() as HttpError
        assertEquals(401, e.code)
        assertEquals("This phone isn't paired with Studio PC any more. Pair it again.", e.message)
        // the next request looks for the PC again, whose ping answers 401 too; the pairing screen stays meanwhile
        val seen = java.util.Collections.synchronizedList(mutableListOf<Status>())
        // The Unconfined collector records each state as it is set, so even a brief Connecting
        // would show up. The list is synchronized because the collector may add from another
        // thread.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { net.state.collect { seen += it.status } }
        val again = runCatching { await { net.get("/api/me") } }.exceptionOrNull()!!
        watch.cancel()
        assertFalse(Status.Connecting in seen)
        assertEquals("Your PC removed this phone. Pair it again.", again.message)
        // Removed keeps the error text but no address or PC name.
        assertEquals(ConnState(Status.Removed, error = "Your PC removed this phone. Pair it again."), net.state.value)
    }
}
