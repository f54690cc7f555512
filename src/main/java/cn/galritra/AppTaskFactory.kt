/*
 * Maps the startup task names "1", "2" and "3" to tasks for the anchors project graph.
 * AppTaskCreator builds a new task for each name asked and throws for any other name. The Toast
 * and MMKV tasks read appContext, so it must be set before the graph runs them.
 */
package cn.galritra

import cn.galritra.baseframe.base.appContext
import com.effective.android.anchors.Project
import com.effective.android.anchors.Task
import com.effective.android.anchors.TaskCreator
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV

/** 启动任务工厂：任务 "1" 初始化 Toast，"2" 设置下拉刷新的默认头部，"3" 初始化 MMKV。 */
class AppTaskFactory : Project.TaskFactory(AppTaskCreator())

class AppTaskCreator : TaskCreator {
    /**
     * Each returned task passes the same name to its Task constructor, so the name asked and the
     * task's own id agree.
     */
    override fun createTask(taskName: String): Task = when (taskName) {
        "1" -> InitToastTask()
        "2" -> InitRefreshLayoutTask()
        "3" -> InitMmkvTask()
        else -> throw IllegalArgumentException("unknown start task $taskName")
    }
}

class InitToastTask : Task("1", true) {
    override fun run(name: String) {
        ToastUtils.init(appContext)
    }
}

class InitRefreshLayoutTask : Task("2", true) {
    override fun run(name: String) {
        // Sets a process-wide default: each refresh layout built after this gets a ClassicsHeader
        // made for its own context.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> ClassicsHeader(context) }
    }
}

class InitMmkvTask : Task("3", true) {
    override fun run(name: String) {
        MMKV.initialize(appContext)
    }
}
