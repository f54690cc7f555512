package cn.galritra.ui.activity

import cn.galritra.MainScreen
import cn.galritra.RecordingWebView
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.robotstub.RobotStandIn
import cn.galritra.robotstub.StandInSettings
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The main screen's robot connection as its page uses it, against a stand-in controller on 127.0.0.46. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RobotMainConnectionTest {
    /**
     * Built and started anew for each test; the serverId S-46 is what getServerIdAndClientId must
     * report.
     */
    private val standIn = RobotStandIn(StandInSettings.parse(arrayOf("--host", HOST, "--serverId", "S-46"))).start()
    /**
     * Assigned in every test, either by connect or by MainScreen.launch, because leave reads it
     * unconditionally.
     */
    private lateinit var screen: MainScreen

    @After
    fun leave() {
        screen.controller.pause().stop().destroy()
        standIn.stop()
    }

    @Test
    fun callsTheSdkAndStreamsRealTimeDataAndScriptEventsToThePage() {
        connect()
        assertEquals(0, sdk(JSONArray().put(step("getRobotConfig")).put(step("setCollisionLevel", 3))).getInt("params"))
        assertEquals(3, sdk(JSONArray().put(step("getRobotConfig")).put(step("getCollisionLevel"))).getInt("params"))
        // A method the bridge does not know fails the call instead of throwing, and the error text
        // names the method.
        val unknown = sdk(JSONArray().put(step("noSuchMethod")))
        assertFalse(unknown.getBoolean("success"))
        assertTrue(unknown.getString("error").contains("noSuchMethod"))

        val q = JSONArray(listOf(0.1, 0.2, 0.3, 0.4, 0.5, 0.6))
        // The joint array goes first, then four plain numbers, all packed by step into the step's
        // args array.
        val move = JSONArray().put(step("getMotionControl")).put(step("moveJoint", q, 1.0, 1.0, 0.0, 0.0))
        assertEquals(0, sdk(move).getInt("params"))
        assertTrue(rtde(JSONObject().put("type", "addRtdeTopicCallback").put("robotIndex", 0).put("topicName", "actual_q").put("frequency", 200)))
        // The JSON texts are compared, so the topic must report exactly the six commanded values.
        waitFor("actual_q at the new joints") { rtdeMessages().any { it.getString("topic") == "actual_q" && it.getJSONArray("params").toString() == q.toString() } }
        // At 200 a second the page gets a value at each 50 ms step of the clock, not 5 a second.
        val sinceSubscribe = rtdeMessages().size
        idle(1000)
        // One second is 20 clock slices, so more than 10 messages rules out a rate of about 5 a
        // second.
        assertTrue(rtdeMessages().size - sinceSubscribe > 10)

        // Paused, the page gets no real-time data; script events register like topics.
        screen.controller.pause()
        val whilePaused = rtdeMessages().size
        idle(500)
        // Nothing new arrived during 500 ms, i.e. 10 slices, while paused.
        assertEquals(whilePaused, rtdeMessages().size)
        screen.controller.resume()
        assertTrue(rtde(JSONObject().put("type", "registerScriptError")))
        // Raised again until the controller has taken the subscription.
        waitFor("the script error") {
            // Raised on each 50 ms poll, with line and message becoming the params the page
            // receives.
            standIn.state.scriptError(mapOf("line" to 7, "message" to "undefined variable"))
            rtdeMessages().any { it.getString("topic") == "ProgramScriptErrorTopic" }
        }
        val error = rtdeMessages().last { it.getString("topic") == "ProgramScriptErrorTopic" }.getJSONObject("params")
        assertEquals("undefined variable", error.getString("message"))

        // Unsubscribed, the topic no longer reaches the page.
        AuboSdkBridgeManager.getInstance().removeRtdeTopicCallback("actual_q")
        // Lets messages already in flight arrive before the baseline count is taken.
        idle(200)
        val afterRemove = rtdeMessages().size
        idle(500)
        assertEquals(afterRemove, rtdeMessages().size)
    }

    @Test
    fun theSdkConnectedToAnotherRobotWorksThereAndWatchesThatLink() {
        // A second controller with no serverId, started on its own address for the SDK to switch
        // to.
        val other = RobotStandIn(StandInSettings.parse(arrayOf("--host", OTHER_HOST))).start()
        try {
            connect()
            // Only the SDK is pointed at the other host; lastRobotIndex 0 selects its first robot.
            AuboSdkBridgeManager.getInstance().connectSdk(OTHER_HOST, lastRobotIndex = 0)
            waitFor("the SDK connected again") { AuboSdkBridgeManager.getInstance().isSdkConnected() }
            val q = listOf(0.6, 0.5, 0.4, 0.3, 0.2, 0.1)
            assertEquals(0, sdk(JSONArray().put(step("getMotionControl")).put(step("moveJoint", JSONArray(q), 1.0, 1.0, 0.0, 0.0))).getInt("params"))
            assertEquals(q, other.state.jointPositions("rob1"))
            other.stop()
            waitFor("the SDK link to the other robot down") { lastState()?.getBoolean("sdkConnectState") == false }
        } finally {
            other.stop()
        }
    }

    @Test
    fun connectionStateFollowsTheControllerGoingAndComing() {
        connect()
        // The reply must exist, so the !! fails the test if the page call gets no answer.
        val state = screen.call("getConnectState")!!
        assertTrue(state.getBoolean("sdkConnectState") && state.getBoolean("backendConnectState"))

        standIn.stop()
        // Both flags must be false in the same newest event; null from lastState counts as not
        // yet.
        waitFor("both connections down") { lastState()?.let { !it.getBoolean("sdkConnectState") && !it.getBoolean("backendConnectState") } == true }
        standIn.start()
        // Reconnecting after the restart may take longer than the 10 s default, hence 20 s.
        waitFor("both connections up again", 20_000) { connected() }
    }

    @Test
    fun carriesBackendMessagesBothWaysTellsTheIdsAndReconnectsWhenAsked() {
        connect()
        val ids = screen.call("getServerIdAndClientId")!!
        assertEquals("S-46", ids.getString("serverId"))
        assertTrue(ids.getString("clientId").isNotEmpty())

        // The entry point the page calls to send a message to the backend.
        screen.bridge().webToNativeWsBridge("""{"type":7,"data":"from page"}""")
        waitFor("the page's message at the backend") { standIn.backend.received.contains("""{"type":7,"data":"from page"}""") }
        standIn.backend.push("""{"type":9,"data":"from backend"}""")
        // JSON from the backend is placed in the script unquoted, as an object literal.
        waitFor("the backend's message in the page") { RecordingWebView.scripts.any { it.contains("""nativeToWebWsBridge({"type":9,"data":"from backend"})""") } }
        // Plain text reaches the page whole, as a string.
        standIn.backend.push("arm ready, 2 tools")
        waitFor("the backend's text in the page") { RecordingWebView.scripts.any { it.contains("""nativeToWebWsBridge("arm ready, 2 tools")""") } }

        // The backend asks for a reconnect: the page hears the close, then one new socket carries each message once.
        standIn.backend.close(4003, "reconnect")
        // The close code 4003 must show up in some connectStateChange event, and the newest event
        // must then show both links up.
        waitFor("closed with 4003, then open again") { screen.events("connectStateChange").any { it.getJSONObject("params").optInt("closeCode") == 4003 } && connected() }
        // Two seconds give any second socket time to open before the message is checked for
        // duplicates.
        idle(2000)
        standIn.backend.push("""{"type":9,"data":"after reconnect"}""")
        waitFor("the message after the reconnect") { RecordingWebView.scripts.any { it.contains("after reconnect") } }
        idle(300)
        // Exactly one delivery, so only one backend socket survived the reconnect.
        assertEquals(1, RecordingWebView.scripts.count { it.contains("after reconnect") })

        screen.call("closeBackendSocket")
        // Closing from the page is reported with close code 4002 and the backend flag down.
        waitFor("the backend closed") { lastState()?.let { !it.getBoolean("backendConnectState") && it.optInt("closeCode") == 4002 } == true }
    }

    @Test
    fun retriesAControllerWhosePortsAreOpenButDoNotAnswerOnceASecond() {
        // Counts accepted connections on 9012 only; the other ports merely answer probes.
        val rpcAttempts = AtomicInteger()
        // reuseAddress is set before bind so the ports can be bound again right after a previous
        // test closed them.
        val ports = listOf(9012, 9013, 30003).map { port -> ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(SILENT_HOST, port)) } }
        ports.forEach { listener ->
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once the listener is closed in finally, which ends the loop
                    // and the thread.
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    if (listener.localPort == 9012) rpcAttempts.incrementAndGet()
                    client.close()
                }
            }
        }
        try {
            screen = MainScreen.launch(SILENT_HOST)
            // Three seconds of clock, stepped in 60 slices of 50 ms.
            idle(3000)
            // Each second a port probe and one connect attempt.
            assertTrue("${rpcAttempts.get()} connections in 3 s", rpcAttempts.get() <= 8)
        } finally {
            // Closing the listeners also stops their accept threads.
            ports.forEach { it.close() }
        }
    }

    private fun connect() {
        screen = MainScreen.launch(HOST)
        waitFor("SDK and backend connected", 20_000) { connected() }
    }

    /**
     * True only when the newest connectStateChange event shows both links up; with no event yet it
     * is false.
     */
    private fun connected() = lastState()?.let { it.getBoolean("sdkConnectState") && it.getBoolean("backendConnectState") } == true

    private fun lastState() = screen.events("connectStateChange").lastOrNull()?.getJSONObject("params")

    private fun step(name: String, vararg args: Any) = JSONObject().put("name", name).put("args", JSONArray(args.toList()))

    /**
     * An empty target, with the steps as data; the !! makes a missing reply fail the test.
     */
    private fun sdk(steps: JSONArray) = screen.call("callAuboSdk", JSONObject().put("target", "").put("data", steps))!!

    private fun rtde(params: JSONObject) = screen.call("callAuboSdkRtde", params)!!.getBoolean("success")

    /** What was sent to the page's nativeToWebRtdeBridge, oldest first. */
    private fun rtdeMessages() = RecordingWebView.scripts.mapNotNull { RTDE.find(it) }
        .map { JSONObject(JSONTokener(it.groupValues[1]).nextValue() as String) }

    /** Lets time pass on the main looper's clock as it does in the real world. */
    private fun idle(ms: Long) {
        // Whole slices only: 75 ms gives one 50 ms slice, and under 50 ms gives none.
        repeat((ms / 50).toInt()) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Polls after each 50 ms slice against a real-time deadline, so at least one slice passes
     * before the first check.
     */
    private fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle(50)
            if (condition()) return
        }
        throw AssertionError("timed out waiting for $what")
    }

    private companion object {
        const val HOST = "127.0.0.46"
        const val SILENT_HOST = "127.0.0.47"
        const val OTHER_HOST = "127.0.0.49"
        /**
         * Captures the script's single argument, a quoted string literal that may contain escapes;
         * rtdeMessages decodes it with JSONTokener, then parses the resulting text as a JSON
         * object.
         */
        val RTDE = Regex("""nativeToWebRtdeBridge\(("(?:[^"\\]|\\.)*")\)""")
    }
}
