package cn.galritra

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import cn.galritra.util.DownloadManager
import cn.galritra.connect.HttpDiscovery
import java.net.InetAddress
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment

/**
 * Runs the main looper until [condition] holds; with [advanceClock] its clock moves on 100 ms a step
 * (timers and frames fire), without it only what is already due runs.
 */
fun waitFor(what: String, timeoutMs: Long = 15_000, advanceClock: Boolean = true, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        if (advanceClock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(if (advanceClock) 100 else 50)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The device's network is loopback (127.0.0.1 on lo) and the HTTP scan covers 127.0.0.[first]..[last] only. */
fun useLoopbackNetwork(first: Int, last: Int) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val lp = LinkProperties().apply {
        interfaceName = "lo"
        addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8))
    }
    shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
    HttpDiscovery.subnetPrefix = "127.0.0"
    HttpDiscovery.startHost = first
    HttpDiscovery.endHost = last
}

/** As on a device, the public Download folder lies inside the external storage root; downloads start afresh. */
fun useDeviceStorage() {
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
    // Singletons outlive a test's Application under Robolectric; a real process has one of each.
    DownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** The microphone delivers samples of the value [level] gives at the time of each read. */
fun feedMicrophone(level: () -> Short) {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(5)
            audioData.fill(level(), offsetInShorts, offsetInShorts + sizeInShorts)
            return sizeInShorts
        }
    })
}
