/*
 * Starts BackgroundTask instances and holds each one in a list from launch until onPostExecute or
 * cancelTask removes it. runningTaskCount is that list's size.
 */
package net.alrato.omnisinterface

import android.os.AsyncTask

import java.util.LinkedList

@Suppress("unused")
object BackgroundTaskManager {
    private val tasks = LinkedList<BackgroundTask>()
    fun runInBackground(
        executionCode: (p: Any?) -> Any?,
        input: Any? = null,
        thenRun: ((out: Any) -> Unit)? = null,
    ): AsyncTask<Any, Int, Any> {
        return BackgroundTask(executionCode, thenRun).also { task ->
            tasks.add(task)
            // The input becomes params[0] inside BackgroundTask.
            task.execute(input)
        }
    }

    fun cancelTask(task: AsyncTask<Any, Int, Any>, canInterrupt: Boolean = false) {
        task.cancel(canInterrupt)
        removeTask(task)
    }

    val runningTaskCount: Int
        get() = tasks.count()

    fun removeTask(task: Any) {
        tasks.remove(task as BackgroundTask)
    }
}
