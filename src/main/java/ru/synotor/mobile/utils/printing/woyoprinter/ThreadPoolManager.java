/*
 * Holds one shared fixed-size thread pool behind a static singleton; executeTask hands each
 * Runnable to that pool to run asynchronously.
 */
package ru.synotor.mobile.utils.printing.woyoprinter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager
{
    /**
     * 线程池对象，用来存储需要执行的任务
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 20);

    public static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    public static ThreadPoolManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * 添加任务以及开始执行任务
     *
     * @param task
     */
    public void executeTask(Runnable task)
    {
        executor.execute(task);
    }
}
