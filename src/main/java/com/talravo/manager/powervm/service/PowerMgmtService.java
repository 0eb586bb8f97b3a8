/*
 * Drives a PowerVM management console over a command session to create, install, resize, re-wire
 * and remove logical partitions. Most console work is handed to PowerCommand and to the partition,
 * profile, VIOS and managed-system services, each rebuilt from the current session on every call.
 * Disk-backed creation picks one Virtual I/O Server per managed system, adds a server virtual
 * adapter in a free VIOS slot and maps a logical volume, physical disk or Fibre Channel port onto
 * it. It then records that adapter in both the client and the VIOS profiles. Removal walks the
 * same pieces in reverse. Creation and install save a Task through the general service, and
 * several operations finish by asking the monitor bean to re-collect the host's partitions.
 */
package com.talravo.manager.powervm.service;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;
import static com.talravo.manager.powervm.service.command.PowerCommand.inQuotes;

import com.talravo.commons.ContextFactory;
import com.talravo.manager.powervm.exception.VIOSNotFoundException;
import com.talravo.manager.powervm.logicalpartition.LogicalPartitionService;
import com.talravo.manager.powervm.logicalpartition.profile.LogicalPartitionProfileService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemService;
import com.talravo.manager.powervm.service.command.NimCommand;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.service.remote.IPowerMgmtService;
import com.talravo.manager.powervm.vios.ViosService;
import com.talravo.model.system.Task;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostVirtualHBA;
import com.talravo.model.vm.VHostVirtualScsi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-call state: apart from the logger and two command templates, every method builds
 * fresh PowerCommand or service helpers from the session, so calls do not share adapters, slots or
 * Tasks.
 */
public class PowerMgmtService extends VMService implements IPowerMgmtService {

	private Log log = LogFactory.getLog(PowerMgmtService.class);

	/**
	 * Manual driver that creates a partition, starts a NIM install for it and logs out in the
	 * finally block, so logout runs even when creation or install throws.
	 */
	public static void main(String[] args) {
		PowerMgmtService hms = new PowerMgmtService();
		try {
			// Uses the six-argument overload: 2048 becomes both desired_mem and max_mem, 1 becomes
			// desired_proc_units, and 30 is the capacity handed to the logical-volume step.
			hms.createVm("Server-9117-MMA-SN65AD062", "test01", "lparvg", 2048, 1, 30);
			hms.installVm("Server-9117-MMA-SN65AD062",
					"test01", "192.168.50.75", "192.168.50.1","aix7100_mksysb");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hms.logout();
		}
	}

	/**
	 * Liveness probe for the remote interface; it logs and returns a fixed string without opening
	 * any session.
	 */
	@Override
	public String test() {
		log.info("test  is normal");
		return " it  is  running";
	}

	/**
	 * Works by partition id, whereas removeVm powers off through the inherited by-name call.
	 */
	@Override
	public void powerOffVm(String hostName, String lparId) throws Exception {

		PowerCommand pcmd = new PowerCommand(getSession());
		pcmd.powerOffVmById(hostName, lparId);
	}

	@Override
	public void powerOnVm(String hostName, String lparId) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession());
		pcmd.powerOnVmById(hostName, lparId);
	}

	/**
	 * Older creation path that prepares storage before the partition exists. It chooses a VIOS and
	 * finds a free server SCSI adapter on it, then makes the logical volume and the virtual target
	 * device. Only after that does it run mksyscfg, whose client adapter points at that VIOS slot.
	 */
	@Override
	public void createVm(String hostName, String vmName, String vgName, Integer mem, Integer cpu, Integer capacity)
			throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession());
		PowerData vios = pcmd.getOneVios(hostName);
		String vio = vios.get("name");
		// The slot number of this server adapter is what ties the client adapter, built below, to
		// it.
		VHostVirtualScsi vvs = pcmd.getAviableScsiAdapter(hostName, vio);

		pcmd.makeLV(hostName, vio, vmName, vgName, capacity);

		pcmd.makeVdev(hostName, vio, vmName);

		String cmd = buildLparCmd(hostName, vmName, mem, cpu, vio, vvs.slotNum.toString());
		System.out.println(cmd);
		try {
			String rtn = getSession().execCmd(cmd);
			System.out.println(rtn);
			// Blank output counts as success; any text returned is raised as the exception message
			// and rethrown after printing.
			if (StringUtils.isNotBlank(rtn)) {
				throw new Exception(rtn);
			}
			// Refresh happens only after mksyscfg returned nothing, so the monitor sees the new
			// partition.
			refreshLpar(hostName);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Saves a running install Task, then starts a PowerInstallService on a new background thread
	 * and returns at once. The Task handed back still reads running, and this method does not
	 * update it afterwards.
	 */
	@Override
	public Task installVm(String hostName, String vmName, String ip, String gateway,String osname) throws Exception {

		// The NIM server address given to the installer is the host of the NIM session.
		String nimServer = getNimSession().getHost();
		Task task = new Task();
		task.setHost(hostName);
		task.setName(Task.TaskNameType.PowerVm_installVm.toString());
		task.setState("running");
		task.setStartTime(Calendar.getInstance().getTime());
		task.setTargetInstId(vmName);
		// The copy returned by saveOrUpdate replaces the local Task, so the caller receives the
		// stored instance.
		task = getGeneralService().saveOrUpdate(task);
		PowerInstallService his = new PowerInstallService(hostName, vmName, nimServer, ip, gateway,osname);
		log.info("Backgroud installing");
		new Thread(his).start();
		return task;

	}

	/**
	 * Tears down a partition made by the older path in dependency order: power off, wait for the
	 * stopped state, remove the virtual target device, then the logical volume, then the
	 * partition. Afterwards it releases the NIM configuration and refreshes. Removing the target
	 * device first means the volume is no longer mapped when it is deleted. Any failure is printed
	 * and rethrown, stopping the remaining steps.
	 */
	@Override
	public void removeVm(String hostName, String vmName) throws Exception {
		try {
			PowerCommand cmd = new PowerCommand(getSession());
			System.out.println("Shutting down");
			super.powerOffVm(hostName, vmName);

			System.out.println("Wait for shutting down");
			// The storage steps below expect a stopped partition, so this waits for the exact
			// state string Not Activated.
			cmd.waitForPowerState(hostName, vmName, "Not Activated");
			System.out.println("Get vio name");
			PowerData vios = cmd.getOneVios(hostName);
			String vio = vios.get("name");
			System.out.println("Remove device");
			cmd.removeVdev(hostName, vio, vmName);
			System.out.println("Remove lv");
			cmd.removeLV(hostName, vio, vmName);

			System.out.println("Remove lpar");
			cmd.removeLpar(hostName, vmName);

			NimCommand ncmd = new NimCommand(getNimSession());
			ncmd.releaseNimConfig(vmName);
			refreshLpar(hostName);
			System.out.println("Finshed remove");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Fetches the vmMonitorService bean from the application context and casts it to
	 * PowerMonitorServiceBak to re-collect one managed system's partitions. A bean of another type
	 * fails the cast with ClassCastException.
	 */
	public void refreshLpar(String hostName) {
		((PowerMonitorServiceBak) ContextFactory.getInstance().getBean("vmMonitorService")).collectPowerLpar(hostName);
	}

	/**
	 * Builds one mksyscfg command for a shared-processor, capped aixlinux partition whose profile
	 * has the same name as the partition. Only desired and maximum memory and desired processing
	 * units come from the caller. Minimum memory 256, processor counts 1/4/8, a unit range of 0.1
	 * to 1 and 200 virtual slots are fixed. For example, mem 2048 and cpu 1 give desired_mem=2048,
	 * max_mem=2048 and desired_proc_units=1.
	 */
	public String buildLparCmd(String hostName, String vmName, Integer mem, Integer cpu, String vio, String slot) {
		String cmd = "mksyscfg -r lpar -m %s -i ";
		// Only the managed-system name is shell-quoted here; the attribute list is enclosed in
		// double quotes so the console gets it as the single -i argument.
		cmd = String.format(cmd, shellQuote(hostName));
		StringBuffer sb = new StringBuffer();
		sb.append(cmd).append(" \"");

		sb.append("name=").append(inQuotes(vmName));
		sb.append(" ,").append("profile_name=").append(inQuotes(vmName));
		sb.append(" ,").append("lpar_env=").append("aixlinux");
		sb.append(" ,").append("min_mem=").append(256);
		sb.append(" ,").append("desired_mem=").append(mem);
		sb.append(" ,").append("max_mem=").append(mem);
		sb.append(" ,").append("proc_mode=").append("shared");
		sb.append(" ,").append("min_procs=").append(1);
		sb.append(" ,").append("desired_procs=").append(4);
		sb.append(" ,").append("max_procs=").append(8);
		sb.append(" ,").append("min_proc_units=").append(0.1);
		// With min_proc_units 0.1 and max_proc_units fixed at 1, the integer cpu has to be 1 for
		// the desired value to sit inside that range.
		sb.append(" ,").append("desired_proc_units=").append(cpu);
		sb.append(" ,").append("max_proc_units=").append(1);
		sb.append(" ,").append("sharing_mode=cap");
		sb.append(" ,").append("conn_monitoring=1");
		sb.append(" ,").append("boot_mode=norm");
		sb.append(" ,").append("max_virtual_slots=200");
		sb.append(" ,").append("virtual_eth_adapters=").append("7/1/1///1////");
		sb.append(" ,").append("virtual_scsi_adapters=");
		// In the client entry, 9 is the client slot, vio names the server partition and slot is
		// its adapter slot found earlier, so both ends of the SCSI pair refer to each other.
		sb.append("9/client/1/").append(vio).append("/").append(slot).append("/1");
		sb.append("\"");

		return sb.toString();
	}

	/**
	 * Convenience overload that fills in fixed limits and forwards to the full createVm. It sets
	 * minimum 1 processor and 0.1 units, maximum 16 processors and 4 units, and memory from 256 to
	 * 10240. It passes a null lvName, so a new logical volume is created. cpu_units becomes
	 * desired units and cpu the desired processor count.
	 */
	@Override
	public Task createVm(String hostName, String vmName,String vgName, Float cpu_units, Integer cpu, Long mem, Integer capacity, String volumeType, String vlanId)
			throws Exception {
		return  createVm(hostName, vmName, vgName,1 ,  (float) 0.1, cpu_units,  cpu, 16 , (float)4, (long) 256,   mem,(long) 10240,  capacity,null,vlanId);
	}

	/**
	 * Removes a partition by walking its profile's virtual SCSI adapters and then its virtual
	 * Fibre Channel adapters. For each slot it finds the matching VIOS adapter, removes the
	 * devices mapped to it and the adapter, then drops the slot from the VIOS both live and in its
	 * default profile. Logical volumes are only gathered in the SCSI pass and are deleted after
	 * both passes. The NIM configuration, the virtual terminal and the partition itself go last,
	 * followed by a refresh.
	 */
	@Override
	public void removeVm(String hostName, String vmName,  boolean deleteLv) throws Exception {
 
		PowerCommand pcmd = new PowerCommand(getSession());
		PowerData vios = pcmd.getOneVios(hostName);

		PowerData lpar = pcmd.getLpar(hostName, vmName);
		// Adapters and profiles are queried by this numeric id, not by name, for the rest of the
		// method.
		Integer lparid = lpar.getInt("lpar_id");

		String vios_profile_name =  vios.get("default_profile");
		Integer viosId = vios.getInt("lpar_id");
		LogicalPartitionProfileService lpService = LogicalPartitionProfileService.getLogicalPartitionProfileService(getSession());
		// Slots are read from the client partition's profile, and each one is then resolved on the
		// VIOS side by slot number.
		List<PowerData> vscsis = lpService.getVScsis(hostName, String.valueOf(lparid));
		ViosService viosService = ViosService.getViosService(getSession());
		List<String> lvs = new ArrayList<String>();
 
		for (PowerData scsi : vscsis) {
			Integer slotNum = scsi.getInt("slot_num");
			if(slotNum == null) {
				continue;
			}
			String dev = pcmd.getAdapterBySlot(hostName,viosId,slotNum);
			
			// A slot whose VIOS adapter reports Unknown is skipped completely, including the slot
			// removal at the end of the loop.
			if("Unknown".equalsIgnoreCase(dev)) {
				continue;
			}
			if(deleteLv) {
				// Volume names are gathered while dev still has its mappings and are deleted only
				// after both loops.
				lvs.addAll(viosService.getLvs(hostName, viosId, dev));
			}
			// Every virtual target device on the adapter is removed before the adapter device
			// itself.
			String [] bs = lpService.getVTD(hostName, String.valueOf(viosId),dev);
			if(bs != null) {
				for(String b  : bs) {					
					lpService.removeVTD(hostName,String.valueOf(viosId), b);
				}
				
				this.removeDev(hostName, dev);
				
			}
 

			// 删除vios slot
			pcmd.removeScsi(hostName, viosId, slotNum);
			// "2" is the same client-slot value that createVm passes when it adds the adapter to
			// the VIOS profile.
			pcmd.removeViosProf(hostName, slotNum, lparid, "2" ,vios_profile_name ,viosId);
		}
		
		
		List<PowerData> vfcs = lpService.getVFc(hostName, String.valueOf(lparid));
		for (PowerData vfc : vfcs) {
			Integer slotNum = vfc.getInt("slot_num");
			if(slotNum == null) {
				continue;
			}
			
			String dev = pcmd.getAdapterBySlot(hostName,viosId,slotNum);
			// For Fibre Channel, the backing devices go through removeVDev rather than the SCSI
			// target-device call, and then the adapter device is removed.
			String [] bs = lpService.getbackingDevice(hostName, String.valueOf(viosId),dev);
			if(bs != null) {
				for(String b  : bs) {					
					this.removeVDev(hostName,b);
				}				
				this.removeDev(hostName, dev);
				
			}	

			// 删除vios slot
			pcmd.removeScsi(hostName, viosId, slotNum);
			pcmd.removeViosProf(hostName, slotNum, lparid, "2" ,vios_profile_name ,viosId);
		}
		// Deleting volumes last means every target device that used them has already been removed.
		for (String lv : lvs) {
			viosService.removeLV(hostName, vios.get("name"), lv);
		}
 
		NimCommand ncmd = new NimCommand(getNimSession());
		ncmd.releaseNimConfig(vmName);
		// The virtual terminal is closed by numeric id before the partition is removed by name.
		rmvterm(hostName, lparid);

		pcmd.removeLpar(hostName, vmName);
		refreshLpar(hostName);

	}
	/**
	 * Template for rmvterm: the managed-system name is shell-quoted and the numeric partition id
	 * is inserted as it is.
	 */
	final String rmterm="rmvterm -m %s  --id %s";
	public void rmvterm(String host, Integer lparId) throws Exception {
		String cmd = String.format(rmterm, shellQuote(host), lparId);
		log.info(String.format("rmterm:%s",cmd));
		this.getSession().excuteForLinked(cmd);
	}


	/**
	 * Creates a logical volume and maps it onto the partition's server SCSI adapter on a
	 * background thread. It returns at once with a new, unsaved Task whose fields are never set.
	 * Exceptions inside the thread are only printed, so the caller cannot learn the outcome from
	 * the return value.
	 */
	@Deprecated
	@Override
	public Task addDisk(String hostName, String vmName ,String vgName, Integer capacity) throws Exception {
		
		final Task task = new Task(); 
		new Thread() { 
			@Override
			public void run() {
				PowerCommand pcmd = null;
				ViosService viosServer = null;
				String lvName = null;
				PowerData vios = null;
				try {
					pcmd = new PowerCommand(getSession());
					viosServer = ViosService.getViosService(getSession());
					vios = pcmd.getOneVios(hostName);
					// createLV's reply is the new volume name; newlines are stripped so it can go
					// straight into the map command.
					lvName = viosServer.createLV(hostName, vios.get("name"), vgName, capacity).replace("\n", "");
					
					PowerData lparprof = pcmd.getLparProf(hostName,vmName);
					Integer viosId = vios.getInt("lpar_id");
					 
					// virtual_scsi_adapters reads none when the profile has no SCSI adapter, and
					// then no mapping is made.
					String scsiAdapter =  lparprof.get("virtual_scsi_adapters");
					String  devName=  vmName+"dev";
					// The server slot is the fifth slash-separated field of the adapter entry: for
					// 9/client/1/vios1/12/1 that is 12, which is then resolved to the VIOS adapter
					// name.
					if(!scsiAdapter.equalsIgnoreCase("none")) {
						// find slot
						int slotNum = Integer.parseInt(scsiAdapter.split("/")[4]);
						String vhost = pcmd.getScsiNameBySlot(hostName, viosId,slotNum);
						viosServer.makeDevMap( hostName, vios.get("name"),lvName,vhost,devName);
					}
			 
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		
		}.start();
		return task; 
	}

	/**
	 * Synchronous full creation with rollback. A Task is saved as running, then the steps run in
	 * order. The partition is created and its id and profile name read back. A server SCSI adapter
	 * is added in the next free VIOS slot, paired with client slot 2, followed by a network
	 * adapter. A volume is created or reused and mapped as vmName+"dev", and the adapter is
	 * recorded in both profiles before a refresh. Any exception in that block starts the rollback
	 * and leaves status as error. The Task is then reloaded by element id and saved with its final
	 * state and completion time.
	 */
	@Override
	public Task createVm(String hostName, String vmName, String vgName, Integer min_procs, Float min_proc_units,
			Float cpu_units, Integer cpu, Integer max_procs, Float max_proc_units, Long min_mem, Long mem, Long max_mem,
			Integer capacity,String lvName, String vlanId) throws Exception {
		log.info("start");
		Task task = new Task();
		task.setTargetInstId(vmName);
		task.setName(Task.TaskNameType.PowerVm_createVm.toString());
		task.setHost(hostName);
		task.setStartTime(Calendar.getInstance().getTime());
		task.setState("running");
		task = this.getGeneralService().saveOrUpdate(task);
		// The element id is kept so the Task can be reloaded from storage after the long steps,
		// rather than reusing the local copy.
		Long taskElementId = task.getElementId();

		String status = "error";
		String viosName = null;
		String vios_profile_name = null;
		String vm_profile_name = null;
		PowerCommand pcmd = null;
		ViosService viosService = null;
		try {
			viosService = ViosService.getViosService(this.getSession());

		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			pcmd = new PowerCommand(this.getSession());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		PowerData vios = pcmd.getOneVios(hostName);
		String scsiName = null;
		if (vios.getSize() == 0) {

			try {
				throw new VIOSNotFoundException();
			} catch (VIOSNotFoundException e) {
				}

		}
		if (!"active".equalsIgnoreCase(vios.get("rmc_state"))) {

			try {
				throw new Exception("not active rmc vios ");
			} catch (Exception e) {

			}

		}
		Integer viosId = vios.getInt("lpar_id");

		Integer avalibleSlotNum = null;
		Integer lparid = null;
		try {
			viosName = vios.get("name");
			vios_profile_name = vios.get("default_profile");

			// step 1 create vm

			pcmd.createLpar(hostName, vmName, null, min_procs, min_proc_units, cpu_units, cpu, max_procs, max_proc_units,
					min_mem, mem, max_mem);

			// createLpar's own result is not inspected; reading the partition back by name is how
			// success is confirmed.
			PowerData lpar = pcmd.getLpar(hostName, vmName);
			if (lpar.getSize() == 0) {
				throw new Exception(String.format(" unable  to  create vm %s  ", vmName));
			}

			lparid = lpar.getInt("lpar_id");
			vm_profile_name = lpar.get("default_profile");
			log.info(String.format("rmc_state:%s", vios.get("rmc_state")));

			// ste 2  add  va
			avalibleSlotNum = pcmd.getAvalibleSlotNum(hostName, viosId);
			// The VIOS adapter takes the first free VIOS slot and is tied to client slot 2; a null
			// name means no adapter was made.
			scsiName = pcmd.createScsiAdapter(hostName, avalibleSlotNum, viosId, lparid, "2");
			if (scsiName == null) {
				throw new Exception(String.format("can not find avalibleSlotNum %s", avalibleSlotNum));
			}

			// ste4  create network
			pcmd.createNet(hostName,lparid,vmName ,vlanId,1);
			// step 5 create lv and maplv
			
			if(lvName == null) {
				// A caller-supplied lvName skips creation, and that existing volume is mapped
				// instead.
				lvName= viosService.createLV(hostName, viosName, vgName, capacity);
			}			
			viosService.makeDevMap(hostName, viosName, lvName, scsiName, vmName + "dev");

			// step x add viosProf
			pcmd.addLparProf(hostName, "2", avalibleSlotNum, lparid, vm_profile_name, viosId);
			// Both profiles are updated only after every live step has succeeded, using the same
			// slot pair.
			pcmd.addViosProf(hostName, avalibleSlotNum, lparid, "2", vios_profile_name, viosId);
			refreshLpar(hostName);
			status = "success";
		} catch (Exception e) {

			// Rollback runs roughly in reverse order of creation. Only the profile removal has its
			// own catch; an exception from a later rollback step leaves the method before the Task
			// update.
			log.info("build  fail \u951f\u65a4\u62f7start roll back");
			try {
				pcmd.removeViosProf(hostName, avalibleSlotNum, lparid, "2", vios_profile_name, viosId);
			} catch (Exception e1) {
			}
			pcmd.removeVdev(hostName, viosName, scsiName);
			viosService.removeLV(hostName, viosName, vmName);
			pcmd.removeScsi(hostName, viosId, avalibleSlotNum);

			// The partition is removed only if creation got far enough to read its id.
			if (lparid != null) {
				pcmd.removeLpar(hostName, vmName);
			}

		}
		// Reloading by element id gives the stored Task, which then gets its completion time and
		// final status.
		task = this.getGeneralService().findByProperty(Task.class, "elementId", taskElementId);
		task.setCompleteTime(Calendar.getInstance().getTime());
		task.setState(status);

		this.getGeneralService().saveOrUpdate(task);
		return task;

	}

	/**
	 * Follows the same flow as the full createVm, with a virtual Fibre Channel adapter in place of
	 * the SCSI adapter and volume. The adapter takes the next free VIOS slot and is mapped to a
	 * physical port when fcs is given. It is then recorded in both profiles through the HBA
	 * variants. Rollback here only removes the partition, and only once it has an id.
	 */
	@Override
	public Task createVmNPIV(String hostName, String vmName, String vgName, Integer min_procs, Float min_proc_units,
			Float cpu_units, Integer cpu, Integer max_procs, Float max_proc_units, Long min_mem, Long mem, Long max_mem,
			Integer capacity, String fcs,String vlanId) throws Exception {
		log.info("start");
		Task task = new Task();
		task.setTargetInstId(vmName);
		task.setName(Task.TaskNameType.PowerVm_createVm.toString());
		task.setHost(hostName);
		task.setStartTime(Calendar.getInstance().getTime());
		task.setState("running");
		task = this.getGeneralService().saveOrUpdate(task);
		Long taskElementId = task.getElementId();

		String status = "error";

		PowerCommand pcmd = null;
		try {
			pcmd = new PowerCommand(this.getSession());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		PowerData vios = pcmd.getOneVios(hostName);
		String vfcHost = null;
		if (vios.getSize() == 0) {

			try {
				throw new VIOSNotFoundException();
			} catch (VIOSNotFoundException e) {
			}

		}
		if (!"active".equalsIgnoreCase(vios.get("rmc_state"))) {

			try {
				throw new Exception("not active rmc vios ");
			} catch (Exception e) {

			}

		}
		Integer viosId = vios.getInt("lpar_id");
		Integer lparid = null;
		try { 
	 
			// step 1 create vm

			pcmd.createLpar(hostName, vmName, null, min_procs, min_proc_units, cpu_units, cpu, max_procs, max_proc_units,
					min_mem, mem, max_mem);

			PowerData lpar = pcmd.getLpar(hostName, vmName);
			if (lpar.getSize() == 0) {
				throw new Exception(String.format(" unable  to  create vm %s  ", vmName));
			}

			lparid = lpar.getInt("lpar_id");
			log.info(String.format("rmc_state:%s", vios.get("rmc_state")));

			// ste 2  add  VFC
			int avalibleSlotNum = pcmd.getAvalibleSlotNum(hostName, viosId);
			// The slot-taking overload is used so the same slot number reaches the profile updates
			// below.
			vfcHost = addHBA(hostName, vmName,avalibleSlotNum);
			
			if (vfcHost == null) {
				throw new Exception("can not find vfcHost ");
			}

			// step  3  fc  make pv
		 if(fcs != null) {
			// With fcs null the adapter is created but left unmapped.
			fcmap(hostName,vfcHost,fcs);
		 }
			
			// ste  3  create network
			pcmd.createNet(hostName,lparid,vmName ,vlanId,1);
 
			

			// step x add viosProf
			String vm_profile_name = lpar.get("default_profile");
			String vios_profile_name = vios.get("default_profile");
			pcmd.addLparProfHBA(hostName, avalibleSlotNum, lparid, vm_profile_name, viosId);
			pcmd.addViosProfHBA(hostName, avalibleSlotNum, lparid, vios_profile_name, viosId);
			refreshLpar(hostName);
			status = "success";
		} catch (Exception e) {

			log.info("build  fail \u951f\u65a4\u62f7start roll back"); 
			if (lparid != null) {
				pcmd.removeLpar(hostName, vmName);
			}

		}
		task = this.getGeneralService().findByProperty(Task.class, "elementId", taskElementId);
		task.setCompleteTime(Calendar.getInstance().getTime());
		task.setState(status);

		this.getGeneralService().saveOrUpdate(task);
		return task;

	}

	/**
	 * Reads the partition by name and passes it, with its name field, to the profile service,
	 * which applies the new processor and memory limits.
	 */
	@Override
	public void reconfigLapr(String host, String vmName, Integer min_procs, Float min_proc_units, Integer cpu,
			Float cpu_units, Integer max_procs, Float max_proc_units, Long min_mem, Long mem, Long max_mem)
			throws Exception {
		LogicalPartitionProfileService lpprofService = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(this.getSession());
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData lparProf = pcmd.getLpar(host, vmName);
		lpprofService.reconfigLpar(host, lparProf, lparProf.get("name"), min_procs, min_proc_units, cpu, cpu_units, max_procs, max_proc_units, min_mem, mem,
				max_mem);
	}

	/**
	 * Adds a server SCSI adapter in the next free VIOS slot, paired with client slot 2 as in
	 * createVm, and returns its name; neither profile is updated.
	 */
	@Override
	public String addScsi(String hostname, String vmname) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(hostname);
		Integer viosId = vios.getInt("lpar_id");
		int avalibleSlotNum = pcmd.getAvalibleSlotNum(hostname, viosId);
		PowerData lpar = pcmd.getLpar(hostname, vmname);
		Integer lparid = lpar.getInt("lpar_id");
		return pcmd.createScsiAdapter(hostname, avalibleSlotNum, viosId, lparid, "2");
	}

	/**
	 * Creates a virtual Fibre Channel adapter in the next free VIOS slot and returns its name.
	 */
	@Override
	public String addHBA(String hostname, String vmname) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(hostname);
		Integer viosId = vios.getInt("lpar_id");
		int avalibleSlotNum = pcmd.getAvalibleSlotNum(hostname, viosId);
		PowerData lpar = pcmd.getLpar(hostname, vmname);
		Integer lparid = lpar.getInt("lpar_id");
		return pcmd.createFcAdapter(hostname, avalibleSlotNum, viosId, lparid);
	}
	/**
	 * Variant for callers that have already picked the VIOS slot and need to reuse that number
	 * afterwards.
	 */
	public String addHBA(String hostname, String vmname,int avalibleSlotNum) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(hostname);
		Integer viosId = vios.getInt("lpar_id");
 		PowerData lpar = pcmd.getLpar(hostname, vmname);
		Integer lparid = lpar.getInt("lpar_id");
		return pcmd.createFcAdapter(hostname, avalibleSlotNum, viosId, lparid);
	}

	/**
	 * Applies the memory change live with operation a, then raises the desired memory in the
	 * stored profile by the same capacity. A failure in the live change throws before the profile
	 * is touched. Always returns null.
	 */
	@Override
	public Task addMem(String host, String lparId, Long capacity) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.changeMem(host, LogicalPartitionService.operation.a, lparId, capacity);

		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(this.getSession());
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData lparProf = pcmd.getLparById(host, lparId);

		lpf.adddesiredmem(host, lparProf, lparProf.get("name"), capacity);
		return null;
	}

	/**
	 * Mirror of addMem using operation r and reducing the profile's desired memory; returns null.
	 */
	@Override
	public Task reduceMem(String host, String lparId, Long capacity) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.changeMem(host, LogicalPartitionService.operation.r, lparId, capacity);

		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(this.getSession());
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData lparProf = pcmd.getLparById(host, lparId);

		lpf.reducedesiredmem(host, lparProf, lparProf.get("name"), capacity);
		return null;
	}

	/**
	 * Only the live processor count changes here; unlike the unit and memory methods, the profile
	 * is left as it is. Returns null.
	 */
	@Override
	public Task addCpu(String host, String lparId, Integer proc) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.changeCpu(host, LogicalPartitionService.operation.a, lparId, proc);
		return null;
	}

	@Override
	public Task reduceCpu(String host, String lparId, Integer proc) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.changeCpu(host, LogicalPartitionService.operation.r, lparId, proc);
		return null;
	}

	/**
	 * Changes processing units live, then adds the same amount to the profile's desired units;
	 * returns null.
	 */
	@Override
	public Task addCpuUnit(String host, String lparId, Float proc) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.changeCpuUnit(host, LogicalPartitionService.operation.a, lparId, proc);
		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(this.getSession());
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData lparProf = pcmd.getLparById(host, lparId);

		lpf.adddesired_proc_units(host, lparProf, lparProf.get("name"), proc);
		return null;
	}

	/**
	 * Mirror of addCpuUnit using operation r; returns null.
	 */
	@Override
	public Task reduceCpuUnit(String host, String lparId, Float proc) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.changeCpuUnit(host, LogicalPartitionService.operation.r, lparId, proc);

		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(this.getSession());
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData lparProf = pcmd.getLparById(host, lparId);

		lpf.reducedesired_proc_units(host, lparProf, lparProf.get("name"), proc);
		return null;
	}

	@Override
	public Task addVirtualNic(String host, String lparId, String vlanIds) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.addNic(host, lparId, vlanIds);
		return null;
	}

	@Override
	public Task addPhysicalNic(String host, String lparId, String drcIndex) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.operatePhyNic(host, LogicalPartitionService.operation.a, lparId, drcIndex);
		return null;
	}

	/**
	 * Looks the partition up by id to get its name, then creates the network adapter with a
	 * trailing 0, where the creation paths pass 1.
	 */
	@Override
	public Task createVirtualNic(String host, String lparId, String vlanIds) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		PowerData lpar = lps.getLpar(host, lparId);
		lps.createNet(host, lparId, lpar.get("name"), vlanIds, 0);

		return null;
	}

	/**
	 * Removes the server adapter in the given slot on the host's chosen VIOS.
	 */
	@Override
	public void removeScsi(String hostName, Integer slotNum) throws Exception {
		PowerCommand pcd = new PowerCommand(this.getSession());
		PowerData vios = pcd.getOneVios(hostName);
		pcd.removeScsi(hostName, vios.getInt("lpar_id"), slotNum);
	}

	@Override
	public String makeVDevMap(String hostName, String dev, String adpter) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(hostName);
		pcmd.makeVDevMap(hostName, vios.get("name"), dev, adpter);
		return null;
	}

	@Override
	public Task removePhysicalNic(String host, String lparId, String drcIndex) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.operatePhyNic(host, LogicalPartitionService.operation.r, lparId, drcIndex);
		return null;
	}

	/**
	 * Maps the virtual FC host adapter vfchost to the physical port fcs on the host's VIOS through
	 * the managed-system service.
	 */
	@Override
	public void fcmap(String host, String vfchost, String fcs) throws Exception {

		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		ManagedSystemService mss = ManagedSystemService.getManagedSystemService(this.getSession());
		mss.fcmap(host,vios.get("name"),vfchost,fcs);
	}


	/**
	 * Lists the ports that nports reports on the VIOS. Each non-blank line becomes a
	 * VHostVirtualHBA whose name is its first comma-separated field, so "fcs0,x" yields fcs0.
	 * Failures while listing are printed, and an empty or partial list is returned.
	 */
	@Override
	public List<VHostVirtualHBA> getPhyHBA(String host) throws Exception {
		List<VHostVirtualHBA> newList = new ArrayList<VHostVirtualHBA>();
		ManagedSystemService mss = null;
		try {
			 mss = ManagedSystemService.getManagedSystemService(this.getSession());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		String vio = vios.get("name");
		try {
			 ArrayList<String> rns  = mss.nports(host, vio);
			 for(String rn : rns ) {
				 if(StringUtils.isNotBlank(rn)){
					 String [] ps = rn.split(",");
					 VHostVirtualHBA n = new VHostVirtualHBA();
					 n.name = ps[0];
					 newList.add(n);
				 }
				 
			 }
			 return newList;
			 
		} catch (Exception e) {
 
			e.printStackTrace();
		}
		return newList;
	}

	/**
	 * Finds or creates the partition's VIOS SCSI adapter, then asks ViosService to add the volume
	 * on it; returns null.
	 */
	@Override
	public Task addLv(String host, String vmName, String vgName, Integer capacity,  String lvname) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		PowerData lpar = pcmd.getLpar(host, vmName);
		ViosService viosService = ViosService.getViosService(this.getSession());
		Integer viosId = vios.getInt("lpar_id");
		Integer lparid = lpar.getInt("lpar_id");
		String scsiName = this.getVScsiForLpar(host,viosId,lparid);
		viosService.addLv( host,  vios, lpar,  vgName,  scsiName,  capacity, lvname );
		return null;
	}

	/**
	 * Returns the VIOS SCSI adapter serving the partition. It takes the slot string from
	 * getAvailVScsiSlot and looks that slot up on the VIOS. When no adapter is found there, it
	 * creates one in the next free VIOS slot, paired with the partition's next client slot.
	 */
	public String getVScsiForLpar(String host, Integer viosId, Integer lparid) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		LogicalPartitionProfileService lparProfService = LogicalPartitionProfileService.getLogicalPartitionProfileService(this.getSession());
		String availVScsiSlot = lparProfService.getAvailVScsiSlot(host, String.valueOf( lparid));
		// Integer.parseInt throws NumberFormatException if the slot string is null or not numeric.
		String vScsi = pcmd.getAdapterBySlot(host, viosId, Integer.parseInt(availVScsiSlot) );
		if(vScsi == null) {
			Integer avalibleSlotNum = pcmd.getAvalibleSlotNum(host, viosId);
			String lparSlot = pcmd.getLparNextSlot(host,String.valueOf( lparid));
			vScsi = pcmd.createScsiAdapter(host, avalibleSlotNum, viosId, lparid, lparSlot);
		}
		return vScsi;
	}

	/**
	 * Maps an existing physical volume onto the partition's SCSI adapter, creating the adapter if
	 * needed, then refreshes.
	 */
	@Override
	public Task addPV(String host, String vmName,  String pvName) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		PowerData lpar = pcmd.getLpar(host, vmName);
		ViosService viosService = ViosService.getViosService(this.getSession());
		Integer viosId = vios.getInt("lpar_id");
		Integer lparid = lpar.getInt("lpar_id");
		String vScsi = this.getVScsiForLpar(host,viosId,lparid);
		viosService.addPv( host,  vios, lpar,  vScsi,   pvName );
		refreshLpar(host);
		return null;
	}

	/**
	 * Removes the adapter by slot number; deleteVirtualNic instead removes it by port after
	 * looking up the partition name.
	 */
	@Override
	public Task removeVirtualNic(String host, Integer lparId, Integer slotNum, String name) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		lps.removeNic(host, String.valueOf(lparId), String.valueOf(slotNum), name);
		return null;
	}

	@Override
	public Task deleteVirtualNic(String host, String lparId, String port, String name) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService.getLogicalPartitionProfileService(this.getSession());
		PowerData lpar = lps.getLpar(host, lparId);
		lps.removeNet(host, lparId, lpar.get("name"), name, port);
		return null;
	}

	/**
	 * Runs the same removeVDev command as removeVDev below on the chosen VIOS; only the parameter
	 * name differs.
	 */
	@Override
	public void removePv(String host, String hdisk) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		String vio = vios.get("name");
		pcmd.removeVDev(host, vio,hdisk);
	}
	

	@Override
	public void removeVDev(String host, String vdev) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		String vio = vios.get("name");
		pcmd.removeVDev(host, vio,vdev);
	}

	/**
	 * Removes a device by name on the host's chosen VIOS, used by removeVm after an adapter's
	 * mappings are gone.
	 */
	@Override
	public void removeDev(String host, String dev) throws Exception {
		PowerCommand pcmd = new PowerCommand(this.getSession());
		PowerData vios = pcmd.getOneVios(host);
		String vio = vios.get("name");
		pcmd.removeDev(host, vio,dev);
		
	}

	/**
	 * The trailing comma stops one name from matching a longer one with the same start: host p7
	 * does not match name=p70.
	 */
	final String collectHost=" lssyscfg -r sys  | grep   name=%s,";
	/**
	 * Checks that the console knows the managed system: non-blank grep output is parsed and the
	 * method returns, otherwise it throws.
	 */
	@Override
	public void collectHost(String host) throws Exception { 
		 
		 String cmd = String.format(collectHost,shellQuote(host));
		 log.info(String.format("hand  collect:%s", cmd));
		 String r =  this.getSession().execCmd(cmd);
		 if(StringUtils.isNotBlank(r)) {
			PowerData.fromString(r);
			
			return ;
		}
		throw new Exception("not  find  host");
	}

	/**
	 * Same check as above, with the name taken from the stored VHost that has this element id.
	 */
	@Override
	public void collectHost(Long hostId) throws Exception {
		VHost host = this.getGeneralService().findByProperty(VHost.class, "elementId", hostId);

		 String cmd = String.format(collectHost,shellQuote(host.getName()));
		 log.info(String.format("hand  collect:%s", cmd));
		 String r =  this.getSession().execCmd(cmd);
		 if(StringUtils.isNotBlank(r)) {
			PowerData.fromString(r);
			
			return ;
		}
		throw new Exception("not  find  host");
	}

	/**
	 * Grows the volume by increaseSizeG on the host's VIOS and returns a new, empty Task.
	 */
	@Override
	public Task expandLv(String host, String lvName, Integer increaseSizeG) throws Exception {
		ViosService.getViosService(getSession()).expandLv(host, new PowerCommand(getSession()).getOneViosName(host), lvName, increaseSizeG);
		return new Task();
	}
	 


	/**
	 * Variant of the older path built on this class's own helpers, which always place the root
	 * volume in rootvg. Unlike the six-argument version, it does not refresh after creating.
	 */
	@Override
	public void createVm(String hostName,String vmName,Integer mem,Integer cpu,Integer capacity) throws Exception{
		String vio =this.getVioName(hostName);
		
		// makeVdev repeats this search before mapping, and nothing is mapped in between, so it
		// finds the same adapter, whose slot then goes into the client adapter definition.
		VHostVirtualScsi vvs = this.getAviableScsiAdapter(hostName);
		this.makeLV(hostName,vmName,capacity);
		makeVdev(hostName,vmName);
		String cmd = buildLparCmd(hostName,vmName,mem,cpu,vio,vvs.slotNum.toString());
		System.out.println(cmd);
		try {
			String rtn = this.getSession().execCmd(cmd);
			System.out.println(rtn);
			if (StringUtils.isNotBlank(rtn)) {
				throw new Exception(rtn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Runs mklv in rootvg on the VIOS through viosvrcmd, naming the volume vmName_rootlv with
	 * capacity in gigabytes: vmName test01 and capacity 30 ask for test01_rootlv of 30G.
	 */
	public void makeLV(String hostName,String vmName,Integer capacity) throws Exception{
		String cmd = new StringBuilder("viosvrcmd -m %s -p %s -c \"mklv -lv ").
				append("%s ").append("rootvg").append(" ").append("%sG").append("\"").toString();
		try {
			System.out.println("Start to make lv");
			String vio = getVioName(hostName);
			// The volume name is wrapped twice because it sits inside the double-quoted -c command
			// that viosvrcmd forwards.
			cmd=String.format(cmd,shellQuote(hostName),vio,inQuotes(shellQuote(vmName+"_rootlv")),capacity);
			System.out.println(cmd);
			String rtn = this.getSession().execCmd(cmd);
			
			System.out.println(rtn);
			// mklv answers the name of the new logical volume
			if(!(vmName+"_rootlv").equals(StringUtils.trim(rtn)))
				throw new Exception(rtn);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Maps vmName_rootlv onto the first free server SCSI adapter as target device vmName_dev.
	 * Errors, including a missing adapter, are printed rather than rethrown, and the command
	 * output is not checked.
	 */
	public void makeVdev(String hostName,String vmName){
		String cmd = new StringBuilder("viosvrcmd -m ").append("%s").append(" -p %s -c \"mkvdev -vdev ").
				append("%s").append(" -vadapter %s -dev ").append("%s").
				append("\"").toString();
		try {
			String vio = getVioName(hostName);
			VHostVirtualScsi vvs = this.getAviableScsiAdapter(hostName);
			
			cmd=String.format(cmd,shellQuote(hostName),vio,inQuotes(shellQuote(vmName+"_rootlv")),vvs.name,inQuotes(shellQuote(vmName+"_dev")));
			System.out.println(cmd);
			String rtn = this.getSession().execCmd(cmd);
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses lsmap -all comma-separated output from the VIOS. Only lines with more than five
	 * fields are considered; the adapter name is the first field and its location code the second.
	 * If no adapter qualifies, it throws.
	 */
	public VHostVirtualScsi getAviableScsiAdapter(String hostName) throws Exception{
		VHostVirtualScsi s = new VHostVirtualScsi();
		String vhost = null;
		String slot = null;
		String cmd = "viosvrcmd   -m  %s  -p %s -c \"lsmap -all -fmt ,\"";
		try {
			String vio = getVioName(hostName);
			
			cmd=String.format(cmd,shellQuote(hostName),vio);
			
			ArrayList<String> rtns = this.getSession().execute(cmd);
			// stop at the first adapter whose fourth column is empty
			for(String rtn : rtns){
				String vms[] = rtn.trim().split(",");
				if(vms.length>5){
					vhost=vms[0];
					slot=vms[1];
					if(vms[3].trim().length()==0){
						System.out.println(vhost);
						break;
					}
					// Clearing vhost after a mapped adapter makes a loop that finds no free
					// adapter end with null, which triggers the exception below.
					vhost=null;
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(vhost==null)
			throw new Exception("Faild to find SCSI Adapter");
		s.name=vhost;
		// the slot number follows the "-C" marker of the location code
		if(slot.indexOf("-C")!=-1)
			slot=slot.substring(slot.indexOf("-C")+2);
		// For a location code ending in -V1-C12, the text after -C gives 12; a value without -C
		// must already be numeric or Integer.valueOf throws.
		s.slotNum=Integer.valueOf(slot);
		return s;
	}
	

	
	
	/**
	 * Returns the name parsed from the lssyscfg line that contains the whole word vioserver; any
	 * error is printed and null is returned.
	 */
	public String getVioName(String hostName){
		
		String cmd = "lssyscfg -r lpar -m %s |grep -w vioserver";
		String name = null;
		try {
			String rtn = this.getSession().execCmd(String.format(cmd,shellQuote(hostName)));
			PowerData pd = PowerData.fromString(rtn);
			name = pd.get("name");
			System.out.println(pd.get("name"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

}
