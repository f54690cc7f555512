/*
 * Tests NetworkDiagnosticManager's realtime monitor and manual check against a robot address on a
 * loopback alias. Binding a ServerSocket on the robot's HTTP port makes that address reachable,
 * and closing the socket makes it unreachable again. Results arrive on a blocking queue. The two
 * latches record the manager's navigate-back and recovered callbacks, so a test can await one or
 * check that it never fired. Each test sets AUBOSingle.IPAddress before starting, and release()
 * stops the manager and empties that address again.
 */
package cn.galritra.network

import cn.galritra.api.NetUrl
import cn.galritra.data.AUBOSingle
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The page's network diagnostics as RobotMainActivity calls them, against robot addresses on this machine. */
@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticManagerTest {
    /**
     * Each latch starts at 1, so a count still at 1 at the end means that callback never ran.
     */
    private val navigatedBack = CountDownLatch(1)
    private val recovered = CountDownLatch(1)
    private val manager = NetworkDiagnosticManager(RuntimeEnvironment.getApplication(), { navigatedBack.countDown() }, { recovered.countDown() })
    private val results = LinkedBlockingQueue<NetworkDiagnosticResult>()

    @After
    fun release() {
        manager.release()
        AUBOSingle.IPAddress = ""
    }

    @Test
    fun realtimeMonitorReportsLossRecoveryAndLatencyUntilPausedOrStopped() {
        AUBOSingle.IPAddress = ROBOT
        manager.startRealtimeMonitoring { results.put(it) }
        // Nothing listens on the port yet, so the first check reports the robot unreachable.
        assertEquals("ROBOT_UNREACHABLE", results.poll(5, SECONDS)!!.errorCode)
        ServerSocket().use { robot ->
            robot.bind(InetSocketAddress(ROBOT, NetUrl.ROBOT_HTTP_PORT))
            // Binding the socket is enough for the next check to succeed; the monitor keeps
            // checking without being restarted.
            val reachable = results.poll(5, SECONDS)!!
            assertTrue(reachable.success)
            assertEquals(ROBOT, reachable.robotIp)
            assertNotNull(reachable.latency)
            // An unreachable result followed by a reachable one counts as a recovered loss, which
            // fires the second constructor callback.
            assertTrue("a short loss that recovers is reported", recovered.await(1, SECONDS))

            manager.setForeground(false)
            // The queue is cleared after pausing, so a result that arrived just before the pause
            // does not count as a background check.
            results.clear()
            assertNull("no checks while the page is in the background", results.poll(2, SECONDS))
            manager.setForeground(true)
            assertTrue(results.poll(5, SECONDS)!!.success)
            manager.stopRealtimeMonitoring()
            results.clear()
            assertNull(results.poll(2, SECONDS))
        }
        // The robot came back before the monitor gave up, so the navigate-back callback never
        // fired.
        assertEquals(1, navigatedBack.count)
    }

    @Test
    fun aRobotThatStaysUnreachableEndsMonitoringAndGoesBack() {
        AUBOSingle.IPAddress = ROBOT
        manager.startRealtimeMonitoring { results.put(it) }
        assertTrue(navigatedBack.await(10, SECONDS))
        // By the time the page is sent back, exactly three failed results have been posted, and
        // none follow.
        assertEquals(List(3) { false }, results.map { it.success })
        results.clear()
        assertNull(results.poll(2, SECONDS))
        assertEquals(1, recovered.count)
    }

    @Test
    fun aManualCheckAnswersOnceAndRefusesASecondWhileRunning() {
        ServerSocket().use { robot ->
            robot.bind(InetSocketAddress(ROBOT, NetUrl.ROBOT_HTTP_PORT))
            AUBOSingle.IPAddress = ROBOT
            val answerTaken = CountDownLatch(1)
            // The callback blocks on answerTaken, so the first check is still running when the
            // second start is tried and refused.
            assertTrue(manager.startManualCheck { results.put(it); answerTaken.await() })
            assertTrue(results.poll(5, SECONDS)!!.success)
            assertFalse(manager.startManualCheck { results.put(it) })
            answerTaken.countDown()

            AUBOSingle.IPAddress = ""
            val deadline = System.currentTimeMillis() + 5_000
            // The first check may still be finishing after its callback returns, so the start is
            // retried every 20 ms for at most five seconds.
            while (!manager.startManualCheck { results.put(it) }) {
                assertTrue(System.currentTimeMillis() < deadline)
                Thread.sleep(20)
            }
            // An empty IPAddress is reported as NO_ROBOT_IP, and the null poll after it shows that
            // the check posts only one result.
            assertEquals("NO_ROBOT_IP", results.poll(5, SECONDS)!!.errorCode)
            assertNull(results.poll(1, SECONDS))
        }
    }

    private companion object {
        // A loopback address of its own, so stand-ins that other tests start on 127.0.0.1 are not in the way.
        const val ROBOT = "127.0.90.1"
    }
}
