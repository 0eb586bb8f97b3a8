/*
 * Declares the provider-scoped form of the partition management operations: each call takes a
 * provider id first, then a host name and usually a partition name. Compared with
 * IPowerMgmtService, it adds logical-volume deletion, command execution from a parameter map,
 * partition cloning and clone removal, and host collection by element id. Results are a Task, a
 * String or nothing. Every method except test, cloneLpar and removeCloneLpar declares throws
 * Exception.
 */
package com.talravo.manager.powervm.service.remote;

import com.talravo.model.system.Task;
import com.talravo.model.vm.VHostVirtualHBA;

import java.util.List;
import java.util.Map;

public interface IPowerService {

	String test();
	
	void powerOnVm(Long providerId,String hostName,String lparName) throws Exception;
	
	void powerOffVm(Long providerId,String hostName,String lparName) throws Exception;

	/**
	 * There is no void createVm counterpart here; both creation overloads return a Task.
	 */
	Task createVm(Long providerId,String hostName,String lparName,String profileName,Float procUnits,Integer vcpus,Long memory,Integer maxVcpus,String scsiName,String hbaName) throws Exception;
	Task createVm(Long providerId,String hostName,String lparName,String profileName,
			Integer procs,Float procUnits, Float maxProcUnits,
			Integer vcpus, Integer maxVcpus, Float uncappedWeight, 
			Long memory, Long maxmemory, Long minmemory, Integer ioslot, String scsiName,String hbaName) throws Exception;
	Task createVmNPIV(Long providerId,String hostName,String lparName,String profileName,
			Integer procs,Float procUnits, Float maxProcUnits,
			Integer vcpus, Integer maxVcpus, Float uncappedWeight, 
			Long memory, Long maxmemory, Long minmemory, Integer ioslot, String scsiName,String hbaName) throws Exception;
	
	/**
	 * Only the removal form with the all flag is offered; there is no two-argument variant.
	 */
	void removeVm(Long providerId,String hostName, String lparName, boolean all) throws Exception;
	
	Task installVm(Long providerId,String hostName,String lparName,String imageName,String serverIp,String gateway) throws Exception;
	
	void reconfigLapr(Long providerId,String hostName, String lparName, Integer procs, Float procUnits, Integer vcpus, Float maxProcUnits,Integer maxVcpus, Float uncappedWeight, Long memory, Long maxMemory, Long minMemory) throws Exception;

	String addScsi(Long providerId,String hostName,String lparName) throws Exception;
	void removeScsi(Long providerId,String hostName,Integer slot) throws Exception;
	String addHBA(Long providerId,String hostName,String lparName) throws Exception;
	String makeVDevMap(Long providerId,String hostName,String lparName,String path) throws Exception;
	Task addMem(Long providerId, String hostName, String lparName, Long size) throws Exception;
	
	Task reduceMem(Long providerId, String hostName, String lparName, Long size) throws Exception;
	
	Task addCpu(Long providerId, String hostName, String lparName, Integer size) throws Exception;
	
	Task reduceCpu(Long providerId, String hostName, String lparName, Integer size) throws Exception;
	
	Task addCpuUnit(Long providerId, String hostName, String lparName, Float size) throws Exception;
	
	Task reduceCpuUnit(Long providerId, String hostName, String lparName, Float size) throws Exception;
	
	/**
	 * The last parameter is named kvpairs here, the same as in createVirtualNic, whereas
	 * IPowerMgmtService names it vlanId.
	 */
	Task addVirtualNic(Long providerId, String hostName, String lparName, String kvpairs) throws Exception;
	
	Task createVirtualNic(Long providerId, String hostName, String lparName, String kvpairs) throws Exception;
	
	Task deleteVirtualNic(Long providerId, String hostName, String lparName, String SlotID, String uuidStr) throws Exception;
	
	Task removeVirtualNic(Long providerId, String hostName, Integer slotid, Integer vlanId, String macAddress) throws Exception;
	
	Task addPhysicalNic(Long providerId, String hostName, String lparName, String adapter) throws Exception;
	
	Task removePhysicalNic(Long providerId, String hostName, String lparName, String adapter) throws Exception;
	
	void fcmap(Long providerId, String hostName, String lparName, String portName) throws Exception;

	List<VHostVirtualHBA> getPhyHBA(Long providerId, String hostName) throws Exception;
	
	Task addLv(Long providerId, String hostName,String vgName,String lvName,Integer lvSize,String poolName) throws Exception;
	
	/**
	 * Declared only in this interface, and removal returns nothing.
	 */
	void deleteLv(Long providerId, String hostName,String lvName) throws Exception;
	
	/**
	 * Returns a String here, where IPowerMgmtService returns a Task for the same operation.
	 */
	String expandLv(Long providerId, String hostName, String lvName,
			Integer lvSize) throws Exception;
	
	Task addPV(Long providerId, String hostName, String poolName,
			String devNames) throws Exception;
	
	void removePv(Long providerId, String hostName, String devName) throws Exception;
	
	void removeVDev(Long providerId, String hostName, String vdevName) throws Exception;
	
	void removeDev(Long providerId, String hostName, String devName) throws Exception;
	
	/**
	 * Both command methods take their arguments as a string map; the ByKey variant differs from
	 * this one only by name in what is declared.
	 */
	void excuteCmd(Long providerId,String hostName,Map<String,String> params) throws Exception;
	
	void excuteCmdByKey(Long providerId,String hostName,Map<String,String> params) throws Exception;

	/**
	 * Declares no checked exception, unlike most methods here, so callers are not forced to handle
	 * failures from it or from removeCloneLpar.
	 */
	String cloneLpar(Long providerId,String filePath,String lparName);
	
	void removeCloneLpar(Long providerId,String lparName);

	/**
	 * Takes the host's element id rather than its name.
	 */
	void collectHost(Long providerId, Long hostElementId) throws Exception;

}
