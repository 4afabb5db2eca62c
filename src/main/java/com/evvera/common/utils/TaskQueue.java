package com.evvera.common.utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of tasks.
 */
public class TaskQueue {
    private LinkedBlockingQueue<Runnable> queue;

    /**
     * Enqueue task.
     * @param task task to run
     */
    public void enqueue(Runnable task) {
        try {
            // An interrupt drops the task without notice and leaves the thread's interrupt flag
            // cleared.
            queue.put(task);
        } catch (InterruptedException ignored) {
        }
    }
}
