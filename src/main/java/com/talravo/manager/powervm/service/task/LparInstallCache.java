/*
 * Tracks partitions whose reported state should be overridden while an install or clone runs, and
 * polls a new partition in the background until it comes up. Two concurrent maps, both keyed by
 * host element id and partition id, hold installing statuses and refresh markers. getState
 * consults them, then the clone cache, then the stored VM status, in that order. refresh adds a
 * marker and polls the reference code until it reaches the target code, an error state or the
 * attempt limit. It then waits for the partition to report active, and finally clears both maps.
 */
package com.talravo.manager.powervm.service.task;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.cache.CloneTaskCache;
import com.talravo.manager.powervm.job.CollectConfigurationSSHService;
import com.talravo.manager.powervm.logicalpartition.LogicalPartitionService;
import com.talravo.manager.powervm.logicalpartition.LparStatus;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.util.ServiceUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VMachine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LparInstallCache {
	
	private LparInstallCache(){}
	private static LparInstallCache service = new LparInstallCache();
	/**
	 * The instance is created when the class loads, so every caller shares the same two maps.
	 */
	public static LparInstallCache getService(){
		if(service ==null){
			service = new LparInstallCache();
		}return service;
	}
	
	private Map<String,String> refreshinglpars = new ConcurrentHashMap<String, String>();
	private Map<String,String> installinglpars = new ConcurrentHashMap<String, String>();
	
	private void addRefreshing(String key,String status){
		refreshinglpars.put(key, status);
	}
	
	private void removeRefreshing(String key){
		refreshinglpars.remove(key);
	}
	
	/**
	 * Joins the ids with an underscore, so host 12 and partition 3 give "12_3". A null id throws
	 * NullPointerException.
	 */
	public String buildkey(Long hostElementId,Integer lparId){
		return new StringBuilder(hostElementId.toString())
		.append("_").append(lparId.toString()).toString();
	}
	
	/**
	 * Attempt limit for both polling loops. With a 5-second sleep per attempt, 480 attempts come
	 * to about 40 minutes per phase.
	 */
	private final int max = 480;
	
	public void addInstalling(Long hostElementId,Integer lparId){
		 String key = buildkey(hostElementId, lparId);
		 installinglpars.put(key, LparStatus.Installing.toString());		
	}
	
	public void addInstalling(Long hostElementId,Integer lparId,String status){
		 String key = buildkey(hostElementId, lparId);
		 installinglpars.put(key, status);		
	}
	
	public void removeInstalling(Long hostElementId,Integer lparId){
		 String key = buildkey(hostElementId, lparId);
		 installinglpars.remove(key);	
	}
	
	public void removeInstalling(String key){
		 installinglpars.remove(key);		
	}
	
	private boolean isInstalling(String key){
		return installinglpars.containsKey(key);		
	}
	
	public boolean isRefreshing(Long hostElementId,Integer lparId){
		 String key = buildkey(hostElementId, lparId);
		 return refreshinglpars.containsKey(key);		
	}
	
	/**
	 * An installing entry wins first, then the clone cache, then vmStatus when it equals
	 * FailedToInstall, Creating or Deleting ignoring case; otherwise status is returned. For
	 * example, with no cache entries and vmStatus "creating", the string "creating" is returned as
	 * given.
	 */
	public String getState(Long providerId,Long hostElementId,Integer lparId,String lparName,String status,String vmStatus){
		 String key = buildkey(hostElementId, lparId);
		 if(isInstalling(key)){
			 return installinglpars.get(key);
			 
		 }if(CloneTaskCache.is(providerId, lparName)){
			 return  CloneTaskCache.get(providerId, lparName);
		 }if(StringUtils.isNotBlank(vmStatus)&&vmStatus.equalsIgnoreCase(LparStatus.FailedToInstall.toString())){
			 return  vmStatus;
		 }if(StringUtils.isNotBlank(vmStatus)&&vmStatus.equalsIgnoreCase(LparStatus.Creating.toString())){
			 return  vmStatus;
		 }if(StringUtils.isNotBlank(vmStatus)&&vmStatus.equalsIgnoreCase(LparStatus.Deleting.toString())){
			 return  vmStatus;
		 }
		return status;
	}
	
	/**
	 * Polls the LPAR's reference code in the background until it reaches the given code,
	 * then waits for the LPAR to become active.
	 */
	public void refresh(final Provider provider,final VHost host,final Integer lparId,final String refCode){
		final String key = buildkey(host.elementId,lparId);
		// A refresh already running for this key makes the call return without starting a second
		// poller.
		if(refreshinglpars.containsKey(key)){
			return ;
		}else{
			addRefreshing(key, LparStatus.Installing.toString());
		}
		// Polling runs on the shared pool, so refresh returns at once.
		ContextFactory.getInstance().getPool().getPool().submit(new Runnable() {
			public void run() {
				 Log log = LogFactory.getLog(LparInstallCache.class);
				 int i = 0;
				 // lastcode starts as a placeholder, so a first real code that differs from it
				 // triggers a collection.
				 String curcode = "code";
				 String lastcode = "last";
				 SSHSession session = SSHSessionFactory.getSession(provider);
				 LogicalPartitionService lparService = LogicalPartitionService.getLogicalPartitionProfileService(session);
				 CollectConfigurationSSHService service = (CollectConfigurationSSHService)ContextFactory.getInstance()
				.getBean(ServiceUtil.getCollectConfigurationService(provider.getChannel()));
				 service.setProvider(provider);
				 while(!refCode.equals(curcode)&&i<=max){
					try {
						curcode = lparService.getRefCode(host.getName(), lparId.toString());
						log.info(String.format("lparid:{%s};refcode{%s}", lparId,curcode));
						if(!curcode.equals(lastcode)){
							lastcode = curcode;
							service.collectPowerLpar(host.elementId,  lparId.toString(),curcode);
						}
						// A non-error code waits and counts one attempt. An error code marks the
						// VM FailedToInstall, clears both maps and skips the active-wait phase.
						if(!PowerCmdUtil.isLparErrorState(curcode)){
							Thread.sleep(5*1000);
							i++;
							continue;
						}else{
							VMachine vm = service.getGeneralService().findByProperty(VMachine.class, "hostElementId", host.getElementId()
									, "instId", lparId);
							if(vm!=null){
								vm.setStatus(LparStatus.FailedToInstall.toString());
								service.getGeneralService().saveOrUpdate(vm);
							}
							removeRefreshing(key);
							removeInstalling(key);
							return;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					} catch (Exception e) {
						e.printStackTrace();
						removeRefreshing(key);
						removeInstalling(key);
						break;
					}								
				}
				AtomicBoolean noip = new AtomicBoolean(true);
				i = 0;
				VMachine vm = null;
				while(noip.get()&&i<max){
					i++;
					vm = service.collectPowerLpar(host.elementId, lparId.toString(),curcode);
					// A missing VM also ends the wait, as does an HA status of active.
					if(vm==null||vm.getHaStatus().equalsIgnoreCase("active")){
						if(vm!=null){
							log.info(String.format("{%s} ip is {%s}", vm.getName(),vm.getIpAddress()));
						}
						noip.set(false);
					}
					try {
						Thread.sleep(5*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Once both entries are cleared, getState falls back to the stored status and a
				// new refresh for this key may start.
				removeRefreshing(key);
				removeInstalling(key);
				vm = service.collectPowerLpar(host.elementId, lparId.toString(),curcode);	
			}
		});
		
	}

}
