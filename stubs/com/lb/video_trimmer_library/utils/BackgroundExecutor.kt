// Stand-in for the video trimmer library's BackgroundExecutor: runs each task on a thread of its own.
package com.lb.video_trimmer_library.utils

object BackgroundExecutor {
    abstract class Task(id: String?, delay: Long, serial: String?) {
        abstract fun execute()
    }

    fun execute(task: Task) {
        Thread(task::execute).start()
    }
}
