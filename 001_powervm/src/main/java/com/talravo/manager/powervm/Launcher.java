package com.talravo.manager.powervm;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.FactoryBuilder;

public class Launcher {

	public static final String Host_Param="system.vm.manager.host";
	
	public static final String Port_Param="system.vm.manager.port";
	
	public static void main(String[] args) {
		FactoryBuilder.setLocation(Launcher.class);
		ContextFactory.getInstance();
		try {
			ContextFactory.getInstance().getProperty("agent.host");
			ContextFactory.getInstance().getProperty("agent.port");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
