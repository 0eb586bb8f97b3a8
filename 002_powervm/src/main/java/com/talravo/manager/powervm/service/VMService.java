package com.talravo.manager.powervm.service;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.session.ISession;
import com.talravo.commons.session.SSHSession;
import com.talravo.server.service.ServerBaseService;

import org.apache.commons.lang3.StringUtils;

public class VMService extends ServerBaseService {
	
    private static  SSHSession  session;
    private static  SSHSession  nimsession;
    
    private	void	login(String		host, String	uname, String	passwd)	throws	Exception {
    	if(session==null){
    		session	=	new		SSHSession();
    	}
    	session.login(host, 22, uname, passwd);
    }
    
    private	void	loginNimServer(String		host, String	uname, String	passwd)	throws	Exception {
    	if(nimsession==null){
    		nimsession	=	new		SSHSession();
    	}
    	nimsession.login(host, 22, uname, passwd);
    }
    
    public void logout() {
        logoutSession(session);
        logoutSession(nimsession);
        
        System.out.println("Logout session");
        
    }
    
    private void logoutSession(ISession session) {
        if(session != null) {
            try {
                session.disconnect();
            } catch(Exception ignored) {}
        }
    }
    
    public	SSHSession		getSession()	throws	Exception {
    	 String		passwd	=	ContextFactory.getInstance().getProperty("powervm_p");
         String		uname	=	ContextFactory.getInstance().getProperty("powervm_u");
         String		host	=	ContextFactory.getInstance().getProperty("powervm_host");
    	if(session==null||!session.isConnected())
    	{
    		 login(host,uname,passwd);
    	}
		return session;
    }
    
    
    public	SSHSession		getNimSession()	throws	Exception {
   	
   	 String		passwd	=	ContextFactory.getInstance().getProperty("powervm_nim_p");
        String		uname	=	ContextFactory.getInstance().getProperty("powervm_nim_u");
        String		host	=	ContextFactory.getInstance().getProperty("powervm_nim_host");
        
        if(StringUtils.isBlank(host)){
        	return null;
        }
   	if(nimsession==null||!nimsession.isConnected())
   	{
   		 loginNimServer(host,uname,passwd);
   	}
		return nimsession;
   }


}
