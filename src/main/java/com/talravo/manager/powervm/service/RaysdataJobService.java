/*
 * Schedules provider collection jobs on the Quartz scheduler of an injected Spring
 * SchedulerFactoryBean and keeps matching ProviderJob records. addCfgJob and addPrfJob take only
 * the cron from the given job, build a fresh ProviderJob with a new UUID, wrap the Provider and
 * that record in a JobDetail, schedule it with a cron trigger and then save the record. deleteJob,
 * stopJob and detail rebuild the JobKey from a record's UUID and providerId, so they reach a job
 * only when that record matches the one saved at scheduling.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.utils.ConfigUtil;
import com.talravo.manager.powervm.exception.RaysdataSchedulerException;
import com.talravo.manager.powervm.job.CollectCfgJob;
import com.talravo.manager.powervm.job.CollectPerformanceJob;
import com.talravo.manager.powervm.job.JobUtil;
import com.talravo.manager.powervm.service.remote.IRaysdataJobService;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;
import com.talravo.model.type.Jobtype;
import com.talravo.model.type.PowerChannel;
import com.talravo.server.service.ServerBaseService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;

@Service("raysdataJobService")
public class RaysdataJobService extends ServerBaseService implements IRaysdataJobService {
	private Log log=LogFactory.getLog(RaysdataJobService.class);
	@Autowired
	private  SchedulerFactoryBean scheduleServer;
	@Override
	public String getAegntUUID() {
		return ConfigUtil.getAgentId();
	}

	@Override
	public String getSchedulerName() {
		return ConfigUtil.getSchedulerName();
	}

	@Override
	public String getSchedulerId() {
		return ConfigUtil.getAgentId();
	}

	@Override
	public void addCfgJob(Provider p,ProviderJob job) throws RaysdataSchedulerException {
		// Channel, type, name and UUID are set here, so each call adds a separate job instead of
		// changing the passed one.
		ProviderJob collectCfg=new  ProviderJob();
		collectCfg.setChannel(PowerChannel.defaul);
		collectCfg.setCron(job.getCron());
		collectCfg.setJobtype(Jobtype.collectCfgTrigger);
		collectCfg.setJobUUID(PowerUtil.getUUID());
		collectCfg.setProviderId(p.getElementId());
		collectCfg.setName("defaul");
		Scheduler scheduler=getScheduler();
		JobDetail j=buildCfgJob(p, collectCfg);
		Trigger t=buildTrigger(p, collectCfg);
		try {
			// The configuration job is scheduled and also fired at once; the record is saved only
			// after both calls succeed, so a SchedulerException leaves no record stored.
			scheduler.scheduleJob(j, t);
			scheduler.triggerJob(j.getKey());
			collectCfg=this.getGeneralService().saveOrUpdate(collectCfg);
		} catch (SchedulerException e) {
			throw new RaysdataSchedulerException(e.getMessage());
		}
	}
	JobDetail buildCfgJob(Provider p,ProviderJob job){
		JobDataMap data =new JobDataMap();
		data.put(JobUtil.JOB_CONTEXT_META_PROVIDER_KEY, p);
		data.put(JobUtil.JOB_CONTEXT_META_JOB_KEY, job);
		// The name is job_purfix plus the UUID and the group is job_group_purfix plus the provider
		// element id; buildJobName and buildJobGroup rebuild the same pair from a saved record.
		return JobBuilder.newJob(CollectCfgJob.class).withIdentity(ConfigUtil.job_purfix+job.getJobUUID(),ConfigUtil.job_group_purfix+p.getElementId().toString()).setJobData(data).build();
	}
	JobDetail buildPrfJob(Provider p,ProviderJob job){
		JobDataMap data =new JobDataMap();
		data.put(JobUtil.JOB_CONTEXT_META_PROVIDER_KEY, p);
		data.put(JobUtil.JOB_CONTEXT_META_JOB_KEY, job);
		return JobBuilder.newJob(CollectPerformanceJob.class).withIdentity(ConfigUtil.job_purfix+job.getJobUUID(),ConfigUtil.job_group_purfix+p.getElementId().toString()).setJobData(data).build();
	}
	Trigger buildTrigger(Provider p,ProviderJob job){
		// One cron trigger per job, with its name and group built from the trigger prefixes; an
		// invalid cron expression makes cronSchedule throw before anything is scheduled.
		return TriggerBuilder.newTrigger().withIdentity(ConfigUtil.trigger_purfix+job.getJobUUID(), ConfigUtil.trigger_group_purfix+p.getElementId().toString())
				.withSchedule(CronScheduleBuilder.cronSchedule(job.getCron())).build();
	}
	String buildJobName(ProviderJob job){
		return ConfigUtil.job_purfix+job.getJobUUID();
	}
	String buildJobGroup(ProviderJob job){
		return ConfigUtil.job_group_purfix+job.getProviderId().toString();
	}

	String buildTiggerName(ProviderJob job){
		return ConfigUtil.job_purfix+job.getJobUUID();
	}
	String buildTiggerGroupName(ProviderJob job){
		return ConfigUtil.job_group_purfix+job.getProviderId().toString();

	}
	@Override
	public void addPrfJob(Provider p,ProviderJob job) throws RaysdataSchedulerException {
		ProviderJob collectprf=new  ProviderJob();
		collectprf.setChannel(PowerChannel.defaul);
		collectprf.setCron(job.getCron());
		collectprf.setJobtype(Jobtype.collectPerfTrigger);
		collectprf.setJobUUID(PowerUtil.getUUID());
		collectprf.setProviderId(p.getElementId());
		collectprf.setName("defaul");
		Scheduler scheduler=getScheduler();
		JobDetail j=buildPrfJob(p, collectprf);
		Trigger t=buildTrigger(p, collectprf);
		try {
			// Unlike addCfgJob, there is no immediate run; the first run waits for the cron
			// schedule.
			scheduler.scheduleJob(j, t);
			collectprf=this.getGeneralService().saveOrUpdate(collectprf);
		} catch (SchedulerException e) {
			throw new RaysdataSchedulerException(e.getMessage());
		}
	}

	/**
	 * Shared by deleteJob, stopJob and detail; it needs the record's jobUUID and providerId to be
	 * set.
	 */
	public JobKey buildByProviderJob(ProviderJob job){
		return new JobKey(buildJobName(job), buildJobGroup(job));
	}

	@Override
	public void deleteJob(ProviderJob job) throws RaysdataSchedulerException {
		Scheduler scheduler=getScheduler();
		JobKey jk = buildByProviderJob(job);
		try {
			log.info(String.format("delete job;name{%s}group{%s}", jk.getName(),jk.getGroup()));
			// The record is deleted only after the scheduler call returns without a
			// SchedulerException.
			scheduler.deleteJob(jk);
			getGeneralService().delete(job);
		} catch (SchedulerException e) {
			throw new RaysdataSchedulerException(e.getMessage());
		}
	}

	@Override
	public void stopJob(ProviderJob job) {
		try {
			// Pausing keeps both the job and its record; a SchedulerException is printed and not
			// passed on.
			getScheduler().pauseJob(buildByProviderJob(job));
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	public Scheduler getScheduler() {
		return scheduleServer.getScheduler();
	}

	@Override
	public ProviderJob detail(ProviderJob job) throws RaysdataSchedulerException {
		Scheduler scheduler=getScheduler();
		JobKey jk = buildByProviderJob(job);
		JobDetail detail;
		try {
			detail = scheduler.getJobDetail(jk);
		// No job under this key means null is returned instead of the record.
		if(detail ==null){
			return null;
		}
		List<? extends Trigger> ts =scheduler.getTriggersOfJob(jk);
		if(ts!=null){
			// Each trigger overwrites the three times, so with several triggers the last one
			// listed wins; jobs scheduled here have one trigger.
			for (Trigger t : ts) {
				job.setEndTime(t.getEndTime());
				job.setNextFireTime(t.getNextFireTime());
				job.setPreviousFireTime(t.getPreviousFireTime());
			}
		return job;
		}
		return job;
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new RaysdataSchedulerException(e.getMessage());
		}
	}
}
