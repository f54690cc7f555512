// Stand-in for the Anchors start-up library (not served by any registry here): only the members this app calls.
package com.effective.android.anchors

/** A named group of tasks, in the order they were added. */
class Project private constructor(name: String, val tasks: List<Task>) : Task(name, false) {

    override fun run(name: String) {
        tasks.forEach { it.run(it.id) }
    }

    /** Turns task names into tasks. */
    open class TaskFactory(private val creator: TaskCreator) {
        fun getTask(taskName: String): Task = creator.createTask(taskName)
    }

    class Builder(private val name: String, private val factory: TaskFactory) {
        private val tasks = mutableListOf<Task>()

        fun add(taskName: String): Builder {
            tasks += factory.getTask(taskName)
            return this
        }

        fun build(): Project = Project(name, tasks.toList())
    }
}
