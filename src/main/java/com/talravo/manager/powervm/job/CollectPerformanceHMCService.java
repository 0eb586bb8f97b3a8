/*
 * Pulls aggregated performance samples from an HMC for each known operating host and stores them
 * as managed-system, VIOS and LPAR metric rows. collectPerformance asks the managed-system service
 * bean for the console time and host list. For each host it finds the stored record and a per-host
 * last-collected marker, requests metrics from that marker up to the console time, and passes each
 * sample to the AP analysis calls together with four result lists. Those lists are then
 * batch-saved, and the marker moves to the last LPAR sample time so the next run resumes there.
 */
package com.talravo.manager.powervm.job;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.utils.TimeTools;
import com.talravo.manager.powervm.managedsystem.ManagerdSystemServiceInter;
import com.talravo.manager.powervm.model.AP;
import com.talravo.manager.powervm.service.remote.HMCKey;
import com.talravo.model.system.VCollectLastTime;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.prf.LparAdapterMetrics;
import com.talravo.model.vm.prf.LparMetrics;
import com.talravo.model.vm.prf.ManagedSystemAdapterMetrics;
import com.talravo.model.vm.prf.ManagedSystemMetrics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service("collectPerformanceHMCService")
public class CollectPerformanceHMCService extends CollectPerformanceService {
	private Log log = LogFactory.getLog(CollectPerformanceHMCService.class);
	
	/**
	 * Used as the type key of VCollectLastTime rows, which keeps this job's markers apart from
	 * others for the same provider and object.
	 */
	private String type="perf";
	
	/**
	 * Reads sample_time_format from config.properties on every call and builds a new
	 * SimpleDateFormat from it, falling back to TimeTools.format5 when the key is absent; it is
	 * called once per sample.
	 */
	DateFormat  getDateFormat(){
		if(FactoryBuilder.getParam("config.properties", "sample_time_format")!=null){
			return new SimpleDateFormat(FactoryBuilder.getParam("config.properties", "sample_time_format"));
		}
		return TimeTools.format5;
	}
	
	@Override
	public void collectPerformance() {
		
		log.info("==========Start to  collectPerformance=========="+Calendar.getInstance().getTime());
		
		try {
			ManagerdSystemServiceInter mss = (ManagerdSystemServiceInter)ContextFactory.getInstance().getBean("hmcManagedSystemService");
			mss.setSessionId( provider.get());
			JSONObject managementconsole=mss.getManagerSystems();
			// Console time, not the local clock, is the end of every host's window.
			Date systemTime=AP.getSystemTime(managementconsole);
			List<VHost> hosts=mss.getVHostAll820(systemTime);
			log.info(String.format("hmc curtime is {%s}",systemTime));
			
			JSONObject data=null,  carrierData=null, sysData=null;
			JSONArray systemUtilSamplesData=null, lparDatas=null, lparDatas1=null;
			JSONObject simpleInfo=null;
			
			List<ManagedSystemMetrics> mms=new ArrayList<ManagedSystemMetrics>();
			List<ManagedSystemAdapterMetrics> mmas=new ArrayList<ManagedSystemAdapterMetrics>();
			List<LparMetrics> lms=new  ArrayList<LparMetrics>();
			List<LparAdapterMetrics> lmas=new ArrayList<LparAdapterMetrics>();
					
			for(VHost h:hosts){
				VHost host=this.getGeneralService().findByProperty(VHost.class, "mgmtProviderId", this.getProviderId(), "name", h.getName());
				if(host==null){
					log.error(String.format("host {%s} not found",h.getName()));
					continue;
				}else if(!host.getStatus().equalsIgnoreCase(VHost.hostStatus.green.toString())){
					log.error(String.format("host {%s}  is not Operating",h.getName()));
					continue;
				}
				
				Calendar endTime=Calendar.getInstance();
				endTime.setTime(systemTime);
		        Calendar startTime=Calendar.getInstance();
		        List<VCollectLastTime> lastTimes= this.getGeneralService()
		        		.findByProperties(VCollectLastTime.class, 
		        				new String[]{"providerId","type","objectId"},  
		        				new Object[]{this.getProviderId(),type, host.getElementId()});
		        VCollectLastTime lastTime=null;
		        // With no marker yet, the window starts at console time shifted by the collect
		        // delay in minutes: a delay of -30 and a console time of 10:00 give a window of
		        // 09:30 to 10:00.
		        if(lastTimes == null || lastTimes.isEmpty()){
		        	lastTime=new VCollectLastTime();
		        	lastTime.setProviderId(this.getProviderId());
		        	lastTime.setType(type);
		        	lastTime.setObjectId(host.getElementId());
		        	startTime.setTime(systemTime);
		        	startTime.add(Calendar.MINUTE, AP.getCollectDelay());
		        }else{
		        	lastTime=lastTimes.get(0);
		        	startTime.setTime(lastTime.getLastTime());
		        }
		        // Set in memory first so the marker ends at console time if no LPAR samples
		        // arrive; it is saved only when metrics came back, so a failed fetch retries the
		        // same window next run.
		        lastTime.setLastTime(systemTime);
		        
		        data=null;
		        // A failed fetch is logged and leaves data null, so this host skips parsing but
		        // still reaches the batch saves below.
		        try {
		        	data=mss.aggregatedMetrics(h.getInstId(),startTime,endTime);
		        } catch (Exception e1) {
		        	log.error(e1);
		        	e1.printStackTrace();
		        }
		        if(data!=null){
		        	host.setInstId(h.getInstId());
		        	
		        	
		        	// Each system sample has a timeStamp in sampleInfo, parsed with getDateFormat,
		        	// and optional server and VIOS sections; a missing section is skipped rather
		        	// than failing.
		        	systemUtilSamplesData=data.getJSONObject(HMCKey.pcmSysUtilizationAgr).
		        	getJSONObject(HMCKey.systemUtil).getJSONArray(HMCKey.utilSamples);
		        	for(int i=0;i< systemUtilSamplesData.length();i++){
		        		carrierData=systemUtilSamplesData.getJSONObject(i);
		        		simpleInfo=carrierData.getJSONObject("sampleInfo");
		        		log.info(String.format("simpleInfo{%s}",simpleInfo));
		        		Calendar date=TimeTools.getCalendar(getDateFormat(), simpleInfo.getString("timeStamp"));
		        		
		        		if(carrierData.has(HMCKey.serverUtil)){
		        			sysData=carrierData.getJSONObject(HMCKey.serverUtil);
			        		AP.AnalysisManagedSystemMetric(sysData, mms, mmas,host.getElementId(), this.getProviderId(), date);
		        		}
		        		
		        		if(carrierData.has(HMCKey.viosUtil)){
		        			lparDatas=carrierData.getJSONArray(HMCKey.viosUtil);
		        			AP.AnalysisViosMetric(lparDatas, lms, lmas, host.getElementId(), this.getProviderId(), date);
		        		}
		        	}
					
					this.getGeneralService().saveOrUpdate(host);
		        	
					// Only the first entry of the LPAR aggregate array is read.
					lparDatas=data.getJSONArray(HMCKey.pcmLparsUtilizationAgr).getJSONObject(0).
		        	getJSONObject(HMCKey.systemUtil).getJSONArray(HMCKey.utilSamples);
		        	int length=lparDatas.length();
		        	for(int i=0;i<length;i++){
		        		carrierData=lparDatas.getJSONObject(i);
		        		simpleInfo=carrierData.getJSONObject("sampleInfo");
		        		Calendar date=TimeTools.getCalendar(getDateFormat(), simpleInfo.getString("timeStamp"));
		        		if(carrierData.has(HMCKey.lparsUtil)){
		        			lparDatas1=carrierData.getJSONArray(HMCKey.lparsUtil);
		        			// Failures are caught per sample, so one bad sample is logged and the
		        			// rest still go through.
		        			try {
		        				AP.AnalysisLparMetric(lparDatas1, lms, lmas, host.getElementId(), this.getProviderId(), date);
		        			} catch (Exception e) {
		        				e.printStackTrace();
		        				log.error(String.format("lparDatas1 {%s}",lparDatas1.toString()));
		        			}
		        		}
		        		// After the loop the marker holds the last sample's timestamp, for example
		        		// 10:00 if samples ran from 09:35 to 10:00.
		        		lastTime.setLastTime(date.getTime());
		        	}
		        
		        	lastTime	=this.getGeneralService().saveOrUpdate(lastTime);
		        	
		        }
		        
		        // Saving and then replacing the lists per host keeps each batch to one host's
		        // rows.
		        this.getGeneralService().batchUpdate(mms);
		        this.getGeneralService().batchUpdate(mmas);
		        this.getGeneralService().batchUpdate(lms);
		        this.getGeneralService().batchUpdate(lmas);
		        mms=new ArrayList<ManagedSystemMetrics>();
		        mmas=new ArrayList<ManagedSystemAdapterMetrics>();
		        lms=new ArrayList<LparMetrics>();
		        lmas=new ArrayList<LparAdapterMetrics>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		log.info("==========end to  collectPerformance=========="+Calendar.getInstance().getTime());
	}

}
