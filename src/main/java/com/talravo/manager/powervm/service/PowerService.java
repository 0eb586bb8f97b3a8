/*
 * Drives IBM PowerVM partitions for a provider by running HMC command-line tools over SSH and NIM
 * commands over a separate NIM session. Every public operation looks up the Provider by id, wraps
 * a fresh session in PowerCommand or one of the partition, profile, VIOS or managed-system
 * services, and issues the commands. It then brings the local model back in line by re-collecting
 * the partition, host or storage, and may save a Task or TOprationLog record. Create, install and
 * clone operations save a Task and either finish it inline or hand the work to a background thread
 * or the NIM pool. Removal walks each VIOS to detach adapters and mappings before the partition
 * itself is deleted.
 */
package com.talravo.manager.powervm.service;

import static com.talravo.manager.powervm.service.command.PowerCommand.inQuotes;
import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.exception.LparStartExcption;
import com.talravo.manager.powervm.exception.NimExcuteExcption;
import com.talravo.manager.powervm.exception.VIOSNotFoundException;
import com.talravo.manager.powervm.job.CollectConfigurationSSHService;
import com.talravo.manager.powervm.job.CollectConfigurationService;
import com.talravo.manager.powervm.job.JobUtil;
import com.talravo.manager.powervm.logicalpartition.LogicalPartitionService;
import com.talravo.manager.powervm.logicalpartition.LparStatus;
import com.talravo.manager.powervm.logicalpartition.RefreshLparService;
import com.talravo.manager.powervm.logicalpartition.profile.LogicalPartitionProfileService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemService;
import com.talravo.manager.powervm.service.command.NimCommand;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.service.remote.IPowerService;
import com.talravo.manager.powervm.service.task.CloneLparTask;
import com.talravo.manager.powervm.service.task.PowerInstallTask;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.storage.CollectStorageService;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.manager.powervm.util.ServiceUtil;
import com.talravo.manager.powervm.vios.ViosService;
import com.talravo.model.config.Provider;
import com.talravo.model.power.VMPowerDevMap;
import com.talravo.model.system.TOprationLog;
import com.talravo.model.system.Task;
import com.talravo.model.type.PowerChannel;
import com.talravo.model.type.VOpration;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostLV;
import com.talravo.model.vm.VHostPV;
import com.talravo.model.vm.VHostVirtualHBA;
import com.talravo.model.vm.VImage;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.VMachineBak;
import com.talravo.server.service.ServerBaseService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PowerService extends ServerBaseService implements IPowerService {
	private Log log = LogFactory.getLog(PowerService.class);

	/**
	 * Opens the HMC session for a provider. Unlike getNimSession, it fails fast with a message
	 * naming the id when no Provider row exists.
	 */
	SSHSession getSession(Long providerId) throws Exception {
		Provider provider = this.getGeneralService().findById(Provider.class, providerId);
		if (provider == null)
			throw new Exception(String.format("provider{%s} Non-existent", providerId));
		return SSHSessionFactory.getSession(provider);
	}

	/**
	 * Returns the session for the provider's NIM server. There is no null check here, so a missing
	 * provider is passed straight to the factory.
	 */
	SSHSession getNimSession(Long providerId) {
		Provider provider = this.getGeneralService().findById(Provider.class, providerId);
		return SSHSessionFactory.getNimSession(provider);

	}

	/**
	 * Manual entry point that runs installVm once with fixed arguments on a directly constructed
	 * instance and prints any failure.
	 */
	public static void main(String[] args) {
		PowerService hms = new PowerService();
		try {
			hms.installVm(12L, "Server-9117-MMA-SN65AD062", "test01", "192.168.50.75", "192.168.50.1", "aix7100_mksysb");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public String test() {
		log.info("test  is normal");
		return " it  is  running";
	}

	@Override
	public void powerOffVm(Long providerId, String hostName, String lparId) throws Exception {
		// The power-off command runs before any lookup, so a bad host or provider row only fails
		// after the partition has already been told to stop.
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		pcmd.powerOffVmById(hostName, lparId);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		VHost h = getGeneralService().findByProperty(VHost.class, "name", hostName, "mgmtProviderId",
				p.getElementId());
		// Re-collects just this partition by numeric id; lparId must parse as an int or this
		// throws after the power-off has already been sent.
		RefreshLparService.getService().refresh(p, h, Integer.parseInt(lparId), "00000000");
	}

	@Override
	public void powerOnVm(Long providerId, String hostName, String lparId) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		// Mirrors powerOffVm: the command runs first, then the single-partition refresh.
		pcmd.powerOnVmById(hostName, lparId);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		VHost h = getGeneralService().findByProperty(VHost.class, "name", hostName, "mgmtProviderId",
				p.getElementId());
		RefreshLparService.getService().refresh(p, h, Integer.parseInt(lparId), "");
	}

	@Override
	public Task installVm(Long providerId, String hostName, String vmName, String ip, String gateway, String osname)
			throws Exception {
		// Reads the NIM server's host name from its session. It is passed to the install task so
		// the task can tell that server which partition to install.
		Provider provider = getGeneralService().findById(Provider.class, providerId);
		String nimServer = getNimSession(providerId).getHost();
		Task task = new Task();
		task.setHost(hostName);
		task.setName(Task.TaskNameType.PowerVm_installVm.toString());
		// The task is saved as running before the work starts, so callers get a persisted id they
		// can poll. The background installer receives that id.
		task.setState("running");
		task.setStartTime(Calendar.getInstance().getTime());
		task.setTargetInstId(vmName);
		task.setProviderId(providerId);
		task = this.getGeneralService().saveOrUpdate(task);

		VMachine lpar = getGeneralService().findByNameAndParentId(VMachine.class, vmName, "mgmtProviderId",
				providerId);
		// An existing record with the same name is only logged. The install goes ahead either way.
		if (lpar != null) {
			log.info(String.format("lpar is not null {%s}", vmName));
		}
		// Takes the first host matching the provider and name. An empty result throws
		// IndexOutOfBoundsException before the install thread starts.
		VHost host = getGeneralService().findByParentId(VHost.class, "mgmtProviderId", providerId, "name",
				hostName).get(0);
		PowerInstallTask his = new PowerInstallTask(host, vmName, nimServer, ip, gateway, osname, task.getElementId(),
				provider);
		log.info("Backgroud installing");
		// The install runs on an unmanaged thread and this method returns at once, so the returned
		// task still shows running.
		new Thread(his).start();
		return task;
	}

	/**
	 * Legacy removal by partition name. It releases the NIM definition, shuts the partition down
	 * and waits for it, unmaps virtual devices on every VIOS, then deletes LVs and the partition.
	 * Each failure is printed and rethrown.
	 */
	public void removeVm(Long providerId, String hostName, String vmName) throws Exception {
		try {
			try {
				// The NIM release comes first. Its exception is rethrown unchanged, so a NIM
				// failure stops the removal before the partition is touched.
				NimCommand ncmd = new NimCommand(getNimSession(providerId));
				ncmd.releaseNimConfig(vmName);
			} catch (NimExcuteExcption e) {
				throw e;
			}

			PowerCommand cmd = new PowerCommand(getSession(providerId));
			System.out.println("Shutting down");
			cmd.powerOffVm(hostName, vmName);
			System.out.println("Wait for shutting down");
			// Blocks until the HMC reports the partition as not activated. Devices and LVs are
			// only removed after that point.
			cmd.waitForPowerState(hostName, vmName, "Not Activated");
			System.out.println("Get vio name");
			List<PowerData> vios = cmd.getVios(hostName);
			for (PowerData v : vios) {
				System.out.println("Remove device");
				cmd.removeVdev(hostName, v.get("name"), vmName);
			}
			// LV removal runs only against the first VIOS in the list, while device removal above
			// ran on all of them.
			String vio = vios.get(0).get("name");
			System.out.println("Remove lv");
			cmd.removeLV(hostName, vio, vmName);
			System.out.println("Remove lpar");
			cmd.removeLpar(hostName, vmName);
			refreshLpar(providerId, hostName);
			System.out.println("Finshed remove");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Re-collects every partition on the named host through the fixed SSH collector bean. Compare
	 * the private overload near the end, which picks the bean by channel and refreshes one
	 * partition.
	 */
	public void refreshLpar(Long providerId, String hostName) {
		CollectConfigurationSSHService service = (CollectConfigurationSSHService) ContextFactory.getInstance()
				.getBean("collectConfigurationSSHService");
		service.setProvider(getGeneralService().findById(Provider.class, providerId));
		service.collectPowerLpar(hostName);
	}

	/**
	 * Builds an mksyscfg command that creates an AIX/Linux LPAR with one virtual
	 * Ethernet adapter and one virtual SCSI client adapter bound to the given VIOS
	 * slot.
	 * 
	 * @param hostName
	 * @param vmName
	 * @param mem
	 * @param cpu
	 * @param vio
	 * @param slot
	 * @return
	 */
	public String buildLparCmd(String hostName, String vmName, Integer mem, Integer cpu, String vio, String slot) {
		// Only the managed-system name goes through shellQuote. Partition and profile names go
		// through inQuotes, because they sit inside the double-quoted attribute list opened below.
		String cmd = "mksyscfg -r lpar -m %s -i ";
		cmd = String.format(cmd, shellQuote(hostName));

		StringBuffer sb = new StringBuffer();
		// Attributes are joined with " ," inside a single double-quoted -i argument. For example,
		// mem 2048 and cpu 1 yield desired_mem=2048, max_mem=2048, desired_proc_units=1, with
		// min_mem fixed at 256.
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
		sb.append(" ,").append("desired_proc_units=").append(cpu);
		sb.append(" ,").append("max_proc_units=").append(1);
		sb.append(" ,").append("sharing_mode=cap");
		sb.append(" ,").append("conn_monitoring=1");
		sb.append(" ,").append("boot_mode=norm");
		sb.append(" ,").append("max_virtual_slots=200");
		// The Ethernet adapter spec is a fixed literal. In the SCSI spec that follows, the VIOS
		// name and slot arguments are the only variable parts.
		sb.append(" ,").append("virtual_eth_adapters=").append("7/1/1///1////");
		sb.append(" ,").append("virtual_scsi_adapters=");
		sb.append("9/client/1/").append(vio).append("/").append(slot).append("/1");
		sb.append("\"");

		return sb.toString();

	}

	@Override
	public Task createVm(Long providerId, String hostName, String vmName, String vgName, Float cpu_units, Integer cpu,
			Long mem, Integer capacity, String volumeType, String vlanId) throws Exception {
		// Fills in the extra limits with fixed values: min_procs 1, min_proc_units 0.1, max_procs
		// 16, max_proc_units 4, min_mem 256 and max_mem 10240. The null lvName makes the full
		// overload create a new LV in vgName.
		return createVm(providerId, hostName, vmName, vgName, 1, 0.1f, cpu_units, cpu, 16, 4f, 256l, mem, 10240l,
				capacity, null, vlanId);
	}

	@Override
	public void removeVm(Long providerId, String hostName, String vmName, boolean deleteLv) throws Exception {
		VMachine vm = this.getGeneralService().findByNameAndParentId(VMachine.class, vmName,
				"mgmtProviderId", providerId);
		if (vm == null) {
			throw new Exception("vm is not exit");
		}
		// The Deleting status is saved before any remote command, so the record shows it even if a
		// later step throws.
		vm.setStatus(LparStatus.Deleting.toString());
		this.getGeneralService().saveOrUpdate(vm);
		VHost h = getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId, "name",
				hostName);
		// The storage service is built up front because the delete log at the end measures the
		// VM's capacity through it.
		CollectStorageService service = CollectStorageService.build(h, providerId);
		// A NIM release failure is only printed here, unlike the legacy overload, so partitions
		// that were never registered in NIM can still be deleted.
		try {
			NimCommand ncmd = new NimCommand(getNimSession(providerId));
			ncmd.releaseNimConfig(vmName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		ViosService viosService = ViosService.getViosService(getSession(providerId));
		PowerData lpar = pcmd.getLpar(hostName, vmName);
		Integer lparid = lpar.getInt("lpar_id");
		List<PowerData> vioss = pcmd.getVios(hostName);
		String viosName = null;
		String vios_profile_name = null;
		Integer viosId = null;
		LogicalPartitionProfileService lpService = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Adapter lists come from the partition's profile. The rows name the VIOS at the other
		// end, which the per-VIOS loop matches against.
		List<PowerData> vscsis = lpService.getVScsis(hostName, String.valueOf(lparid));
		List<PowerData> vfcs = lpService.getVFc(hostName, String.valueOf(lparid));
		// LV names are grouped per VIOS name in sets. An LV reached through two adapters on the
		// same VIOS is therefore removed only once.
		Map<String, Set<String>> lvs = new HashMap<>();
		for (PowerData vios : vioss) {
			viosName = vios.get("name");
			vios_profile_name = vios.get("default_profile");
			viosId = vios.getInt("lpar_id");
			for (PowerData scsi : vscsis) {
				// Rows without a slot number cannot be mapped to a VIOS adapter and are skipped.
				Integer slotNum = scsi.getInt("slot_num");
				if (slotNum == null) {
					continue;
				}
				String viosname = scsi.get("lpar_name");
				if (viosName.equals(viosname)) {
					// Resolves the server-side vhost device for this slot. "Unknown" means no
					// device answers on it, so the whole slot is skipped, including removal of the
					// slot and the profile entry.
					String dev = pcmd.getScsiNameBySlot(hostName, viosId, slotNum);
					if ("Unknown".equalsIgnoreCase(dev)) {
						continue;
					}
					// LVs are recorded before their VTDs are removed, while the device still lists
					// what it backs.
					lvs.computeIfAbsent(viosName, k -> new HashSet<>()).addAll(viosService.getLvs(hostName, viosId, dev));
					String[] bs = lpService.getVTD(hostName, String.valueOf(viosId), dev);
					if (bs != null) {
						for (String b : bs) {
							// Each VTD is removed before its parent device. The device itself is
							// only removed when a VTD list came back.
							lpService.removeVTD(hostName, String.valueOf(viosId), b);
						}
						pcmd.removeDev(hostName, viosName, dev);
					}
					pcmd.removeScsi(hostName, viosId, slotNum);
					// Drops the slot from the running VIOS and then from its default profile, so
					// the adapter does not return when the VIOS profile is next activated.
					pcmd.removeViosProf(hostName, slotNum, lparid, "2", vios_profile_name, viosId);
				}
			}

			for (PowerData vfc : vfcs) {
				Integer slotNum = vfc.getInt("slot_num");
				if (slotNum == null) {
					continue;
				}
				String viosname = vfc.get("lpar_name");
				if (viosName.equals(viosname)) {
					// For Fibre Channel the adapter is looked up by slot. A blank result skips
					// device cleanup but still removes the slot and the profile entry.
					String dev = pcmd.getAdapterBySlot(hostName, viosId, slotNum);
					if (StringUtils.isNotBlank(dev)) {
						String[] bs = lpService.getbackingDevice(hostName, String.valueOf(viosId), dev);
						if (bs != null) {
							for (String b : bs) {
								// Backing devices go through this class's removeVDev. That call
								// removes them from every VIOS and writes a reduce-storage log for
								// each one.
								removeVDev(providerId, hostName, b);
							}
						}
						pcmd.removeDev(hostName, viosName, dev);
					}
					pcmd.removeScsi(hostName, viosId, slotNum);
					pcmd.removeViosProf(hostName, slotNum, lparid, "2", vios_profile_name, viosId);
				}
			}

		}
		// LVs are deleted only when asked, and only after every adapter mapping is gone.
		if (deleteLv) {
			for (Map.Entry<String, Set<String>> vioslvs : lvs.entrySet()) {
				for (String lv : vioslvs.getValue()) {
					viosService.removeLV(hostName, vioslvs.getKey(), lv);
				}
			}
		}
		// Closes any open virtual terminal by partition id before the partition is removed.
		rmvterm(providerId, hostName, lparid);
		pcmd.removeLpar(hostName, vmName);
		refreshLpar(providerId, hostName);
		// A backup copy of the VM row is saved before the delete log. The log takes its
		// before-measure from the storage service's capacity for this VM.
		VMachineBak bak = new VMachineBak(vm);
		this.getGeneralService().saveOrUpdate(bak);
		TOprationLog log = TOprationLog.build(vm.getUuid(), vm.getName(), VOpration.vm_delete, 0);
		log.setBeforeOprationMesure(Double.parseDouble(service.getCapacity(vm).toString()));
		this.getGeneralService().saveOrUpdate(log);
	}

	/**
	 * Template for rmvterm. The managed system is shell-quoted and the numeric id is inserted as
	 * is, for example "rmvterm -m 'sys1'  --id 5" if shellQuote wraps in single quotes.
	 */
	final String rmterm = "rmvterm -m %s  --id %s";

	public void rmvterm(Long providerId, String host, Integer lparId) throws Exception {
		String cmd = String.format(rmterm, shellQuote(host), lparId);
		log.info(String.format("rmterm:%s", cmd));
		this.getSession(providerId).excuteForLinked(cmd);
	}

	/**
	 * Creates a vSCSI-backed partition. It registers or reuses the VMachine row and saves a
	 * running task. Then it creates the partition and its network, makes or reuses one LV, and on
	 * every VIOS adds a SCSI adapter pair with the LV mapped. Last it powers on, waits for Running
	 * and re-collects the host.
	 */
	@Override
	public Task createVm(Long providerId, String hostName, String vmName, String vgName, Integer min_procs,
			Float min_proc_units, Float cpu_units, Integer cpu, Integer max_procs, Float max_proc_units, Long min_mem,
			Long mem, Long max_mem, Integer capacity, String lvName, String vlanId) throws Exception {
		log.info("start");
		VHost host = getGeneralService().findByNameAndParentId(VHost.class, hostName, "mgmtProviderId",
				providerId);
		Long hostId = host.getElementId();
		VMachine vm = getGeneralService().findByNameAndParentId(VMachine.class, vmName, "hostElementId",
				hostId);
		// An existing row for this name on the host is reused as is. Only a new row gets the
		// Creating status, a fresh UUID and boot and suspend times.
		if (vm == null) {
			vm = new VMachine();
			vm.name = vmName;
			vm.setDisplayName(vmName);
			vm.setVmType("powervm");
			vm.setBootTime(new Date());
			vm.setSuspendTime(new Date());
			vm.setUuid(PowerUtil.getUUID());
			vm.setMgmtProviderId(providerId);
			vm.setStatus(LparStatus.Creating.toString());
			vm.setHostElementId(hostId);
		}
		this.getGeneralService().saveOrUpdate(vm);

		Task task = new Task();
		task.setTargetInstId(vmName);
		task.setName(Task.TaskNameType.PowerVm_createVm.toString());
		task.setHost(hostName);
		task.setStartTime(Calendar.getInstance().getTime());
		task.setState("running");
		task.setProviderId(providerId);
		task = this.getGeneralService().saveOrUpdate(task);
		Long taskElementId = task.getElementId();
		String status = "error";
		PowerCommand pcmd = null;
		ViosService viosService = null;
		// Failures getting the VIOS service or command wrapper are only printed. A null then
		// surfaces as an exception inside the main try, which triggers rollback.
		try {
			viosService = ViosService.getViosService(getSession(providerId));
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		try {
			pcmd = new PowerCommand(getSession(providerId));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			pcmd.createLpar(hostName, vmName, null, min_procs, min_proc_units, cpu_units, cpu, max_procs, max_proc_units,
					min_mem, mem, max_mem);
			PowerData lpar = pcmd.getLpar(hostName, vmName);
			// An empty lookup means mksyscfg produced no partition. Throwing here goes through the
			// rollback path below.
			if (lpar.getSize() == 0) {
				throw new Exception(String.format(" unable  to  create vm %s  ", vmName));
			}
			Integer lparid = lpar.getInt("lpar_id");
			String vm_profile_name = lpar.get("default_profile");
			List<PowerData> vioss = pcmd.getVios(hostName);
			String scsiName = null;
			Integer viosId = null;
			String viosName = null;
			String vios_profile_name = null;
			Integer avalibleSlotNum = null;
			// The network adapter is created before any storage, right after the partition exists.
			pcmd.createNet(hostName, lparid, vmName, vlanId, 1);
			viosName = vioss.get(0).get("name");
			// When no LV name is given, one LV of the requested capacity is created on the first
			// VIOS. Every VIOS in the loop then maps that same name.
			if (lvName == null) {
				lvName = viosService.createLV(hostName, viosName, vgName, capacity);
			}
			for (PowerData vios : vioss) {
				viosId = vios.getInt("lpar_id");
				viosName = vios.get("name");
				vios_profile_name = vios.get("default_profile");
				// Each VIOS gets its own free server slot, paired with the partition's next free
				// client slot. Both numbers go to the running adapter and to both profiles.
				avalibleSlotNum = pcmd.getAvalibleSlotNum(hostName, viosId);
				String lparSlot = pcmd.getLparNextSlot(hostName, String.valueOf(lparid));
				scsiName = pcmd.createScsiAdapter(hostName, avalibleSlotNum, viosId, lparid, lparSlot);
				if (scsiName == null) {
					throw new Exception(String.format("can not find avalibleSlotNum %s", avalibleSlotNum));
				}
				// The virtual target device is named after the VM plus "dev", for example
				// "web01dev" for vmName "web01".
				viosService.makeDevMap(hostName, viosName, lvName, scsiName, vmName + "dev");
				pcmd.addLparProf(hostName, lparSlot, avalibleSlotNum, lparid, vm_profile_name, viosId);
				pcmd.addViosProf(hostName, avalibleSlotNum, lparid, lparSlot, vios_profile_name, viosId);
			}

			// Power-on uses the numeric id. The wait that follows polls by name until the state
			// reads Running.
			pcmd.powerOnVmById(hostName, lparid.toString());
			pcmd.waitForPowerState(hostName, vmName, "Running");
			status = "success";
			collectHost(providerId, hostId);
		} catch (LparStartExcption lparStartExcption) {
		} catch (Exception e) {
			e.printStackTrace();
			log.info("build  fail start roll back");
			// The error text and the error state are saved before rollback, so the task reflects
			// the failure even if removeVm itself throws.
			task.setDescription(e.getMessage());
			task.setCompleteTime(Calendar.getInstance().getTime());
			task.setState("error");
			this.getGeneralService().saveOrUpdate(task);
			// Rolls back with deleteLv true, which removes whatever this call had built, then
			// rethrows wrapped with the original message.
			removeVm(providerId, hostName, vmName, true);
			throw new Exception(e.getMessage(), e);
		}
		// The task is read again by its element id before the completion time and final state are
		// written and returned.
		task = this.getGeneralService().findByProperty(Task.class, "elementId", taskElementId);
		task.setCompleteTime(Calendar.getInstance().getTime());
		task.setState(status);
		this.getGeneralService().saveOrUpdate(task);
		return task;

	}

	@Override
	public Task createVmNPIV(Long providerId, String hostName, String vmName, String vgName, Integer min_procs,
			Float min_proc_units, Float cpu_units, Integer cpu, Integer max_procs, Float max_proc_units, Long min_mem,
			Long mem, Long max_mem, Integer capacity, String fcs, String vlanId) throws Exception {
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
			pcmd = new PowerCommand(getSession(providerId));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The managed-system service and the VIOS list are fetched outside the try, so failures
		// there propagate without rollback and leave the task running.
		ManagedSystemService mss = ManagedSystemService.getManagedSystemService(getSession(providerId));
		List<PowerData> vioss = pcmd.getVios(hostName);
		try {
			pcmd.createLpar(hostName, vmName, null, min_procs, min_proc_units, cpu_units, cpu, max_procs, max_proc_units,
					min_mem, mem, max_mem);
			PowerData lpar = pcmd.getLpar(hostName, vmName);
			if (lpar.getSize() == 0) {
				throw new Exception(String.format(" unable  to  create vm %s  ", vmName));
			}
			Integer lparid = null;
			String vfcHost = null;
			Integer viosId = null;
			lparid = lpar.getInt("lpar_id");
			pcmd.createNet(hostName, lparid, vmName, vlanId, 1);
			String vm_profile_name = lpar.get("default_profile");
			String vios_profile_name = null;
			int avalibleSlotNum;
			for (PowerData vios : vioss) {
				viosId = vios.getInt("lpar_id");
				avalibleSlotNum = pcmd.getAvalibleSlotNum(hostName, viosId);
				vfcHost = pcmd.createFcAdapter(hostName, avalibleSlotNum, viosId, lparid);
				vios_profile_name = vios.get("default_profile");
				if (vfcHost == null) {
					throw new Exception("can not find vfcHost ");
				}
				// The physical port mapping is optional. A null fcs leaves the server adapter
				// unmapped.
				if (fcs != null) {
					mss.fcmap(hostName, vios.get("name"), vfcHost, fcs);
				}
				pcmd.addLparProfHBA(hostName, avalibleSlotNum, lparid, vm_profile_name, viosId);
				pcmd.addViosProfHBA(hostName, avalibleSlotNum, lparid, vios_profile_name, viosId);
			}
			refreshLpar(providerId, hostName);
			status = "success";
		} catch (Exception e) {
			log.info("build  fail start roll back");
			refreshLpar(providerId, hostName);
			removeVm(providerId, hostName, vmName, true);
		}
		task = this.getGeneralService().findByProperty(Task.class, "elementId", taskElementId);
		task.setCompleteTime(Calendar.getInstance().getTime());
		task.setState(status);
		this.getGeneralService().saveOrUpdate(task);
		return task;

	}

	@Override
	public void reconfigLapr(Long providerId, String host, String vmName, Integer min_procs, Float min_proc_units,
			Integer cpu, Float cpu_units, Integer max_procs, Float max_proc_units, Long min_mem, Long mem, Long max_mem)
			throws Exception {
		LogicalPartitionProfileService lpprofService = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lparProf = pcmd.getLpar(host, vmName);
		lpprofService.reconfigLpar(host, lparProf, lparProf.get("name"), min_procs, min_proc_units, cpu, cpu_units,
				max_procs, max_proc_units, min_mem, mem, max_mem);
	}

	@Override
	public String addScsi(Long providerId, String hostname, String vmname) throws Exception {
		int avalibleSlotNum;
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		List<PowerData> vioss = pcmd.getVios(hostname);
		PowerData lpar = pcmd.getLpar(hostname, vmname);
		String scsiName = "";
		Integer viosId = null;
		Integer lparid = lpar.getInt("lpar_id");
		for (PowerData vios : vioss) {
			viosId = vios.getInt("lpar_id");
			avalibleSlotNum = pcmd.getAvalibleSlotNum(hostname, viosId);
			scsiName = pcmd.createScsiAdapter(hostname, avalibleSlotNum, viosId, lparid, pcmd.getLparNextSlot(hostname, String.valueOf(lparid)));
		}
		return scsiName;
	}

	@Override
	public String addHBA(Long providerId, String hostname, String vmname) throws Exception {
		int avalibleSlotNum;
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lpar = pcmd.getLpar(hostname, vmname);
		Integer lparid = lpar.getInt("lpar_id");
		List<PowerData> vioss = pcmd.getVios(hostname);
		Integer viosId = null;
		String fcName = null;
		for (PowerData vios : vioss) {
			viosId = vios.getInt("lpar_id");
			avalibleSlotNum = pcmd.getAvalibleSlotNum(hostname, viosId);
			fcName = pcmd.createFcAdapter(hostname, avalibleSlotNum, viosId, lparid);
		}
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, hostname, lparid);
		return fcName;
	}

	/**
	 * Variant that uses one caller-supplied slot number on every VIOS and skips the refresh.
	 */
	public String addHBA(Long providerId, String hostname, String vmname, int avalibleSlotNum) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lpar = pcmd.getLpar(hostname, vmname);
		Integer lparid = lpar.getInt("lpar_id");
		List<PowerData> vioss = pcmd.getVios(hostname);
		Integer viosId = null;
		String fcName = null;
		for (PowerData vios : vioss) {
			viosId = vios.getInt("lpar_id");
			fcName = pcmd.createFcAdapter(hostname, avalibleSlotNum, viosId, lparid);
		}
		return fcName;
	}

	@Override
	public Task addMem(Long providerId, String host, String lparId, Long capacity) throws Exception {

		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Changes memory on the running partition first. The profile update below makes the new
		// size last across a profile restart.
		lps.changeMem(host, LogicalPartitionService.operation.a, lparId, capacity);
		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lparProf = pcmd.getLparById(host, lparId);
		// Raises desired memory in the partition's profile by the same capacity.
		lpf.adddesiredmem(host, lparProf, lparProf.get("name"), capacity);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		// The VM row is found by provider and instance id, which holds the partition id as a
		// string. A missing row makes the log step throw after the change has already been
		// applied.
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", lparId);
		TOprationLog log = TOprationLog.build(target.getUuid(), null, VOpration.vm_addMem, capacity);
		this.getGeneralService().save(log);
		// Always returns null. The change is synchronous and no Task is recorded.
		return null;
	}

	@Override
	public Task reduceMem(Long providerId, String host, String lparId, Long capacity) throws Exception {

		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Same flow as addMem with the remove operation. The profile's desired memory is reduced
		// by the same amount.
		lps.changeMem(host, LogicalPartitionService.operation.r, lparId, capacity);
		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lparProf = pcmd.getLparById(host, lparId);
		lpf.reducedesiredmem(host, lparProf, lparProf.get("name"), capacity);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", lparId);
		TOprationLog log = TOprationLog.build(target.getUuid(), null, VOpration.vm_reduceMem, capacity);
		this.getGeneralService().save(log);
		return null;
	}

	@Override
	public Task addCpu(Long providerId, String host, String lparId, Integer proc) throws Exception {

		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Only the running partition's processor count changes. Unlike memory and processing
		// units, the profile is not updated here.
		lps.changeCpu(host, LogicalPartitionService.operation.a, lparId, proc);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", lparId);
		TOprationLog log = TOprationLog.build(target.getUuid(), null, VOpration.vm_addCpu, proc);
		this.getGeneralService().save(log);
		return null;
	}

	@Override
	public Task reduceCpu(Long providerId, String host, String lparId, Integer proc) throws Exception {

		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Mirror of addCpu with the remove operation. The profile is likewise left unchanged.
		lps.changeCpu(host, LogicalPartitionService.operation.r, lparId, proc);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", lparId);
		TOprationLog log = TOprationLog.build(target.getUuid(), null, VOpration.vm_reduceCpu, proc);
		this.getGeneralService().save(log);
		return null;
	}

	@Override
	public Task addCpuUnit(Long providerId, String host, String lparId, Float proc) throws Exception {

		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Changes processing units live, then raises desired_proc_units in the profile. No
		// operation log is written for unit changes.
		lps.changeCpuUnit(host, LogicalPartitionService.operation.a, lparId, proc);
		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lparProf = pcmd.getLparById(host, lparId);
		lpf.adddesired_proc_units(host, lparProf, lparProf.get("name"), proc);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		return null;
	}

	@Override
	public Task reduceCpuUnit(Long providerId, String host, String lparId, Float proc) throws Exception {

		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Mirror of addCpuUnit: processing units are cut live and in the profile.
		lps.changeCpuUnit(host, LogicalPartitionService.operation.r, lparId, proc);
		LogicalPartitionProfileService lpf = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lparProf = pcmd.getLparById(host, lparId);
		lpf.reducedesired_proc_units(host, lparProf, lparProf.get("name"), proc);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		return null;
	}

	@Override
	public Task addVirtualNic(Long providerId, String host, String lparId, String vlanIds) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Adds a live virtual NIC for the given VLAN ids and then refreshes the partition.
		lps.addNic(host, lparId, vlanIds);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		return null;
	}

	@Override
	public Task addPhysicalNic(Long providerId, String host, String lparId, String drcIndex) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Adds the physical adapter identified by the DRC index to the running partition.
		lps.operatePhyNic(host, LogicalPartitionService.operation.a, lparId, drcIndex);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		return null;
	}

	@Override
	public Task createVirtualNic(Long providerId, String host, String lparId, String vlanIds) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Unlike addVirtualNic, this goes through the partition's default profile, fetched first
		// by id.
		PowerData lpar = lps.getLpar(host, lparId);
		lps.createNet(host, lparId, lpar.get("default_profile"), vlanIds, 0);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		return null;
	}

	@Override
	public void removeScsi(Long providerId, String hostName, Integer slotNum) throws Exception {
		PowerCommand pcd = new PowerCommand(getSession(providerId));
		// Acts on a single VIOS chosen by getOneVios, not on all of them as removeVm does.
		PowerData pd = pcd.getOneVios(hostName);
		pcd.removeScsi(hostName, pd.getInt("lpar_id"), slotNum);

	}

	@Override
	public String makeVDevMap(Long providerId, String hostName, String dev, String adpter) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData vios = pcmd.getOneVios(hostName);
		// Maps the device to the adapter on the single VIOS chosen by getOneVios. The return value
		// is always null.
		pcmd.makeVDevMap(hostName, vios.get("name"), dev, adpter);
		return null;
	}

	@Override
	public Task removePhysicalNic(Long providerId, String host, String lparId, String drcIndex) throws Exception {
		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Unlike the add path, no partition refresh follows the removal.
		lps.operatePhyNic(host, LogicalPartitionService.operation.r, lparId, drcIndex);
		return null;
	}

	@Override
	public void fcmap(Long providerId, String host, String vfchost, String fcs) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		// Maps the virtual FC host adapter to physical port fcs on the one VIOS that getOneVios
		// returns.
		PowerData vios = pcmd.getOneVios(host);
		ManagedSystemService mss = ManagedSystemService.getManagedSystemService(getSession(providerId));
		mss.fcmap(host, vios.get("name"), vfchost, fcs);
	}

	@Override
	public List<VHostVirtualHBA> getPhyHBA(Long providerId, String host) throws Exception {
		List<VHostVirtualHBA> newList = new ArrayList<>();
		ManagedSystemService mss = null;
		try {
			mss = ManagedSystemService.getManagedSystemService(getSession(providerId));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		String vios = pcmd.getOneViosName(host);
		// Any failure while listing ports, including a service that could not be built above, is
		// printed and yields the list built so far.
		try {
			ArrayList<String> rns = mss.nports(host, vios);
			for (String rn : rns) {
				if (StringUtils.isNotBlank(rn)) {
					String[] ps = rn.split(",");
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

	@Override
	public Task addLv(Long providerId, String host, String vmName, String vgName, Integer capacity, String lvname)
			throws Exception {
		// Extends storage on each VIOS through a vSCSI adapter for the partition, reused or
		// created. It logs an expand-storage operation and returns a Task carrying the LV name.
		String scsiName;
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lpar = pcmd.getLpar(host, vmName);
		Integer lparid = lpar.getInt("lpar_id");
		ViosService viosService = ViosService.getViosService(getSession(providerId));
		List<PowerData> vioss = pcmd.getVios(host);
		Integer viosId = null;
		for (PowerData vios : vioss) {
			viosId = vios.getInt("lpar_id");
			scsiName = getVScsiForLpar(providerId, host, viosId, lparid);
			// The LV name returned for one VIOS is passed into the next iteration, so later VIOSes
			// work with the same LV.
			lvname = viosService.addLv(host, vios, lpar, vgName, scsiName, capacity, lvname);

		}
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"name", vmName);
		TOprationLog log = TOprationLog.build(target.getUuid(), lvname, VOpration.vm_expandStorage, capacity);
		VHost h = getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId, "name", host);
		// A missing VIOS during the storage bookkeeping is only printed. The LV has already been
		// added by then.
		try {
			CollectStorageService service = CollectStorageService.build(h, providerId);
			service.saveOpration(target, log, service.getCapacity(target));
		} catch (VIOSNotFoundException e) {
			e.printStackTrace();
		}
		Task task = new Task();
		task.setTaskEntity(lvname);
		return task;
	}

	/**
	 * Finds the partition's free client vSCSI slot and looks for a VIOS adapter with the same slot
	 * number. When there is none, it creates a fresh pair at the next free slots and returns the
	 * new adapter's name.
	 */
	public String getVScsiForLpar(Long providerId, String host, Integer viosId, Integer lparid) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		LogicalPartitionProfileService lparProfService = LogicalPartitionProfileService
				.getLogicalPartitionProfileService(getSession(providerId));
		// The slot comes back as a string and must parse as an int for the lookup below.
		String availVScsiSlot = lparProfService.getAvailVScsiSlot(host, String.valueOf(lparid));
		String vScsi = pcmd.getAdapterBySlot(host, viosId, Integer.parseInt(availVScsiSlot));
		String lparSlot;
		if (vScsi == null) {
			Integer avalibleSlotNum = pcmd.getAvalibleSlotNum(host, viosId);
			lparSlot = pcmd.getLparNextSlot(host, String.valueOf(lparid));
			vScsi = pcmd.createScsiAdapter(host, avalibleSlotNum, viosId, lparid, lparSlot);
		}
		return vScsi;
	}

	@Override
	public Task addPV(Long providerId, String host, String vmName, String pvName) throws Exception {
		String vScsi;
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		PowerData lpar = pcmd.getLpar(host, vmName);
		ViosService viosService = ViosService.getViosService(getSession(providerId));
		Integer lparid = lpar.getInt("lpar_id");
		List<PowerData> vioss = pcmd.getVios(host);
		// Maps the physical volume to the partition through each VIOS's vSCSI adapter, found or
		// created per VIOS.
		for (PowerData vios : vioss) {
			Integer viosId = vios.getInt("lpar_id");
			vScsi = getVScsiForLpar(providerId, host, viosId, lparid);
			viosService.addPv(host, vios, lpar, vScsi, pvName);
		}
		// Refreshes the partition data first, then runs a full storage collection for the host.
		refreshLpar(providerId, host);
		CollectStorageService.build(getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId,
				"name", host), providerId).collect();
		return null;
	}

	@Override
	public Task removeVirtualNic(Long providerId, String host, Integer lparId, Integer slotNum, String name)
			throws Exception {
		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		// Removes the NIC by its slot on the running partition and refreshes that partition.
		lps.removeNic(host, String.valueOf(lparId), String.valueOf(slotNum), name);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, lparId);
		return null;
	}

	@Override
	public Task deleteVirtualNic(Long providerId, String host, String lparId, String port, String name)
			throws Exception {
		LogicalPartitionService lps = LogicalPartitionService
				.getLogicalPartitionProfileService(getSession(providerId));
		PowerData lpar = lps.getLpar(host, lparId);
		// Removes the NIC named by name and port from the partition's default profile, then
		// refreshes.
		lps.removeNet(host, lparId, lpar.get("default_profile"), name, port);
		Provider p = getGeneralService().findById(Provider.class, providerId);
		refreshLpar(p, host, Integer.parseInt(lparId));
		return null;
	}

	@Override
	public void removePv(Long providerId, String host, String hdisk) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		List<PowerData> vioss = pcmd.getVios(host);
		// Unmaps the disk on every VIOS before looking up its record and size for the log.
		for (PowerData vios : vioss) {
			pcmd.removeVDev(host, vios.get("name"), hdisk);
		}
		VHost h = getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId, "name", host);
		VHostPV pv = getGeneralService().findByProperty(VHostPV.class, "hostElementId", h.getElementId(),
				"name", hdisk);
		CollectStorageService service = CollectStorageService.build(h, providerId);
		// The device map ties the disk to the partition that owned it. That partition's VM row
		// receives the operation log.
		VMPowerDevMap devmap = service.findDevMap(hdisk);
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", devmap.getLparId());
		TOprationLog log = TOprationLog.build(target.getUuid(), hdisk, VOpration.vm_reduceStorage,
				(double) (pv.getCapacity() >> 10));
		service.saveOpration(target, log, service.getCapacity(target));
	}

	@Override
	public void removeVDev(Long providerId, String host, String vdev) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		List<PowerData> vioss = pcmd.getVios(host);
		for (PowerData vios : vioss) {
			pcmd.removeVDev(host, vios.get("name"), vdev);
		}
		VHost h = getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId, "name", host);
		CollectStorageService service = CollectStorageService.build(h, providerId);
		VMPowerDevMap devmap = service.findDevMap(vdev);
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", devmap.getLparId());
		VHostLV lv = getGeneralService().findByProperty(VHostLV.class, "hostElementId", h.getElementId(),
				"name", vdev);
		TOprationLog log = TOprationLog.build(target.getUuid(), vdev, VOpration.vm_reduceStorage,
				(double) ((lv.getPpSize() * Integer.parseInt(lv.getPps())) >> 10));
		service.saveOpration(target, log, service.getCapacity(target));
	}

	@Override
	public void removeDev(Long providerId, String host, String dev) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		List<PowerData> vioss = pcmd.getVios(host);
		for (PowerData vios : vioss) {
			// Removes the named device from every VIOS with no model update and no log.
			pcmd.removeDev(host, vios.get("name"), dev);
		}

	}

	/**
	 * The trailing comma after the name keeps grep from matching longer names. Host "p1" does not
	 * match a line holding "name=p10,".
	 */
	final String collectHost = " lssyscfg -r sys  | grep   name=%s,";

	@Override
	public void collectHost(Long providerId, Long hostId) throws Exception {
		VHost host = this.getGeneralService().findByProperty(VHost.class, "elementId", hostId);
		String cmd = String.format(collectHost, shellQuote(host.getName()));
		log.info(String.format("hand  collect:%s", cmd));
		String r = this.getSession(providerId).execCmd(cmd);
		// Blank output means no system line matched, which is reported as a missing host.
		if (StringUtils.isNotBlank(r)) {
			PowerData h = PowerData.fromString(r);
			Provider p = getGeneralService().findById(Provider.class, providerId);
			CollectConfigurationService service = (CollectConfigurationService) ContextFactory.getInstance()
					.getBean(JobUtil.getCollectConfigurationService(PowerChannel.valueOf(p.getChannel())));
			Provider provider = getGeneralService().findById(Provider.class, providerId);
			service.setProvider(provider);
			service.collectHost(h, host.vcElementId);
		} else {
			throw new Exception("not  find  host");
		}

	}

	@Override
	public String expandLv(Long providerId, String host, String lvName, Integer increaseSizeG) throws Exception {
		ViosService viosService = ViosService.getViosService(getSession(providerId));
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		String vios = pcmd.getOneViosName(host);
		String rtn = viosService.expandLv(host, vios, lvName, increaseSizeG);
		VHost h = getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId, "name", host);
		CollectStorageService service = CollectStorageService.build(h, providerId);
		VMPowerDevMap devmap = service.findDevMap(lvName);
		VMachine target = getGeneralService().findByProperty(VMachine.class, "mgmtProviderId", providerId,
				"instId", devmap.getLparId());
		TOprationLog log = TOprationLog.build(target.getUuid(), lvName, VOpration.vm_expandStorage, increaseSizeG);
		service.saveOpration(target, log, service.getCapacity(target));
		return rtn;
	}

	@Override
	public void excuteCmd(Long providerId, String cmd, Map<String, String> values) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		// Pass-through: runs the raw command with the given substitution values on the provider's
		// session.
		pcmd.exucuteCmd(cmd, values);
	}

	@Override
	public void excuteCmdByKey(Long providerId, String cmd_key, Map<String, String> values) throws Exception {
		PowerCommand pcmd = new PowerCommand(getSession(providerId));
		// Pass-through that resolves a stored command by key before substitution.
		pcmd.exucuteCmdbyKey(cmd_key, values);
	}

	@Override
	public String cloneLpar(Long providerId, String name, String LparName) {
		String taskId = PowerUtil.getUUID();

		Provider provider = this.getGeneralService().findById(Provider.class, providerId);
		VMachine lpar = this.getGeneralService().findByNameAndParentId(VMachine.class, LparName,
				"mgmtProviderId", providerId);
		// The source VM is marked Cloning and saved before the task is queued. A missing VM throws
		// before anything is submitted.
		lpar.setSuspendTime(new Date());
		lpar.setStatus(LparStatus.Cloning.toString());
		this.getGeneralService().saveOrUpdate(lpar);
		CloneLparTask task = new CloneLparTask(taskId, name, LparName, provider);
		// The clone runs on the shared NIM server pool, so clones wait their turn with other work
		// submitted to that pool.
		ContextFactory.getInstance().getNimserverpool().getPool().submit(task);
		VImage image = new VImage();
		image.setDisplayName(name);
		// The image record gets a mksysb source name derived from the display name and starts in
		// SAVING status.
		image.setName(PowerCmdUtil.createMksysbSourceName(name));
		image.setProviderId(providerId);
		image.setStatus(VImage.Status.SAVING.toString());
		this.getGeneralService().saveOrUpdate(image);
		return taskId;

	}

	@Override
	public void removeCloneLpar(Long providerId, String name) {

		VImage image = this.getGeneralService().findByProperty(VImage.class, "providerId", providerId, "name",
				name);
		image.setStatus("DELETING");
		this.getGeneralService().saveOrUpdate(image);

		NimCommand ncmd = new NimCommand(getNimSession(providerId));
		String spot;
		// Each removal has its own try, so a failed SPOT lookup or removal does not stop the
		// second removal.
		try {
			spot = ncmd.getNimSpot(name);
			ncmd.removeSnap(spot);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ncmd.removeSnap(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes one partition through the collector bean chosen for the provider's channel. The
	 * host is found by name under the provider's element id.
	 */
	private void refreshLpar(Provider p, String host, Integer lparId) {
		CollectConfigurationSSHService service = (CollectConfigurationSSHService) ContextFactory.getInstance()
				.getBean(ServiceUtil.getCollectConfigurationService(p.getChannel()));
		service.setProvider(p);
		VHost h = getGeneralService().findByProperty(VHost.class, "name", host, "mgmtProviderId",
				p.getElementId());
		service.collectPowerLpar(h.elementId, lparId.toString(), "");
	}

	@Override
	public void deleteLv(Long providerId, String host, String lvname) throws Exception {
		ViosService viosService = ViosService.getViosService(getSession(providerId));
		// Deletes the LV. A storage re-collection follows, and a missing VIOS there is only
		// printed.
		viosService.removeLV(host, lvname);
		try {
			VHost h = getGeneralService().findByProperty(VHost.class, "mgmtProviderId", providerId, "name",
					host);
			CollectStorageService service = CollectStorageService.build(h, providerId);
			service.collect();
		} catch (VIOSNotFoundException e) {
			e.printStackTrace();
		}
	}

}
