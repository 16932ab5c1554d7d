// Stand-in for the Branonix PC app (not the real thing): its console. Starts the phone-access server, shows the
// pairing code and QR image, and takes the commands the PC's user would give in the real app's Settings.
package com.branonix.pc

import java.io.File

fun main(args: Array<String>) {
    val pc = PcServer(System.getProperty("branonix.pc.port", "7747").toInt())
    val url = "http://127.0.0.1:" + pc.start()
    val qr = File(System.getProperty("branonix.pc.qr", "target/pairing-qr.png"))
    fun showCode() {
        pc.writeQr(qr, listOf(url))
        println("Pairing code: ${pc.code}")
        println("Pairing QR: ${qr.path}")
    }
    println("Branonix PC stand-in on $url")
    showCode()
    println("Type: code (new pairing code), remove (remove paired phones), update (offer a newer app), lyrics (finish timing lyrics),")
    println("      send CMD [JSON] (a command to the phones from the PC's Connect menu, e.g. send seek {\"position\":60}), quit")
    while (true) {
        when (val line = readLine()?.trim() ?: return) {
            "" -> {}
            "code" -> { pc.newCode(); showCode() }
            "remove" -> println("Removed ${pc.removeDevice()} phone(s).")
            "update" -> { pc.offerUpdate(); println("Offering Branonix mobile ${pc.versionName} (${pc.versionCode}).") }
            "lyrics" -> pc.stillTiming().ifEmpty { println("No lyrics are being timed."); emptyList() }
                .forEach { println(if (pc.finishTiming(it)) "Timed the lyrics of $it." else "Nothing to time for $it.") }
            "send" -> println("Say which command: send pause, play, next, prev, seek, volume or load.")
            "quit", "exit" -> { pc.stop(); println("Stopped."); return }
            else -> if (line.startsWith("send ")) try {
                val (cmd, extra) = (line.removePrefix("send ").trim() + " ").split(" ", limit = 2)
                val phones = pc.devices().getJSONArray("devices").objects().filter { it.getString("kind") == "phone" }
                phones.forEach { pc.command(it.getString("id"), cmd, org.json.JSONObject(extra.ifBlank { "{}" })) }
                println("Sent $cmd to ${phones.size} phone(s).")
            } catch (e: Exception) { println(e.message) } else println("Unknown command \"$line\". Type code, remove, update, lyrics, send or quit.")
        }
    }
}
