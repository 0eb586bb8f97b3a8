/*
 * Keeps one SSH session per provider element id for the management host, and a separate one for
 * the NIM host, in two maps on a single shared instance. Each getter reuses a cached session while
 * it is still connected. Otherwise it logs in again on port 22 with the provider's decrypted
 * credentials, and replaces the map entry only when that login succeeds.
 */
package com.talravo.manager.powervm.session;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.model.config.Provider;
import com.talravo.server.service.ServerBaseService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSHSessionFactory extends ServerBaseService{
private static Log log = LogFactory.getLog(SSHSessionFactory.class);

/**
 * Both maps are keyed by provider element id, and an entry is overwritten only by a successful
 * login.
 */
private Map<Long,SSHSession> sessions = new HashMap<Long, SSHSession>(16);
private Map<Long,SSHSession> nimsessions = new HashMap<Long, SSHSession>(16);
final String property = "config.properties";

private SSHSessionFactory() {

}
public static SSHSessionFactory s = new SSHSessionFactory();

/**
 * s is created eagerly, so this branch runs only if s has been set to null from outside, since the
 * field is public.
 */
private static SSHSessionFactory getSessionFactory()
{
	if (s==null)
	{
		s = new SSHSessionFactory();	
	}
	return s;
}
/**
 * 获取SSHSession, 连接断开时重新登录
 */
public static SSHSession getSession(Provider provider) {
	if(getSessionFactory().getSessions().get(provider.getElementId())!=null){
		SSHSession session=getSessionFactory().getSessions().get(provider.getElementId());
		if(session.isConnected()){
			return session;
		}
	}
	// If login throws, the map is left as it was and the return below hands back the previous
	// disconnected session, or null if there never was one.
	SSHSession session=null;
	try {
		session = login(provider.getSshHost(), provider.getSshUser(),PowerUtil.desrypt(provider.getSshPass()));
	} catch (Exception e) {
		e.printStackTrace();
		log.info(String.format("login sshhost fail.host is :%s",provider.getSshHost()));
	}
	if(session!=null){
		getSessionFactory().getSessions().put(provider.getElementId(), session);
	}
	return getSessionFactory().getSessions().get(provider.getElementId());
}

/**
 * 获取NimSSHSession, 连接断开时重新登录
 */
public static SSHSession getNimSession(Provider provider) {
	// Same flow as getSession but with the NIM host credentials and the nimsessions map, so the
	// two connections for one provider are cached independently.
	if(getSessionFactory().getNimsessions().get(provider.getElementId())!=null){
		SSHSession session=getSessionFactory().getNimsessions().get(provider.getElementId());
		if(session.isConnected()){
			return session;
		}
	}
	SSHSession session=null;
	try {
		session = login(provider.getNimHost(), provider.getNimUser(),PowerUtil.desrypt(provider.getNimPass()));
	} catch (Exception e) {
		e.printStackTrace();
		log.info(String.format("login nimhost fail.host is :%s",provider.getNimHost()));
	}
	if(session!=null){
		getSessionFactory().getNimsessions().put(provider.getElementId(), session);
	}
	return getSessionFactory().getNimsessions().get(provider.getElementId());
}


/**
 * 登录SSH
 */
private static SSHSession login(String host, String uname, String passwd) throws Exception {
	SSHSession session = new SSHSession();
	session.login(host, 22, uname, passwd);
	return session;
}
public Map<Long, SSHSession> getSessions() {
	return sessions;
}

public Map<Long, SSHSession> getNimsessions() {
	return nimsessions;
}
public void setNimsessions(Map<Long, SSHSession> nimsessions) {
	this.nimsessions = nimsessions;
}

}
