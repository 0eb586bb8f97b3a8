/*
 * Creates the default provider and its two collection jobs, but only once. It looks for a stored
 * provider with the same schedulerName and host. If none exists, it saves the provider and builds
 * a configuration job and a performance job, each with its own cron and a fresh UUID. Each job is
 * then registered through the raysdataJobService bean. If the provider already exists, it only
 * logs.
 */
package com.talravo.manager.powervm.init;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.utils.ConfigUtil;
import com.talravo.manager.powervm.exception.RaysdataSchedulerException;
import com.talravo.manager.powervm.service.remote.IRaysdataJobService;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;
import com.talravo.model.type.Jobtype;
import com.talravo.model.type.PowerChannel;
import com.talravo.server.service.ServerBaseService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("raysdataPowerInitService")
public class RaysdataPowerInitService extends ServerBaseService{
	private Log log = LogFactory.getLog(RaysdataPowerInitService.class);
public void addDefaulJob(){
	Provider p=PowerUtil.getDefaulProvider();
	// Matching on both schedulerName and host makes repeated starts do nothing after the first
	// insert.
	Provider	old=this.getGeneralService().findByProperty(Provider.class, "schedulerName",p.getSchedulerName(),"host",p.getHost());
	
	if(old==null){
		// p is replaced by the saved entity, so the jobs below take their provider id from the
		// stored record.
		p=this.getGeneralService().saveOrUpdate(p);
		//默认的cfg job
		ProviderJob collectCfg=new ProviderJob();
		collectCfg.setChannel(PowerChannel.defaul);
		collectCfg.setCron(ConfigUtil.getSchedulerconfCron());
		collectCfg.setJobtype(Jobtype.collectCfgTrigger);
		collectCfg.setJobUUID(PowerUtil.getUUID());
		collectCfg.setProviderId(p.getElementId());
		collectCfg.setName("defaul");
		//默认的prf job
		ProviderJob collectprf=new ProviderJob();
		collectprf.setChannel(PowerChannel.defaul);
		collectprf.setCron(ConfigUtil.getSchedulerpefCron());
		collectprf.setJobtype(Jobtype.collectPerfTrigger);
		collectprf.setJobUUID(PowerUtil.getUUID());
		collectprf.setProviderId(p.getElementId());
		collectprf.setName("defaul");
		IRaysdataJobService raysdataJobService=
				(IRaysdataJobService) ContextFactory.getInstance().getBean("raysdataJobService");
		// Each job is added in its own try block, so a failure adding the configuration job does
		// not stop the performance job. The provider is already saved, so a later start takes the
		// else branch and does not re-add either job.
		try {
			raysdataJobService.addCfgJob(p, collectCfg);
		} catch (RaysdataSchedulerException e) {
			e.printStackTrace();
		}
		try {
			raysdataJobService.addPrfJob(p, collectprf);
		} catch (RaysdataSchedulerException e) {
			e.printStackTrace();
		}
	}else{
		log.info(String.format("%s %s already exist!",old.getSchedulerName(),old.getHost()));
	}
}
}
