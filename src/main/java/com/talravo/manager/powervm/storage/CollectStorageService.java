/*
 * Gathers the storage layout of one PowerVM host through one VIOS over SSH and mirrors it into
 * database rows: virtual adapter mappings, volume groups with their logical volumes, and physical
 * volumes. A service comes from one of the build factories, which fix the host, VIOS and provider
 * for every later call. collect runs collectDevMap before collectPowerVG because the logical
 * volume pass reads devMap, which the mapping pass fills, to tag each volume with the partition id
 * it backs. Each pass saves or updates the rows it sees, then hands the stored and fresh lists to
 * deleteEntity.
 */
package com.talravo.manager.powervm.storage;

import com.talravo.manager.powervm.exception.VIOSNotFoundException;
import com.talravo.manager.powervm.job.BaseService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemService;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.power.VMPowerDevMap;
import com.talravo.model.system.TOprationLog;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostLV;
import com.talravo.model.vm.VHostPV;
import com.talravo.model.vm.VHostVG;
import com.talravo.model.vm.VMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectStorageService extends BaseService {
	private Log logger = LogFactory.getLog(this.getClass());
	private String hostName;
	private Long hostId;
	private String viosname;
	private VHost host;
	private PowerData vios;
	/**
	 * Keys are backing device names from lsmap, values are decimal partition ids; collectDevMap
	 * writes it and collectLv reads it, and it is never cleared, so entries from earlier runs on
	 * the same instance remain.
	 */
	private Map<String, String > devMap;
	/**
	 * Private so that services come only from build, which is where devMap gets created;
	 * collectDevMap and collectLv would throw NullPointerException without it.
	 */
	private CollectStorageService(){
	}
	/**
	 * Uses the caller's VIOS record and provider as given, with no SSH call.
	 */
	public static CollectStorageService build(VHost host,PowerData vios,Provider provider){
		CollectStorageService service = new CollectStorageService();
		
		service.setHost(host);
		service.setHostId(host.getElementId());
		service.setHostName(host.getName());
		service.setProvider(provider);
		service.setVios(vios);
		service.setViosname(vios.get("name"));
		service.devMap = new HashMap<String, String>();
		return service;
	}
	
	/**
	 * Asks the provider's SSH session for the host's VIOS list and keeps only the first entry, so
	 * other VIOS of the host are never collected; an empty list fails at get(0).
	 */
	public static CollectStorageService build(VHost host,Provider provider) throws VIOSNotFoundException{

		CollectStorageService service = new CollectStorageService();
		
		service.setHost(host);
		service.setHostId(host.getElementId());
		service.setHostName(host.getName());
		service.setProvider(provider);
		PowerCommand pcmd = new PowerCommand(SSHSessionFactory.getSession(provider));
		List<PowerData> vioss = pcmd.getVios(host.getName());
		PowerData v = vioss.get(0);
		service.setVios(v);
		service.setViosname(v.get("name"));
		service.devMap = new HashMap<String, String>();
		return service;
	}
	/**
	 * Same as the provider variant, but first loads the provider by its elementId; a missing
	 * provider is logged as null and passed on to the SSH lookup.
	 */
	public static CollectStorageService build(VHost host,Long providerId) throws VIOSNotFoundException{
		
		CollectStorageService service = new CollectStorageService();
		
		service.setHost(host);
		service.setHostId(host.getElementId());
		service.setHostName(host.getName());
		Provider provider = service.getGeneralService().findByProperty(Provider.class, "elementId", providerId);
		service.logger.info(String.format("providerid is {%s} provider is{%s}", providerId,provider));
		service.setProvider(provider);
		PowerCommand pcmd = new PowerCommand(SSHSessionFactory.getSession(provider));
		List<PowerData> vioss = pcmd.getVios(host.getName());
		PowerData v = vioss.get(0);
		service.setVios(v);
		service.setViosname(v.get("name"));
		service.devMap = new HashMap<String, String>();
		return service;
	}
	/**
	 * Collects first so that the after-capacity is read from freshly refreshed volume rows; the
	 * Integer total becomes a Double through its string form.
	 */
	public void saveOpration(VMachine target,TOprationLog log,double beforeOprationMesure) throws Exception{
		this.collect();
		logger.info(String.format("start log{%s}", log.getTargetUuid()));
		log.setAfterOprationTotalMeasure(Double.valueOf(getCapacity(target).toString()));
		log.setBeforeOprationMesure(beforeOprationMesure);
		this.getGeneralService().save(log);
		logger.info(String.format("end log{%s}", log.getTargetUuid()));
	}
	/**
	 * Sums over the target's volumes on its host, matched by instId; each volume adds lps times
	 * ppSize shifted right by 10, e.g. 40 × 512 = 20480 gives 20. An empty result returns 0, and a
	 * non-numeric lps throws NumberFormatException.
	 */
	public Integer getCapacity(VMachine target){
		List<VHostLV> lvs = this.getGeneralService().findByProperties(VHostLV.class, new String[]{"hostElementId","instId"}, new Object[]{target.getHostElementId(),target.getInstId()});
		Integer total = 0;
		if(!lvs.isEmpty()){
			for(VHostLV lv:lvs){ 
				// The shift floors per volume, not on the total: 3 × 256 = 768 gives 0, so small
				// volumes add nothing.
				total += (Integer.parseInt(lv.getLps()) * lv.getPpSize().intValue()) >> 10;
			}
			return total;
		}
		
		return total;
	}
	public void collect() throws Exception{
		logger.info(String.format("------start collect storage for host:{%s}", hostName));

		collectDevMap(host,vios);
		collectPowerVG(hostName, hostId, viosname);
		logger.info(String.format("------end collect storage for host:{%s}", hostName));
	}
	/**
	 * Reuses the elementId of a stored group with the same host and name so saveOrUpdate updates
	 * instead of inserting. Exceptions are caught and printed, so a failure ends the pass early
	 * without reaching collect and skips the final deleteEntity.
	 */
	public void collectPowerVG(String hostName,Long hostId,String vios){
		try {
			PowerCommand cmd = new PowerCommand(SSHSessionFactory.getSession(provider.get()));
			String[] vgs = cmd.getHostVgs(hostName);
			List<VHostVG> old = getGeneralService().findByParentId(VHostVG.class, "hostElementId", hostId);
			List<VHostVG> news = new ArrayList<VHostVG>();
			VHostVG vhvg = null;
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
			//get free lv and size
			Map<String,Map<String,Long>> freelv = mss.getFreeLv(hostName, vios);
			for(String vgName:vgs){
				VHostVG vg = cmd.getHostVg(hostName, vgName);
				if(vg != null){
					vhvg = getGeneralService().findByProperty(VHostVG.class,"hostElementId", hostId, "name", vgName);
					if(vhvg != null) vg.setElementId(vhvg.getElementId());
					vg.updateTime = Calendar.getInstance().getTime();
					vg.hostElementId = hostId;
					vg = getGeneralService().saveOrUpdate(vg);
					news.add(vg);
					// Read after the group is saved so a newly inserted group already has the
					// elementId its volumes point to.
					List<VHostLV> oldLv = getGeneralService().findByParentId(VHostLV.class, "vGId", vg.getElementId());
					List<VHostLV> newLv = collectLv(hostName, hostId, vios, vg,freelv.get(vgName));
					deleteEntity(oldLv, newLv);
				}
			}
			deleteEntity(old, news);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void displayMapFreelv(Map<String,Long> freelv){
		if(freelv!=null){
			for(Map.Entry<String, Long> e :freelv.entrySet()){
				logger.info(String.format("k is {%s};v is {%s}", e.getKey(),e.getValue()));
			}
		}
	}
	/**
	 * Each line from getLvByVg is split on commas into name, type, lps, pps, pvs, state and an
	 * optional mount point; lines with six or fewer fields are skipped. Exceptions are printed and
	 * rethrown, and collectPowerVG catches them.
	 */
	public List<VHostLV> collectLv(String host,Long hostid,String vios,VHostVG vg,Map<String,Long> freelv) throws Exception{
		this.displayMapFreelv(freelv);
		List<VHostLV> result = new ArrayList<VHostLV>();
		try {
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
			ArrayList<String> lvA = mss.getLvByVg(host,vios,vg.getName());
			String lvName = null;
			VHostLV vlv = null;
			String[] ss = null;
			for(String s:lvA){
				ss = s.split(",");
				if(ss.length > 5){
					lvName = ss[0];
					// Matching on group id plus name keeps a volume's row and id across runs.
					vlv = getGeneralService().findByProperty(VHostLV.class,"vGId",vg.getElementId(),"name", lvName);
					if(vlv == null) {
						vlv = new VHostLV();
						vlv.setName(lvName);
						vlv.setHostElementId(hostid);
						vlv.setvGId(vg.getElementId());
					}
					vlv.setType(ss[1]);
					vlv.setLps(ss[2]);
					vlv.setPps(ss[3]);
					vlv.setPvs(ss[4]);
					vlv.setLvState(ss[5]);
					// an empty trailing mount point is dropped by split
					vlv.setMountPoint(ss.length > 6 ? ss[6].replace("\n", "") : "");
					// A volume counts as free only when the free list for its group names it, and
					// only then is its capacity set.
					if(freelv != null && freelv.get(lvName) != null){
						vlv.setCapacity(freelv.get(lvName));
						vlv.setFree(true);
					}else{
						vlv.setFree(false);
					}
					
					vlv.setPpSize(vg.getPpSize());
					vlv.setUpdateTime(Calendar.getInstance().getTime());
					// Depends on collectDevMap having filled devMap earlier on this instance; e.g.
					// backing devices lv00,lv01 on partition 5 give both volumes instId 5, and
					// unmapped volumes get an empty instId that getCapacity will not match to a
					// machine.
					if(devMap.containsKey(lvName)){
						vlv.setInstId(devMap.get(lvName));
					}else{
						vlv.setInstId("");
					}
					vlv = getGeneralService().saveOrUpdate(vlv);
					result.add(vlv);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	/**
	 * Format arguments are host name then VIOS name; the second command also takes the adapter
	 * name from the first column of lamap output.
	 */
	final String lamap = "viosvrcmd -m %s -p %s -c \"lsmap -all -fmt ,\"";
	final String backingDevice = "viosvrcmd -m %s -p %s -c \"lsmap -vadapter %s -field backing -type lv disk  -fmt ,\"";
	
	/**
	 * Runs lsmap for all adapters, then a second command per adapter to read its backing devices,
	 * storing each row and filling devMap. Exceptions are printed and rethrown to collect.
	 */
	public void collectDevMap(VHost host,PowerData vios) throws Exception{
		String cmd;
		try {
			cmd = String.format(lamap,host.getName(),vios.get("name"));
			logger.info(String.format("collectDevMap:%s", cmd));
			ArrayList<String> rns = SSHSessionFactory.getSession(provider.get()).execute(cmd);
			Long hostId = host.getElementId();
			String[] ms = null;
			VMPowerDevMap map;
			
			List<VMPowerDevMap> newL = new ArrayList<VMPowerDevMap>();
			List<VMPowerDevMap> oldL = getGeneralService().findByParentId(VMPowerDevMap.class, "hostElementId", hostId);
			for(String rn:rns){
				ms = rn.split(",");
				// Lines with fewer than four fields, such as blank lines, are skipped.
				if(ms.length < 4) continue;
				map = getGeneralService().findByProperty(VMPowerDevMap.class,"name",ms[0],"hostElementId", hostId);
				if(map == null){
					map = new VMPowerDevMap();
					map.setName(ms[0]);
					map.setHostElementId(hostId);
				}

				map.setUpdateTime(Calendar.getInstance().getTime());
				// The third field is parsed as hexadecimal and stored as its decimal string.
				map.setLparId(PowerUtil.parseIntFromHex(ms[2]).toString());
				// A blank fourth field keeps whatever vtd the stored row already had.
				if(StringUtils.isNotBlank(ms[3])){
					map.setVtd(ms[3]);
				}
				
				String b = String.format(backingDevice, host.getName(),vios.get("name"),ms[0]);
				map.setBackingDevice(SSHSessionFactory.getSession(provider.get()).execCmd(b));
				logger.info(String.format("map.getBackingDevice():%s", map.getBackingDevice() ));
				// Each comma-separated backing device points to this adapter's partition id; a
				// device listed under two adapters keeps the one seen last.
				for(String dev : map.getBackingDevice().split(",")) devMap.put(dev, map.getLparId());
				map = getGeneralService().saveOrUpdate(map);
				newL.add(map);
			}
			deleteEntity(oldL, newL);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/** the recorded mapping whose backing devices (one vhost may hold several: lv00,lv01) include dev */
	public VMPowerDevMap findDevMap(String dev){
		for(VMPowerDevMap map : getGeneralService().findByParentId(VMPowerDevMap.class, "hostElementId", hostId)){
			// Wrapping both sides in commas makes matches whole names only: lv0 does not match in
			// ,lv00,lv01, but lv01 does.
			if(("," + map.getBackingDevice() + ",").contains("," + dev + ",")) return map;
		}
		return null;
	}
	/**
	 * Not called by collect. Lines with three or four fields become rows keyed by name and host,
	 * fields after the name applied by position through setPvToPv; free is membership in
	 * collectPVFree, and capacity is null when collectPVSize lacks the name. Exceptions are
	 * printed and swallowed.
	 */
	public void collectPV(VHost host,PowerData vios){
		
		try {
			String viosName = vios.get("name");
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
			ArrayList<String> pvAL = mss.collectPV(host.getName(), viosName);
			String[] pvs = null;
			VHostPV pv = null;
			Map<String,Long> pvSize = mss.collectPVSize(host.getName(), viosName);
			List<String> pvFree = mss.collectPVFree(host.getName(), viosName);
			List<VHostPV> pvLNew = new ArrayList<VHostPV>();
			for(String pvA:pvAL){
				if(StringUtils.isNotBlank(pvA)){
					
					pvs = pvA.split(",");
					if(pvs.length<=4 && pvs.length >=3){
						String pvname = pvs[0];
						pv = getGeneralService().findByProperty(VHostPV.class,"name", pvname,"hostElementId", host.getElementId());
						if(pv == null) pv = new VHostPV();
						pv.name = pvname;
						for(int i=1;i<pvs.length;i++){
							mss.setPvToPv(pv, i, pvs[i]);
						}
						pv.setFree(pvFree.contains(pv.name));
						pv.setCapacity(pvSize.get(pv.name));
						pv.setHostElementId(host.getElementId());
						pv.setUpdateTime(Calendar.getInstance().getTime());
						logger.info(pvA);
						pv = getGeneralService().saveOrUpdate(pv);
						pvLNew.add(pv);
					}

				}
			}
			// Read after the saves above, so this list already includes the rows just written.
			List<VHostPV> pvOld = getGeneralService().findByParentId(VHostPV.class, "hostElementId", host.getElementId());
			deleteEntity(pvOld, pvLNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public Long getHostId() {
		return hostId;
	}
	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}
	public String getViosname() {
		return viosname;
	}
	public void setViosname(String viosname) {
		this.viosname = viosname;
	}
	public VHost getHost() {
		return host;
	}
	public void setHost(VHost host) {
		this.host = host;
	}
	public PowerData getVios() {
		return vios;
	}
	public void setVios(PowerData vios) {
		this.vios = vios;
	}
	/**
	 * Returns the live map, so changes by the caller affect later collectLv calls.
	 */
	public Map<String, String> getDevMap() {
		return devMap;
	}
	public void setDevMap(Map<String, String> devMap) {
		this.devMap = devMap;
	}
	
}
