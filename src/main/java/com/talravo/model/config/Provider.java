/*
 * Settings of one managed system: the main host, port, user and password, three more credential
 * sets (ssh, nim, vios), the scheduler name, a channel name, status flags and the owning agentId.
 * Fields are plain values with no checks; a null port or user is kept as is.
 */
package com.talravo.model.config;

import com.talravo.commons.entity.BaseEntity;
import com.talravo.model.type.PowerChannel;

public class Provider extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String agentId;
	private String name;
	private String host;
	/**
	 * An Integer object, so an unset port stays null; unboxing it to int would throw
	 * NullPointerException.
	 */
	private Integer port;
	private String user;
	private String password;
	private String sshHost;
	private String sshUser;
	private String sshPass;
	private String nimHost;
	private String nimUser;
	private String nimPass;
	/**
	 * The vios set has setters only, unlike the ssh and nim sets, which also have getters.
	 */
	private String viosHost;
	private String viosUser;
	private String viosPass;
	private String schedulerName;
	/**
	 * Holds the enum's name rather than the enum, so it starts as the string "defaul"; the class
	 * declares only a getter for it.
	 */
	private String channel = PowerChannel.defaul.name();
	private String status;
	/**
	 * A Boolean object: null is a third state besides true and false.
	 */
	private Boolean active;
	private String deviceType;

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSshHost() {
		return sshHost;
	}

	public void setSshHost(String sshHost) {
		this.sshHost = sshHost;
	}

	public String getSshUser() {
		return sshUser;
	}

	public void setSshUser(String sshUser) {
		this.sshUser = sshUser;
	}

	public String getSshPass() {
		return sshPass;
	}

	public void setSshPass(String sshPass) {
		this.sshPass = sshPass;
	}

	public String getNimHost() {
		return nimHost;
	}

	public void setNimHost(String nimHost) {
		this.nimHost = nimHost;
	}

	public String getNimUser() {
		return nimUser;
	}

	public void setNimUser(String nimUser) {
		this.nimUser = nimUser;
	}

	public String getNimPass() {
		return nimPass;
	}

	public void setNimPass(String nimPass) {
		this.nimPass = nimPass;
	}

	public void setViosHost(String viosHost) {
		this.viosHost = viosHost;
	}

	public void setViosUser(String viosUser) {
		this.viosUser = viosUser;
	}

	public void setViosPass(String viosPass) {
		this.viosPass = viosPass;
	}

	public String getSchedulerName() {
		return schedulerName;
	}

	public void setSchedulerName(String schedulerName) {
		this.schedulerName = schedulerName;
	}

	public String getChannel() {
		return channel;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
