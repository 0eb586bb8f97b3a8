/*
 * Shares SSH access to VIOS hosts among subclasses through static state: one default session and a
 * map of sessions keyed by VIOS element id. Host and password load lazily from config.properties
 * unless set first, and the static setters change them for every instance. Each session is
 * reopened when missing or disconnected, and every login uses port 22 with the user name from
 * getUname.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.session.ISession;
import com.talravo.commons.session.SSHSession;
import com.talravo.model.vm.VMachine;
import com.talravo.server.service.ServerBaseService;

import java.util.HashMap;
import java.util.Map;

public abstract class  VIOSService extends ServerBaseService{
		
	private final  String config="config.properties";
	
	 private static  SSHSession  session;
	 
	 private static   Map<Long, SSHSession>  sessions=new HashMap<Long, SSHSession>();
	 
	  private static String passwd=null;
	  
	    private String uname=null;

	    private static String  host=null;
	  
	    
	    
		public SSHSession getSession() throws Exception {

	        // Reconnects the shared session whenever it is absent or dropped; login reuses the
	        // existing SSHSession object when one exists.
	        if(session==null || !session.isConnected()) {
	        	
	        	login(getHost(),getUname(), getPasswd());
	        	
	        }
	    return session;
	  
		}
		
		
		
		public SSHSession getSession(VMachine  vios) throws Exception {
		
			Long viodId=vios.getElementId();
			
			SSHSession viossession=sessions.get(viodId);
			
			// A missing or disconnected entry is replaced by a new session to the VIOS IP address,
			// stored under the same id.
			if(viossession==null){

				viossession=login(vios);

				sessions.put(viodId, viossession);


		}  else if(!viossession.isConnected()) {
			
				viossession=login(vios);

				sessions.put(viodId, viossession);
	        	
	        }
	    return viossession;
	    
		}
		
		    protected	void login(String host,String uname,String passwd) throws Exception {
		       	if(session==null)
		        {
		        	session = new  SSHSession();
		        }
		       
		        session.login(host, 22, uname, passwd);
		    }
		    
			
			protected	SSHSession  login(  VMachine	vios) throws Exception {
				
                SSHSession  viosSession=new SSHSession();

				viosSession.login(vios.getIpAddress(), 22, getUname(), getPasswd());
				
				return viosSession;
			}
		    public void logout() {
		        logoutSession(session);
		    }

		    private void logoutSession(ISession session) {
		        if(session != null) {
		            try {
		                session.disconnect();
		            } catch(Exception ignored) {}
		        }
		    }
		    
		    public	String		getPasswd() {

		    	if(passwd==null)	{

					passwd= FactoryBuilder.getParam(config, "powervm_vios_p");

				}
		        return passwd;
		    }

		    public void setPasswd(String passwd) {
		       VIOSService.passwd=passwd;
		    }

		    public String getUname() {

		         // Always returns root; the uname set by setUname is not read here.
		         return "root";
		    }

		    public void setUname(String uname) {

		            this.uname = uname;
		    }

		    public String getConfig() {

		    	return this.config;
		    }

		    public String  getHost(){

		    	if(host==null){

					host=FactoryBuilder.getParam(config, "powervm_vios_host");

				}

		    	return host;

		    }
		    
		    public static void setHost(String host){
		    	
		    	VIOSService.host=host;
		    	
		    }

		public void setSession(SSHSession session)	{

		    	VIOSService.session=session;
		    }

		/**
		 * Removes only newline characters, so spaces and carriage returns stay.
		 */
		String		replaceBlank(String	str){

			return   	str.replace("\n", "");
		}

}
