package com.talravo.commons.utils;

import com.talravo.commons.FactoryBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * The agent's own settings in conf/config.properties:
 * agent.uuid (required), agent.timezone, agent.default_job,
 * scheduler.name, scheduler.cfg.cron, scheduler.perf.cron.
 */
public class ConfigUtil {
	public static final String config_name = "config.properties";
	public static final String job_purfix = "job_";
	public static final String job_group_purfix = "jobgroup_";
	public static final String trigger_purfix = "trigger_";
	public static final String trigger_group_purfix = "triggergroup_";

	private static String get(String key) {
		// Values are trimmed, and a blank or whitespace-only value counts as unset (null).
		return StringUtils.trimToNull(FactoryBuilder.getParam(config_name, key));
	}

	/** Time zone id for user.timezone, or null. */
	public String getTimezone() {
		return get("agent.timezone");
	}

	/** The agent uuid; it must be set, so that the agent keeps one identity. */
	public String checkConfig() {
		// getAgentId already turns a blank agent.uuid into null, so a blank value fails here too.
		String uuid = getAgentId();
		if (uuid == null) {
			throw new IllegalStateException("agent.uuid is not set in " + FactoryBuilder.getconfpath() + config_name);
		}
		return uuid;
	}

	/** Whether the default provider and its two jobs are added at start. */
	public static boolean isUseDefaul() {
		// Unset, or anything other than "true" in any case, means false.
		return Boolean.parseBoolean(get("agent.default_job"));
	}

	/** Quartz cron of the default configuration job. */
	public static String getSchedulerconfCron() {
		// Null when unset.
		return get("scheduler.cfg.cron");
	}

	/** Quartz cron of the default performance job. */
	public static String getSchedulerpefCron() {
		return get("scheduler.perf.cron");
	}

	public static String getSchedulerName() {
		return get("scheduler.name");
	}

	public static String getAgentId() {
		return get("agent.uuid");
	}
}
