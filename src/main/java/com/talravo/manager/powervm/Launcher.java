/*
 * Reads the agent's timezone and uuid from ConfigUtil, then starts the application context. When
 * ConfigUtil reports a default setup, it asks RaysdataPowerInitService to create the default
 * provider and its jobs. Finally it schedules a repeating TalravoThreadContext heartbeat.
 */
package com.talravo.manager.powervm;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.service.TalravoThreadContext;
import com.talravo.commons.utils.ConfigUtil;
import com.talravo.manager.powervm.init.RaysdataPowerInitService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Launcher {

	public static final String Host_Param="system.vm.manager.host";
	
	public static final String Port_Param="system.vm.manager.port";
	
	public static void main(String[] args) {
		FactoryBuilder.setLocation(Launcher.class); 
		ConfigUtil configUtil=new ConfigUtil();
		// The default zone is used only when the config has no timezone; it is set as
		// user.timezone before the context starts.
		String zone="Asia/Shanghai";
		if(configUtil.getTimezone()!=null){
			zone=configUtil.getTimezone();
		}
		System.setProperty("user.timezone", zone);
		String uuid=configUtil.checkConfig();
		System.out.println(String.format("agent uuid is :%s",uuid));
		try {
			ContextFactory.getInstance();
		if(ConfigUtil.isUseDefaul()){//有默认任务的时候
			RaysdataPowerInitService raysdataPowerInitService=(RaysdataPowerInitService) ContextFactory.getInstance().getBean("raysdataPowerInitService");
			raysdataPowerInitService.addDefaulJob();
		}
		ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);
		// The first heartbeat runs after 1 second, then every heat_interval seconds. A non-integer
		// value throws, and the catch only prints it, so no heartbeat is scheduled. The pool's
		// worker thread keeps the JVM running after main returns.
		scheduledThreadPool.scheduleAtFixedRate(new TalravoThreadContext(), 1, Integer.parseInt(ContextFactory.getInstance().getProperty("heat_interval")), TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
