package cn.galritra.aubo_sdk

import cn.galritra.aubo_sdk.aubo_sdk.Rpc
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The SDK's JSON-RPC client as RobotProxy connects it, against stand-in controllers on 127.0.0.61 and .62. */
class RpcTest {
    private val first = RobotStandIn(StandInSettings.parse(arrayOf("--host", FIRST))).start()
    private val second = RobotStandIn(StandInSettings.parse(arrayOf("--host", SECOND))).start()

    @After
    fun stopStandIns() {
        first.stop()
        second.stop()
    }

    @Test
    fun connectsToTheAddressAskedForAndTellsListenersWhenTheLinkIsLost() {
        val rpc = Rpc()
        assertEquals(0, rpc.connect(FIRST, 9012).get())
        val old = rpc.wsClient.wsClient
        val lost = LinkedBlockingQueue<Boolean>()
        rpc.wsClient.registerDisconnectEvent { lost += it }

        // Asked for another controller while connected: it moves there and closes the old socket,
        // whose close leaves the new connection's state alone.
        assertEquals(0, rpc.connect(SECOND, 9012).get())
        for (i in 1..50) if (!old.isClosed) Thread.sleep(100)
        assertTrue(old.isClosed)
        assertEquals("ws://$SECOND:9012", rpc.wsClient.url)
        assertTrue(rpc.hasConnected().get())

        second.stop()
        assertEquals(false, lost.poll(5, TimeUnit.SECONDS))
    }

    private companion object {
        const val FIRST = "127.0.0.61"
        const val SECOND = "127.0.0.62"
    }
}
