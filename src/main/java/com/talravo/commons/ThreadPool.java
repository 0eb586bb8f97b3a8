package com.talravo.commons;

import java.util.concurrent.ExecutorService;

/**
 * Holds one of the agent's executors (see ContextFactory).
 */
public class ThreadPool {
	/**
	 * ThreadPool itself neither starts nor shuts down this executor.
	 */
	private final ExecutorService pool;

	public ThreadPool(ExecutorService pool) {
		this.pool = pool;
	}

	public ExecutorService getPool() {
		return pool;
	}
}
