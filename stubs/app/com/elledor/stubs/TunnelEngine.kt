// Stand-in for the AmneziaWG and Xray engines (native programs that no registry serves for this
// JVM), used by FreedomVpnService and XrayVpnService in the tests and the start: it carries the
// TUN's packets to the server endpoint over plain UDP, one packet per datagram, and counts them.
package com.elledor.stubs

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** Moves packets between [tun] and [endpoint] ("host:port") on its own threads until [stop]. */
class TunnelEngine(tun: ParcelFileDescriptor, endpoint: String) {
    private val rx = AtomicLong()
    private val tx = AtomicLong()
    private val socket = DatagramSocket()
    private val fromTun = FileInputStream(tun.fileDescriptor)
    private val toTun = FileOutputStream(tun.fileDescriptor)

    /** Bytes written into the TUN from the endpoint, and read from the TUN and sent. */
    val rxBytes: Long get() = rx.get()
    val txBytes: Long get() = tx.get()

    @Volatile
    var running = true
        private set

    init {
        val host = endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
        socket.connect(InetSocketAddress(host, endpoint.substringAfterLast(':').toInt()))
        socket.soTimeout = 200
        thread(isDaemon = true, name = "engine-out") { loop(::send) }
        thread(isDaemon = true, name = "engine-in") { loop(::receive) }
    }

    fun stop() {
        running = false
        socket.close()
    }

    private fun loop(step: (ByteArray) -> Unit) {
        val buffer = ByteArray(65_535)
        try {
            while (running) step(buffer)
        } catch (_: Exception) {
            // A closed socket or descriptor ends the engine.
        }
        stop()
    }

    private fun send(buffer: ByteArray) {
        // A read waits only for data already there, so stop() is not held up by an idle TUN.
        if (fromTun.available() <= 0) return Thread.sleep(5)
        val size = fromTun.read(buffer)
        check(size >= 0)
        socket.send(DatagramPacket(buffer, size))
        tx.addAndGet(size.toLong())
    }

    private fun receive(buffer: ByteArray) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            socket.receive(packet)
        } catch (_: SocketTimeoutException) {
            return
        }
        toTun.write(buffer, 0, packet.length)
        rx.addAndGet(packet.length.toLong())
    }
}
