/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs what it is given one after another on one daemon thread of the given name.
 */
public class SingleThreadInvoker {

	private final ExecutorService executor;

	public SingleThreadInvoker(final String name) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, name);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void invoke(Runnable task) {
		executor.execute(task);
	}
}
