/*
 * Record of one long-running task: name, host, state, start and completion times, target,
 * provider, result, description, taskEntity text, task id and type, held as Strings, Dates and a
 * Long with setters only.
 */
package com.talravo.model.system;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class Task extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * The name field is a String, not this enum, so a constant must be stored as its text.
	 */
	public enum TaskNameType {
		PowerVm_installVm, PowerVm_createVm, PowerVm_colne
	}

	private String name;
	private String host;
	private String state;
	private Date startTime;
	private Date completeTime;
	private String targetInstId;
	private Long providerId;
	private String result;
	private String description;
	private String taskEntity;
	/**
	 * A String id, separate from the Long elementId inherited from BaseEntity.
	 */
	private String taskId;
	private String type;

	public void setName(String name) {
		this.name = name;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public void setTargetInstId(String targetInstId) {
		this.targetInstId = targetInstId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTaskEntity(String taskEntity) {
		this.taskEntity = taskEntity;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setType(String type) {
		this.type = type;
	}
}
