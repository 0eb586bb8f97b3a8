/*
 * Declares management operations on logical partitions and their virtual I/O, each addressed by a
 * host name and, mostly, a partition name. They cover power state, creation and removal,
 * installation, CPU and memory changes, network adapters, SCSI and HBA slots, logical and physical
 * volumes, and host collection. Most mutating calls return a Task. Power, removal, mapping and
 * reconfiguration calls return nothing and report failure only by throwing.
 */
package com.talravo.manager.powervm.service.remote;

import com.talravo.model.system.Task;
import com.talravo.model.vm.VHostVirtualHBA;

import java.util.List;

public interface IPowerMgmtService {

	String test();	
	void powerOnVm(String hostName,String lparName) throws Exception;
	
	void powerOffVm(String hostName,String lparName) throws Exception;

	/**
	 * The only creation overload that returns no Task, so callers get no task record from it.
	 */
	void createVm(String hostName,String lparName,String profileName,Integer procs,Integer memory,Integer vcpus) throws Exception;

	/**
	 * Takes processing units as a Float and memory as a Long, unlike the Integer procs and memory
	 * of the void overload above.
	 */
	Task createVm(String hostName,String lparName,String profileName,Float procUnits,Integer vcpus,Long memory,Integer maxVcpus,String scsiName,String hbaName) throws Exception;
	Task createVm(String hostName,String lparName,String profileName,
			Integer procs,Float procUnits, Float maxProcUnits,
			Integer vcpus, Integer maxVcpus, Float uncappedWeight, 
			Long memory, Long maxmemory, Long minmemory, Integer ioslot, String scsiName,String hbaName) throws Exception;
	/**
	 * Has the same parameter list as the full createVm overload, so only the method name separates
	 * the NPIV variant.
	 */
	Task createVmNPIV(String hostName,String lparName,String profileName,
			Integer procs,Float procUnits, Float maxProcUnits,
			Integer vcpus, Integer maxVcpus, Float uncappedWeight, 
			Long memory, Long maxmemory, Long minmemory, Integer ioslot, String scsiName,String hbaName) throws Exception;
	
	@Deprecated
	void removeVm(String hostName,String lparName) throws Exception;
	
	void removeVm(String hostName, String lparName, boolean all) throws Exception;
	
	Task installVm(String hostName,String lparName,String imageName,String serverIp,String gateway) throws Exception;
	
	Task addDisk(String hostName,String lparName,String image,Integer min) throws Exception;
	
	
	
	void reconfigLapr(String hostName, String lparName, Integer procs, Float procUnits, Integer vcpus, Float maxProcUnits, Integer maxVcpus, Float uncappedWeight, Long memory, Long maxMemory, Long minMemory) throws Exception;

	String addScsi(String hostName,String lparName) throws Exception;
	void removeScsi(String hostName,Integer slot) throws Exception;
	String addHBA(String hostName,String lparName) throws Exception;
	String makeVDevMap(String hostName,String lparName,String path) throws Exception;
	Task addMem(String hostName, String lparName, Long size) throws Exception;
	
	Task reduceMem(String hostName, String lparName, Long size) throws Exception;
	
	Task addCpu(String hostName, String lparName, Integer size) throws Exception;
	
	Task reduceCpu(String hostName, String lparName, Integer size) throws Exception;
	
	Task addCpuUnit(String hostName, String lparName, Float size) throws Exception;
	
	Task reduceCpuUnit(String hostName, String lparName, Float size) throws Exception;
	
	Task addVirtualNic(String hostName, String lparName, String vlanId) throws Exception;
	
	Task createVirtualNic(String hostName, String lparName, String kvpairs) throws Exception;
	
	/**
	 * Identifies the adapter by partition name, slot id and a uuid string. removeVirtualNic below
	 * finds it by slot, VLAN id and MAC address instead, with no partition name.
	 */
	Task deleteVirtualNic(String hostName, String lparName, String SlotID, String uuidStr) throws Exception;
	
	Task removeVirtualNic(String hostName, Integer slotid, Integer vlanId, String macAddress) throws Exception;
	
	Task addPhysicalNic(String hostName, String lparName, String adapter) throws Exception;
	
	Task removePhysicalNic(String hostName, String lparName, String adapter) throws Exception;

	void fcmap(String hostName, String lparName, String portName) throws Exception;

	/**
	 * Looks up by host only, with no partition name.
	 */
	List<VHostVirtualHBA> getPhyHBA(String hostName) throws Exception;
	
	Task addLv(String hostName, String vgName, String lvName,
			Integer lvSize, String poolName) throws Exception;
	
	Task expandLv(String hostName, String lvName,
			Integer lvSize) throws Exception;
	
	Task addPV(String hostName, String poolName,
			String devNames) throws Exception;
	
	void removePv(String hostName, String devName) throws Exception;
	
	void removeVDev(String hostName, String vdevName) throws Exception;
	
	void removeDev(String hostName, String devName) throws Exception;
	
	/**
	 * The two overloads collect a host either by its name or by its element id.
	 */
	void collectHost(String hostName) throws Exception;
	
	void collectHost(Long elementId) throws Exception;

	void createVm(String _host, String _storage, Integer _cpus, Integer _mem, Integer _disk) throws Exception;
}
