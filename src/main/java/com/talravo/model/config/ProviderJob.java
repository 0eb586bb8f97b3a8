/*
 * One scheduled job of a provider: its channel, cron text, kind, job uuid and providerId, plus a
 * name and the end, next and previous fire times. Only the first five can be read back through
 * getters; the name and the three times are set-only.
 */
package com.talravo.model.config;

import com.talravo.commons.entity.BaseEntity;
import com.talravo.model.type.Jobtype;
import com.talravo.model.type.PowerChannel;
import java.util.Date;

public class ProviderJob extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private PowerChannel channel;
	/**
	 * Stored as given; nothing here checks that it is a valid cron expression.
	 */
	private String cron;
	private Jobtype jobtype;
	private String jobUUID;
	private Long providerId;
	private String name;
	/**
	 * All three fire times stay null until their setters are called.
	 */
	private Date endTime;
	private Date nextFireTime;
	private Date previousFireTime;

	public PowerChannel getChannel() {
		return channel;
	}

	public void setChannel(PowerChannel channel) {
		this.channel = channel;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public Jobtype getJobtype() {
		return jobtype;
	}

	public void setJobtype(Jobtype jobtype) {
		this.jobtype = jobtype;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public void setPreviousFireTime(Date previousFireTime) {
		this.previousFireTime = previousFireTime;
	}
}
