package com.talravo.commons.session;

/**
 * State shared by the agent's services: the id of its provider record.
 */
public class Config {
	private static final Config config = new Config();

	/**
	 * Null until the first updateProvider call. It is volatile, so a value set on one thread is
	 * seen by the others without locking.
	 */
	private volatile Long providerId;

	public static Config getConfig() {
		return config;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}
}
