// Stand-in for the TUN device, used by the tests and the start: under Robolectric
// VpnService.Builder.establish() gives null and ParcelFileDescriptor.createSocketPair() gives
// descriptors that do not work, so this shadow of establish() hands back one end of a connected
// pair of loopback UDP sockets (one packet per datagram, as a TUN reads); [lastPeer], the other
// end, stands for the apps' traffic.
package com.elledor.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.lang.reflect.Field
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        tunEnd?.close()
        lastPeer?.close()
        val tun = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val peer = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        tun.connect(peer.localAddress)
        peer.connect(tun.localAddress)
        tunEnd = tun
        lastPeer = peer
        val constructor = ParcelFileDescriptor::class.java.getDeclaredConstructor(FileDescriptor::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(descriptor(tun))
    }

    companion object {
        /** The apps' end of the last TUN. */
        @JvmStatic
        var lastPeer: DatagramChannel? = null
            private set

        /** Held here so that the TUN's socket is not collected (and closed) while in use. */
        private var tunEnd: DatagramChannel? = null

        /** The channel's descriptor, read through Unsafe since java.base does not open sun.nio.ch. */
        private fun descriptor(channel: DatagramChannel): FileDescriptor {
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            val offset = unsafeClass.getMethod("objectFieldOffset", Field::class.java)
                .invoke(unsafe, channel.javaClass.getDeclaredField("fd")) as Long
            return unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType)
                .invoke(unsafe, channel, offset) as FileDescriptor
        }
    }
}
