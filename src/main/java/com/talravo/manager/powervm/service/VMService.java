/*
 * Runs partition power operations and NIM cleanup over two SSH sessions held in static fields, one
 * to powervm_host and one to powervm_nim_host. Credentials are read from ContextFactory properties
 * on each getter call, but a login happens only when a session is absent or disconnected.
 * waitForPowerState polls getLparState, which greps the lssyscfg listing and parses it with
 * PowerData. powerOnVm and powerOffVm rethrow failures, while the other methods only print them.
 */
package com.talravo.manager.powervm.service;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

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
        
        // When no NIM host is configured, returns null without connecting.
        if(StringUtils.isBlank(host)){
        	return null;
        }
   	if(nimsession==null||!nimsession.isConnected())
   	{
   		 loginNimServer(host,uname,passwd);
   	}
		return nimsession;
   }

	/** 
	 * Power vm lpar monitor method
	 */
	
	// wait for lpar state 
	public void waitForPowerState( String hostName, String vmName, String state) {
		try {
			// Up to 10000 checks 5 seconds apart, about 13.9 hours at most; a null state, from a
			// failed query or a missing state field, also ends the wait.
			for (int i=0; i < 10000; i++) {
				String s = getLparState(hostName, vmName);
				System.out.println("PowerState:" + s);
				if (s == null || s.equalsIgnoreCase(state))
					break;
				else {
					Thread.sleep(5* 1000);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getLparState( String hostName, String vmName) {
		// The pattern name=<vm>, keeps the trailing comma so that vm1 does not also match the line
		// for vm10.
		String cmd = "lssyscfg -r lpar -m %s |grep %s";
		try {
			String rtn = this.getSession().execCmd(String.format(cmd, shellQuote(hostName), shellQuote("name=" + vmName + ",")));
			PowerData pd = PowerData.fromString(rtn);
			// Returns null when the parsed output has no state field.
			if (! pd.has("state"))
				return null;
			return pd.get("state").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void powerOnVm(String hostName, String vmName) throws Exception{

		String cmd = "chsysstate -r lpar -m %s -o on  -n %s -f %s";
		try {
			// vmName fills both the -n and the -f placeholder.
			String rtn = this.getSession().execCmd(String.format(cmd, shellQuote(hostName), shellQuote(vmName), shellQuote(vmName)));
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void powerOffVm(String hostName, String vmName) throws Exception{
		String cmd = "chsysstate -m %s -r lpar -o  shutdown  -n %s --immed";

		try {
			// The format has two placeholders, so String.format ignores the third argument.
			String rtn = this.getSession().execCmd(String.format(cmd, shellQuote(hostName), shellQuote(vmName), shellQuote(vmName)));
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void releaseNimConfig( String vmName) {
		String cmd1 = "nim -o reset -F %s";
		String cmd2 = "nim -o deallocate -a subclass=all %s";
		String rtn = null;
		try {
			System.out.println("Reset nim source");
			// A forced reset comes first; after a 10 second pause every allocated resource of the
			// named machine is deallocated.
			rtn = this.getNimSession().execCmd(String.format(cmd1, shellQuote(vmName)));
			System.out.println(rtn);
			System.out.println("Wait 1 minite to reset nim souce");
			Thread.sleep( 10 * 1000);
			System.out.println("Disallocate nim source");
			rtn = this.getNimSession().execCmd(String.format(cmd2, shellQuote(vmName)));
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
