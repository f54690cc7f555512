package cn.galritra.connect

import cn.galritra.waitFor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.Job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The discovery listener's socket, as DeviceManager starts, restarts and stops it. */
@RunWith(RobolectricTestRunner::class)
class UDPManagerTest {
    @Test
    fun aListenerLetsGoOfItsPortWhenStoppedAndWhenItsSetupFails() {
        UDPManager.stopMulticast()
        val heard = LinkedBlockingQueue<String>()
        UDPManager.receiveMulticast("239.1.1.6", PORT) { message, _ -> heard += message }
        waitFor("the listener hearing", advanceClock = false) { send("hello"); heard.poll() == "hello" }
        // Stopped while it waits for a datagram (those sent meanwhile read), it frees the port at once.
        Thread.sleep(300)
        UDPManager.stopMulticast()
        waitFor("the port free after the stop", 3_000, advanceClock = false) { portFree() }

        // A restart whose group join fails (no multicast address) closes the socket it bound.
        UDPManager.restartMulticast("127.0.0.1", PORT, null, null) { _, _ -> }
        val restart = UDPManager::class.java.getDeclaredField("job").apply { isAccessible = true }.get(null) as Job
        waitFor("the restart to give up", advanceClock = false) { restart.isCompleted }
        waitFor("the port free after the failed restart", 3_000, advanceClock = false) { portFree() }
    }

    private fun send(text: String) = DatagramSocket().use {
        it.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getByName("127.0.0.1"), PORT))
    }

    /** Nothing else holds the port: a socket that does not share it can bind it. */
    private fun portFree() = runCatching { DatagramSocket(null).apply { reuseAddress = false; bind(InetSocketAddress(PORT)) }.close() }.isSuccess

    private companion object {
        const val PORT = 18092
    }
}
