// Stand-in for the Anchors start-up library (not served by any registry here): only the members this app calls.
package com.effective.android.anchors

import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs a project's tasks in the order they were added (asynchronous ones on a worker pool) and,
 * before [start] returns, waits until every anchor task has finished.
 */
class AnchorsManager private constructor() {
    private var debuggable = false
    private val anchors = mutableSetOf<String>()

    fun debuggable(debuggable: Boolean): AnchorsManager {
        this.debuggable = debuggable
        return this
    }

    fun addAnchor(vararg taskIds: String): AnchorsManager {
        anchors += taskIds
        return this
    }

    fun start(task: Task): AnchorsManager {
        val tasks = (task as? Project)?.tasks ?: listOf(task)
        val done = tasks.associate { it.id to CountDownLatch(1) }
        for (t in tasks) {
            val work = Runnable {
                try {
                    t.run(t.id)
                } catch (e: Exception) {
                    Log.e(TAG, "task ${t.id} failed", e)
                } finally {
                    done.getValue(t.id).countDown()
                    if (debuggable) Log.d(TAG, "task ${t.id} finished")
                }
            }
            if (t.isAsync) pool.execute(work) else work.run()
        }
        for (id in anchors) {
            done[id]?.await(ANCHOR_WAIT_SECONDS, TimeUnit.SECONDS)
        }
        anchors.clear()
        return this
    }

    companion object {
        private const val TAG = "Anchors"
        private const val ANCHOR_WAIT_SECONDS = 30L
        private val pool = Executors.newCachedThreadPool()
        private val instance = AnchorsManager()

        @JvmStatic
        fun getInstance(): AnchorsManager = instance
    }
}
