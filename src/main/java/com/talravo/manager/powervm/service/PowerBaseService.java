/*
 * Base for services issuing commands over the SSHSession passed to the constructor. isSuccess runs
 * "echo $?" on that session and throws unless the reply is "0", so it must run straight after the
 * command it checks.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.session.SSHSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PowerBaseService {
	private Log log= LogFactory.getLog(PowerBaseService.class);
	final String isSucessCmd="echo $?";
	final String successMark="0";
	public final String  noRsesult="none";
	public  SSHSession session ;
	public SSHSession getSession() {
		return session;
	}
	protected PowerBaseService(  SSHSession  session) {
		this.session=session;
	}
	public void   isSuccess() throws Exception{
		String rtn=session.execCmd(isSucessCmd);
		if(StringUtils.isNotBlank(rtn)&&rtn.equalsIgnoreCase(successMark)){
			return;
		}
		throw new Exception("fail to  excute!");
	}
}
