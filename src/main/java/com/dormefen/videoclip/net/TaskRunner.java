/*
 * Runs AsyncCallback work on a shared thread pool and hands the outcome back through MainHandler.
 * execute calls onPreExecute on the caller's thread and runs doInBackground on a pool thread. On
 * completion it posts a TaskResult with what 1 for a value or what 2 for an exception.
 */
package com.dormefen.videoclip.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskRunner {

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Five core threads run first; once the 10-slot queue is full, extra threads start, up to 128
     * in all. Example: 20 concurrent tasks give 5 running on core threads, 10 queued and 5 on
     * extra threads; beyond 138 pending tasks, submission throws.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * Created with the no-arg Handler constructor, so callbacks run on the looper of the thread
     * that first loads this class.
     */
    static final MainHandler handler = new MainHandler();

    public static void execute(final AsyncCallback callback, final Object... params) {
        callback.onPreExecute();

        Callable<Object> worker = new Callable<Object>() {
            @Override
            public Object call() {
                return callback.doInBackground(params);
            }
        };

        FutureTask<Object> task = new FutureTask<Object>(worker) {

            @Override
            protected void done() {
                Object result;
                try {
                    // get() wraps a thrown exception in ExecutionException, so onError receives
                    // that wrapper, not the original exception.
                    result = get();
                } catch (Exception e) {
                    TaskResult<Object> ret = new TaskResult<>(callback, e);
                    handler.obtainMessage(2, ret).sendToTarget();
                    return;
                }

                TaskResult<Object> ret = new TaskResult<Object>(callback, result);
                handler.obtainMessage(1, ret).sendToTarget();
            }
        };
        executor.submit(task);
    }

    public static void execute(Runnable r) {
        if (executor != null) {
            executor.execute(r);
        }
    }

}
