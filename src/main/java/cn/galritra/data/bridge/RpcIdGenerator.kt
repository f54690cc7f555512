/*
 * Ids read native_<event>_<n>, with n shared across all events; e.g. the third call overall, for
 * "scan", gives native_scan_3.
 */
package cn.galritra.data.bridge

import java.util.concurrent.atomic.AtomicLong

/** Native 主动发给网页的事件 id：事件名加进程内递增序号，互不重复。 */
object RpcIdGenerator {
    private val sequence = AtomicLong(0)

    fun next(eventName: String): String = "native_${eventName}_${sequence.incrementAndGet()}"
}
