/*
 * A plain ThreadPoolExecutor under its own type. Every argument goes straight to the base
 * constructor, so sizing and queueing follow the standard rules.
 */
package com.lanlenex.enterprise;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that runs DownloadTask objects; DownloadManager keeps three of them.
 */
public class DownloadTaskPoolExecutor extends ThreadPoolExecutor {

	public DownloadTaskPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
