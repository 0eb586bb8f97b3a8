package com.talravo.commons;

import com.talravo.commons.utils.ConfigUtil;

import java.util.concurrent.Executors;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The agent's Spring context, loaded once from conf/applicationContext.xml.
 */
public class ContextFactory {
	/**
	 * Read from the conf folder under the working directory, so the agent must be started from the
	 * project root.
	 */
	public static final String CONTEXT_FILE = "applicationContext.xml";

	/**
	 * Created on the first getInstance call; the method is synchronized so that callers racing on
	 * first use share one context.
	 */
	private static ContextFactory instance;

	private final AbstractApplicationContext context;
	private final ThreadPool pool = new ThreadPool(Executors.newCachedThreadPool());
	/**
	 * A single-thread executor runs submitted tasks one at a time, in the order they were
	 * submitted.
	 */
	private final ThreadPool nimserverpool = new ThreadPool(Executors.newSingleThreadExecutor());

	private ContextFactory() {
		context = new FileSystemXmlApplicationContext("file:" + FactoryBuilder.getconfpath() + CONTEXT_FILE);
	}

	public static synchronized ContextFactory getInstance() {
		if (instance == null) {
			instance = new ContextFactory();
		}
		return instance;
	}

	public Object getBean(String name) {
		return context.getBean(name);
	}

	/** A setting of conf/config.properties. */
	public String getProperty(String key) {
		return FactoryBuilder.getParam(ConfigUtil.config_name, key);
	}

	/** Pool for background work (LPAR refresh, install polling). */
	public ThreadPool getPool() {
		return pool;
	}

	/** One thread: NIM master operations run one after another. */
	public ThreadPool getNimserverpool() {
		return nimserverpool;
	}
}
