package com.evvera.common.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Queue of tasks.
 */
public class TaskQueue {
    private static final Logger logger = Logger.getLogger(TaskQueue.class.getName());

    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * Runs the queued tasks in order, one at a time, on a single daemon worker thread.
     */
    public TaskQueue() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        queue.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        logger.warning("task failed: " + e);
                    }
                }
            }
        }, "TaskQueue");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Enqueue task.
     * @param task task to run
     */
    public void enqueue(Runnable task) {
        try {
            // An interrupt drops the task; the thread's interrupt flag is set again so the caller
            // can tell.
            queue.put(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
