/*
 * Shared thread pool with no core threads and at most 200. The SynchronousQueue hands each task
 * straight to a thread, idle threads end after 30 ms, and a 201st concurrent task is rejected with
 * RejectedExecutionException.
 */
package app.net;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor extends ThreadPoolExecutor {
	public static volatile TaskExecutor instance;

	public static TaskExecutor getInstance() {
		if (instance == null) {
			synchronized (TaskExecutor.class) {
				if (instance == null) {
					instance = new TaskExecutor();
				}
			}
		}
		return instance;
	}

	public TaskExecutor() {
		super(0, 200, 30, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
	}
}
