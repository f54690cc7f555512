// Stand-in for the Anchors start-up library (not served by any registry here): only the members this app calls.
package com.effective.android.anchors

/** One start-up task; [isAsync] tasks run on a worker thread, the others on the thread that starts the project. */
abstract class Task(val id: String, val isAsync: Boolean = false) {
    abstract fun run(name: String)
}

/** Creates the task for a task name. */
interface TaskCreator {
    fun createTask(taskName: String): Task
}
