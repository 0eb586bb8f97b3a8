/*
 * Caches one Session per provider element id on a single shared instance, creating it on first
 * request from the provider's host, user, decrypted password and port. An entry is replaced only
 * after remove, which Session calls when a login fails, so the next getSession builds a fresh
 * Session.
 */
package com.talravo.manager.powervm.session;

import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.model.config.Provider;
import com.talravo.server.service.ServerBaseService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionFactory extends ServerBaseService {
	
	private static Log log = LogFactory.getLog(SessionFactory.class);
	
	/**
	 * Keyed by provider element id; entries are added only by getSession and dropped only by
	 * remove.
	 */
	private Map<Long,Session> sessions = new HashMap<Long, Session>(16);
	
	
	final String property = "config.properties";

	private SessionFactory() {

	}
	public static SessionFactory s = new SessionFactory();

	private static SessionFactory getSessionFactory()
	{
		if (s==null)
		{
			s = new SessionFactory();	
		}
		return s;
	}

	/**
	 * 获取电源管理连接, 不存在时创建
	 */
	public static Session getSession(Provider provider) {
		// An existing entry is returned without any check, so changed provider credentials take
		// effect only after remove.
		if(getSessionFactory().getSessions().get(provider.getElementId())==null){
			log.info(String.format("create session to host:%s", provider.toString()));
			Session session=new Session(provider.getElementId(),provider.getHost(), provider.getUser(), PowerUtil.desrypt(provider.getPassword()),String.valueOf(provider.getPort()));
			
			getSessionFactory().getSessions().put(provider.getElementId(), session);
			
		}
		return getSessionFactory().getSessions().get(provider.getElementId());
	}
	/**
	 * 获取电源管理连接 列表
	 */
	public  Map<Long,Session> getSessions() {
		
		return sessions;
	}

	/**
	 * Called from Session when a login throws, so the following getSession creates a new Session
	 * with freshly read credentials.
	 */
	public static void remove(Long providerId) {
		getSessionFactory().getSessions().remove(providerId);
	}
	public void setSessions(Map<Long, Session> sessions) {
		this.sessions = sessions;
	}
	

}
