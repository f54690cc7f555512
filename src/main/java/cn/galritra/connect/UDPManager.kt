/*
 * Receives and sends UDP text on Android through one shared singleton. `receiveMulticast` runs a
 * simple blocking receive loop, one at a time. `restartMulticast` first calls `stopMulticast`,
 * then holds a Wi-Fi multicast lock, binds to an optional Network and interface, and polls with a
 * timeout. Both receivers publish their socket into the shared `socket` field under the object's
 * monitor, so `stopMulticast` can close it and wake a blocked receive. Unicast receive and
 * multicast send are fire-and-forget coroutines that only log failures.
 */
package cn.galritra.connect

import android.content.Context
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build

import cn.galritra.baseframe.base.appContext
import cn.galritra.baseframe.util.Logger

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object UDPManager {
    /**
     * `ioScope` runs `receiveMulticast`, `receiveUDP` and `sendMulticastMessage`, while `scope`
     * runs only `restartMulticast` jobs. SupervisorJob stops one failing child from cancelling its
     * siblings, and neither scope is ever cancelled here.
     */
    private val ioScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var multicastJob: Job? = null // 组播接收任务

    /**
     * A datagram longer than 1024 bytes is truncated to the buffer length in `receiveMulticast`
     * and `receiveUDP`.
     */
    private const val BUFFER_SIZE = 1024

    //=====================
    // 当前持有的 MulticastLock
    @Volatile private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Holds the socket of whichever receiver published last; `stopMulticast` closes it to break a
     * receive that is blocked.
     */
    @Volatile private var socket: MulticastSocket? = null
    /**
     * Tracks the `restartMulticast` coroutine, while `multicastJob` tracks the `receiveMulticast`
     * one.
     */
    @Volatile private var  job: Job? = null


    //====================
    // 检查并获取 MulticastLock
    @Synchronized internal fun acquireMulticastLock(): WifiManager.MulticastLock? {
        // The lock is not reference counted, so one release() frees it however many times
        // acquire() ran. Returns null when the Wi-Fi service is missing or anything throws, and
        // callers go on without a lock.
        return try {
            val ctx = appContext.applicationContext
            val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val lock = wifi?.createMulticastLock("aubo_udp_multicast_lock")?.apply {
                setReferenceCounted(false)
                acquire()
            }
            multicastLock = lock
            Logger.i(
                "UDPManager",
                "acquireMulticastLock held=${lock?.isHeld == true}, device=${Build.MANUFACTURER} ${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}"
            )
            lock
        } catch (e: Exception) {
            Logger.e("UDPManager", "acquireMulticastLock failed: ${e.message}", e)
            null
        }
    }

    // 包级内部：释放指定锁
    @Synchronized internal fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
        // A null lock just logs wasHeld=false. The identity check in finally clears the shared
        // field only for that same instance, so releasing an older lock leaves a newer one
        // recorded.
        try {
            val held = lock?.isHeld == true
            if (held) lock?.release()
            Logger.i("UDPManager", "releaseMulticastLock done, wasHeld=$held")
        } catch (e: Exception) {
            Logger.e("UDPManager", "releaseMulticastLock failed: ${e.message}", e)
        } finally {
            if (multicastLock === lock) multicastLock = null
        }
    }

    //========================

    //====================
    // 接收组播消息
    fun receiveMulticast(
        address: String,
        port: Int,
        onMessageReceived: (String, String) -> Unit,
    ) {
// 避免重复创建 Job
        if (multicastJob?.isActive == true) {
            // Only `multicastJob` is checked, so a running `restartMulticast` job does not block
            // this call.
            Logger.w("UDPManager", "receiveMulticast already running.")
            return
        }
        // 存可取消的 Job，确保 stopMulticast 能生效
        multicastJob = ioScope.launch {
            try {
                // Binds all local addresses on `port`, and `use` closes the socket when the loop
                // ends or throws. There is no timeout, so receive blocks until a datagram arrives
                // or `stopMulticast` closes the socket.
                MulticastSocket(port).use { multicastSocket ->
                    // Published so stopMulticast can close it, which ends the blocking receive.
                    synchronized(this@UDPManager) { if (isActive) socket = multicastSocket }
                    // Without an interface argument the join uses the system default interface.
                    multicastSocket.joinGroup(InetAddress.getByName(address))
                    val buffer = ByteArray(BUFFER_SIZE)
                    // The one buffer is reused for every packet, and each datagram is decoded into
                    // a String before the next receive overwrites it. Example: a 5-byte datagram
                    // decodes bytes 0 to 4.
                    while (isActive) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        multicastSocket.receive(packet)
                        onMessageReceived(
                            String(packet.data, 0, packet.length, Charsets.UTF_8),
                            packet.address?.hostAddress.orEmpty()
                        )
                    }
                }
            } catch (e: Exception) {
                // A receive ended by `stopMulticast` closing the socket arrives here as an
                // exception and is only logged.
                Logger.e("UDPManager", "receiveMulticast failed: ${e.message}", e)
            }
        }
    }

    // 停止组播接收
    @Synchronized fun stopMulticast() {
        try {
            // Cancelling alone cannot end a blocking receive, because receive is not a suspension
            // point; closing the socket is what wakes it. Nulling both jobs lets the next
            // `receiveMulticast` or `restartMulticast` start.
            multicastJob?.cancel()
            multicastJob = null
            job?.cancel()
            job = null
            socket?.close()
            socket = null
            Logger.i("UDPManager", "stopMulticast done")
        } catch (e: Exception) {
            Logger.e("UDPManager", "stopMulticast error: ${e.message}", e)
        }
    }

    //=================打印网络接口信息

    internal fun logNetworkInterfaces(reason: String) {
        // 每个接口的摘要：名称、是否启用、是否支持组播
        val summary: (NetworkInterface) -> CharSequence = { nif ->
            "${nif.name}(up=${nif.isUp}, multicast=${nif.supportsMulticast()})"
        }
        try {
            // A null enumeration becomes an empty list, and the log line then ends right after
            // "interfaces[reason]: ".
            val ifaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
            Logger.i(
                "UDPManager",
                "interfaces[$reason]: " + ifaces.joinToString(" | ", transform = summary)
            )
        } catch (e: Exception) {
            Logger.e("UDPManager", "logNetworkInterfaces failed: ${e.message}", e)
        }
    }
    /**
     * 重启 UDP 组播接收。
     * 说明：若 iface 为 null，会回退到系统默认接口做 joinGroup(group) 的省略参数重载。
     */
    fun restartMulticast(
        address: String,
        port: Int,
        network: Network?,
        iface: String?, //NetworkInterface 名称：iface 不为空按指定接口加入；iface 为空回退默认接口。
        onMessageReceived: (String, String) -> Unit,
    ) {
        // Stops any earlier receiver first, so its socket is closed and its loop ends before a new
        // socket binds the port.
        stopMulticast()
        job = scope.launch {
            // Declared outside try so finally can release the lock whatever path ends the job.
            var lock: WifiManager.MulticastLock? = null
            // Kept outside try so finally closes it, whether setup failed, the job was cancelled
            // or the loop ended.
            var boundSocket: MulticastSocket? = null
            try {
                val group: InetAddress = InetAddress.getByName(address)

                // 只在本 UDP 生命周期内持锁
                lock = acquireMulticastLock()
                logNetworkInterfaces("restartMulticast-start")

                // Created unbound so reuseAddress is set before bind, which lets this socket bind
                // a port another socket already uses.
                val udpSocket =  MulticastSocket(null).also { boundSocket = it }.apply {
                    reuseAddress = true
                    bind(InetSocketAddress(port)) // 本机多播端口
                    // With a 2000 ms timeout, receive returns at least every 2 s, so the loop
                    // re-checks isActive even if nobody closes the socket.
                    soTimeout = 2000              // 接收超时，便于可中断
                }

                // 绑定到指定 Network
                if (network != null) {
                    // Sends this socket's traffic through the given Network.
                    network.bindSocket(udpSocket)
                    Logger.i("UDPManager", "bindSocket ok, network=$network")
                } else {
                    Logger.w("UDPManager", "bindSocket skipped, network=$network")
                }

                // An unknown interface name makes getByName return null, which falls through to
                // the default-interface join.
                val nif: NetworkInterface? = iface?.let { NetworkInterface.getByName(it) }
                if (nif != null) {
                    udpSocket.networkInterface = nif
                    udpSocket.joinGroup(InetSocketAddress(group, port), nif)
                    Logger.i("UDPManager", "joinGroup ok, iface=$iface, group=$address:$port")
                } else {
                    udpSocket.joinGroup(group)
                    Logger.w("UDPManager", "joinGroup fallback(no iface), group=$address:$port")
                }

                // Published only after the join succeeded, so stopMulticast can close it and end
                // the loop; a job stopped meanwhile publishes nothing and closes its own socket.
                synchronized(this@UDPManager) { if (isActive) socket = udpSocket }

                // 64 KiB is larger than the largest UDP payload, so a datagram is not truncated
                // here, unlike the 1024-byte buffers elsewhere.
                val buf = ByteArray(64 * 1024)
                val pkt = DatagramPacket(buf, buf.size)

                while (isActive) {
                    try {
                        udpSocket.receive(pkt)
                        val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                        val src = pkt.address?.hostAddress.orEmpty()
                        onMessageReceived(msg, src)
                    } catch (_: SocketTimeoutException) {
                        // 轮询以便 stop 时能退出循环
                    }
                }
            } catch (e: Exception) {
                // A socket closed by `stopMulticast` and any setup failure, such as an
                // unresolvable group or a bind conflict, both end up here.
                Logger.e("UDPManager", "restartMulticast failed: ${e.message}", e)
            }finally {
                // `socket` is cleared only if it still refers to this job's socket, so a newer
                // job's published socket is left alone.
                boundSocket?.close()
                if (socket === boundSocket) socket = null
                // 组播协程一旦结束（stopMulticast/异常），务必释放锁，避免“泄露”
                releaseMulticastLock(lock)
            }
        }
    }

    // 单播接收
    fun receiveUDP(port: Int, onMessageReceived: (String, String) -> Unit) {
        // No Job is kept, and `stopMulticast` neither cancels this loop nor closes its socket; it
        // ends only when receive throws.
        ioScope.launch {
            try {
                DatagramSocket(port).use { udpSocket ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (isActive) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        udpSocket.receive(packet)
                        onMessageReceived(
                            String(packet.data, 0, packet.length, Charsets.UTF_8),
                            packet.address?.hostAddress.orEmpty()
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.e("UDPManager", "receiveUDP failed: ${e.message}", e)
            }
        }
    }

    // 发送组播消息
    fun sendMulticastMessage(message: String, address: String, port: Int) {
        ioScope.launch {
            try {
                // Each message opens a new socket, which `use` closes after the single send.
                MulticastSocket().use { multicastSocket ->
                    val data = message.toByteArray(Charsets.UTF_8)
                    multicastSocket.send(DatagramPacket(data, data.size, InetAddress.getByName(address), port))
                }
            } catch (e: Exception) {
                Logger.e("UDPManager", "sendMulticastMessage failed: ${e.message}", e)
            }
        }
    }
}
