/*
 * Gives the app one shared thread pool through a lazily held singleton, used to run the
 * serial-port and upload tasks. The executor is static and created by the first constructor call.
 */
package com.seltevo.cotf.icampus.HYThreadPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HYThreadPoolManager {


    private static ThreadPoolExecutor threadPoolExecutor ;

    public static HYThreadPoolManager getInstance(){
        return HYTPMHolder.instance;
    }

    public static class HYTPMHolder{
        private static HYThreadPoolManager instance = new HYThreadPoolManager();
    }

    public HYThreadPoolManager(){
        getThreadPoolExecutor();
    }

    public static ThreadPoolExecutor getThreadPoolExecutor(){
        if(threadPoolExecutor == null)
        {
            // Three core threads; further tasks queue up to 100, extra threads up to five start
            // only when the queue is full, and beyond that execute throws
            // RejectedExecutionException.
            threadPoolExecutor = new ThreadPoolExecutor(
                    3, //corePoolSize
                    5, //maximumPoolSize
                    1,//keepAliveTime
                    TimeUnit.SECONDS, //timeUnit
                    new LinkedBlockingQueue<Runnable>(100));//workQueue 阻塞式队列，当运行的线程数大于corePoolSize时，就将任务加到此队列
        }
        return threadPoolExecutor;
    }

    public void execRunnable(Runnable r){
        threadPoolExecutor.execute(r);
    }

    public void removeRunnable(Runnable r){
        threadPoolExecutor.remove(r);
    }

    /**
     * After shutdown the executor rejects every new task, and nothing here creates a new one.
     */
    public void release(){
        threadPoolExecutor.shutdown();
    }
}
