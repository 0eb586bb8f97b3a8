/*
 * Synchronises a PowerVM inventory from a management console over SSH into stored entities: a
 * VmCenter record for the console, a VHost per managed system, and, for each host, its LPARs,
 * profiles, physical slots, virtual switches and networks, virtual adapters, HBAs, disks and
 * device mappings. collectConfiguration calls collectHMC, which refreshes the console record and
 * then runs collectPowerHost. That method's per-system collectHost fans out to the per-resource
 * collectors, and a NIM image pass through another bean follows. Each collector runs console
 * commands through the session SSHSessionFactory gives for the current provider, parses the output
 * lines into PowerData or splits them on commas, upserts each item by a natural key via
 * getGeneralService, and most then pass the stored and freshly saved lists to deleteEntity. A new
 * host is saved before the fan-out so children can carry its elementId, and the LPAR pass runs
 * first because several later collectors look up VMachine rows.
 */
package com.talravo.manager.powervm.job;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.entity.BaseEntity;
import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.exception.VIOSNotFoundException;
import com.talravo.manager.powervm.logicalpartition.LogicalPartitionService;
import com.talravo.manager.powervm.logicalpartition.profile.LogicalPartitionProfileService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemUtil;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.service.task.LparInstallCache;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.storage.CollectStorageService;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.model.power.VMPowerDevMap;
import com.talravo.model.power.VMProf;
import com.talravo.model.power.VNetwork;
import com.talravo.model.type.PowerStatus;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostHBA;
import com.talravo.model.vm.VHostPV;
import com.talravo.model.vm.VHostPhysicalSlot;
import com.talravo.model.vm.VHostSwitch;
import com.talravo.model.vm.VHostVirtualEthernet;
import com.talravo.model.vm.VHostVirtualHBA;
import com.talravo.model.vm.VHostVirtualScsi;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.VmCenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("collectConfigurationSSHService")
public class CollectConfigurationSSHService extends CollectConfigurationService {
	private Log log = LogFactory
			.getLog(CollectConfigurationSSHService.class);
	/**
	 * Returns the current provider's SSH host, used here to label the start and end log lines of a
	 * sync.
	 */
	public String getHost(){
		return provider.get().getSshHost();
	}
	/**
	 * Cached command wrapper bound to one session object; getCommand rebuilds it when that object
	 * changes.
	 */
	private PowerCommand command = null;

	/**
	 * Compares the cached wrapper's session with the one the factory returns now by identity, not
	 * equality. A new PowerCommand is built and cached when there is no wrapper yet or the session
	 * object differs, so lshmc calls never go through a wrapper holding an old session.
	 */
	private PowerCommand getCommand() {
		PowerCommand command = this.command;
		SSHSession session = SSHSessionFactory.getSession(provider.get());
		if (command == null || command.getSession() != session) {
			command = new PowerCommand(session);
			this.command = command;
		}
		return command;
	}

	@Override
	public void collectConfiguration() {
		log.info(String.format(
				"==========Start to sync %s configuration by ssh :%s==========",
				getHost(), Calendar.getInstance().getTime()));

		// The console pass runs first. collectHMC catches failures of its own SSH commands, so the
		// NIM image pass still runs when the console cannot be queried.
		collectHMC();
		collectNIM();

		log.info(String.format(
				"==========end to sync %s configuration by ssh :%s==========",
				getHost(), Calendar.getInstance().getTime()));
	}
	public void collectNIM(){
		// The NIM collector is fetched by bean name from the application context and given this
		// service's current provider before collectImage runs, so it works against the same
		// provider as the console pass.
		CollectNimserverService collectNimserverService = (CollectNimserverService)ContextFactory.getInstance().getBean("collectNimserverService");
		collectNimserverService.setProvider(provider.get());
		collectNimserverService.collectImage();
	}
    public void collectHMC() {
        log.info("Start to collect hmc");
        // Exactly one VmCenter row is expected per provider, matched on providerId. When none
        // exists, a new record gets the session's host as its URL and is tagged as powervm.
        VmCenter vc = getGeneralService().findByProperty(VmCenter.class,"providerId",provider.get().getElementId());
        if (null == vc) {
	        vc = new VmCenter();
	        vc.setServerUrl(SSHSessionFactory.getSession(provider.get()).getHost());
	        vc.setVmType("powervm");
	        vc.setProviderId(getProviderId());
        }

        // Port and API type are rewritten on every run. The record is saved before any command
        // runs so that it has an elementId to pass to collectPowerHost.
        vc.setPort(22);
        vc.setApiType("ssh");
	    vc.setUpdateTime(Calendar.getInstance().getTime());
        vc = getGeneralService().saveOrUpdate(vc);
	    List<String> rtns = null;
	    try {
		    rtns = getCommand().lshmc_v();
		    // Only the first output line is read, and only the text after its first '=' becomes
		    // the version. For example, a line "key=V9" gives "V9", and a line with no '=' leaves
		    // the version unchanged.
		    if (rtns.size() > 0) {
			    String[] vss = rtns.get(0).split("=");
			    if (vss.length > 1) {
				    vc.setVersion(vss[1]);
			    }
		    }
		    // The first line of the name listing is parsed as key=value pairs, and the server name
		    // is set only when a hostname key is present.
		    rtns = getCommand().lshmc_n();

		    if (rtns.size() > 0) {

			    String rtn = rtns.get(0);
			    PowerData data = PowerData.fromString(rtn);
			    if (data.has("hostname")) {
				    vc.setServerName(data.get("hostname"));
			    }
		    }
		    // The active flag is set only after every managed system has been listed. Any
		    // exception from the lshmc calls or from the system listing lands in the catch below
		    // and marks the console inactive.
		    collectPowerHost(vc.getElementId());
		    vc.setIsActive(true);
	    } catch (Exception e) {
		    vc.setIsActive(false);
		    e.printStackTrace();
	    }
	    // The record is saved in both outcomes, so the version, server name and active flag are
	    // stored even after a failed collection.
	    getGeneralService().saveOrUpdate(vc);
    }
	/**
	 * State text, compared ignoring case, that a managed system must report before its CPU figures
	 * and child resources are collected.
	 */
	final String machineActiveStatus = "Operating";
	public void collectPowerHost(Long vcId) throws Exception {
		String cmd = "lssyscfg -r sys";
		ArrayList<String> rtns = null;
		try {
			// A failure of the system listing is rethrown, so collectHMC marks the console
			// inactive. Failures of a single system below are only printed, so the remaining
			// systems are still collected.
			rtns = SSHSessionFactory.getSession(provider.get()).execute(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		for (String rtn : rtns) {
			try {
				PowerData data = PowerData.fromString(rtn);
				collectHost(data, vcId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both formats take the managed system name. Each returns one system-level line that
	 * collectHost parses into PowerData.
	 */
	final String memCmd = "lshwres -r  mem  -m  %s --level sys";
	final String cpuCmd = "lshwres -r  proc  -m %s --level sys";

	@Override
	public void collectHost(PowerData data, Long vcId) throws Exception {
		String name = data.get("name");
		// Hosts are matched on console id plus system name. A new host starts with zero used
		// memory and CPU, so it has values even when the figures below are not filled in.
		VHost h = getGeneralService().findByProperty(VHost.class,
				"vcElementId", vcId, "name", name);
		if (h == null) {
			h = new VHost();
			h.name = name;
			h.setDisplayName(name);
			h.setMemoryUsed(0L);
			h.setCpuUsed(0F);
			h.vcElementId = vcId;
			h.mgmtProviderId = getProviderId();
		}
		h.vendor = "IBM";
		h.vmType = "powervm";
		h.model = data.get("type_model");
		h.mgmtIp = data.get("ipaddr");
		h.status = ManagedSystemUtil.getStatus(data.get("state"));
		String mrtn = SSHSessionFactory.getSession(provider.get()).execCmd(
				String.format(memCmd, name));
		log.info(String.format("get sys mem result is: {%s}", mrtn));
		PowerData mdata = PowerData.fromString(mrtn);
		// Used memory is installed memory minus currently available memory. For example, 65536
		// installed and 16384 available gives 49152, and if no available figure is reported the
		// previous value is kept.
		h.memory = mdata.getLong("installed_sys_mem");
		if (mdata.getLong("curr_avail_sys_mem")!=null) {
			h.memoryUsed = h.memory - mdata.getLong("curr_avail_sys_mem");
		}
		String prtn = SSHSessionFactory.getSession(provider.get()).execCmd(
				String.format(cpuCmd, name));
		PowerData pdata = PowerData.fromString(prtn);
		// CPU figures are read only for a system in the active state. For example, 16.0
		// configurable units with 4.5 available gives cpuNum 16.0 and cpuUsed 11.5; other states
		// keep the stored values.
		if (data.get("state").equalsIgnoreCase(machineActiveStatus)) {
			h.cpuNum = pdata.getFloat("configurable_sys_proc_units");
			h.cpuUsed = h.cpuNum - pdata.getFloat("curr_avail_sys_proc_units");
		}
		h.updateTime = Calendar.getInstance().getTime();
		// A new host is saved here so that elementId is set before the child collectors use it as
		// their parent key. An existing host is saved only at the end.
		if (h.elementId == null)
			h = getGeneralService().saveOrUpdate(h);
		PowerCommand pcmd = new PowerCommand(SSHSessionFactory.getSession(provider.get()));
		if (data.get("state").equalsIgnoreCase(machineActiveStatus)) {
			// The order matters. LPARs are stored first because collectprof, collectPowerVScsi and
			// collectPowerVNet look up VMachine rows. Switches come before collectPowerVNet, which
			// resolves each adapter's switch by name.
			collectPowerLpar(name, h.elementId, h.vcElementId);
			collectPowerVSwitch(name, h.elementId);
			collectVNetwork(name, h.elementId);
			collectPowerVNet(name, h.elementId);
			collectPhysicalSlot(h);
			collectprof(h);

			try {
				// vios
				List<PowerData> vioss = pcmd.getVios(name);
				collectPV(h, vioss.get(0));
				if(!vioss.isEmpty()) {
					CollectStorageService collectStorageService = CollectStorageService.build(h, vioss.get(0), provider.get());
					collectStorageService.collect();
				}
				for (PowerData vios : vioss) {
					collectPowerVHBA(name, h.elementId, vios);
					collectPowerVScsi(name, h.elementId, vios);
					collectDevMap(h, vios);
					collectPyHba(h, vios);

				}

			} catch (VIOSNotFoundException e) {
				// Without a VIOS, the host is kept with a dedicated status instead of failing.
				// Other exceptions propagate to collectPowerHost, which prints them and moves on
				// to the next system.
				h.setStatus(VHost.hostStatus.viosnotfound.toString());
			}
		}
		// Saves the memory, CPU and status changes made above, including the VIOS status set in
		// the catch.
		h = getGeneralService().saveOrUpdate(h);

	}
	/**
	 * Networks are keyed by host and VLAN id. All of them are built in memory, handed with the
	 * stored list to deleteEntity, and only then batch-saved.
	 */
	void collectVNetwork(String hostname,Long hostid){
		ManagedSystemService mss = null;
		try {
			mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
			Date updatetime = Calendar.getInstance().getTime();
			List<Map<String, String>> result = mss.collectVNetwork(hostname);
			List<VNetwork> newList = new ArrayList<VNetwork>();
			for (Map<String, String> line : result) {
				// A missing or non-numeric vlan_id throws here. Since nothing has been saved yet
				// at this point, the whole pass is abandoned and the stored networks stay as they
				// were.
				Integer vlanId = Integer.parseInt(line.get("vlan_id"));

				VNetwork network = getGeneralService().findByProperty(VNetwork.class,"hostId",hostid,"vlanId",vlanId);
				if(network == null){
					network = new VNetwork();
					network.setHostId(hostid);
					network.setVlanId(vlanId);
				}
				network.setUpdateTime(updatetime);
				ManagedSystemUtil.tranVNetwork(network,line);
				newList.add(network);
			}
			List<VNetwork> oldList = getGeneralService().findByParentId(VNetwork.class,"hostId",hostid);
			deleteEntity(oldList, newList);
			getGeneralService().batchUpdate(newList);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Records the physical Fibre Channel ports that one VIOS reports, keyed by host and port name.
	 */
	public void collectPyHba(VHost h,PowerData vios){
		ManagedSystemService mss = null;
		try {
			mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Date updatetime  = Calendar.getInstance().getTime();
		try {
			List<VHostHBA> newList = new ArrayList<VHostHBA>();
			ArrayList<String> rns = mss.nports(h.getName(),vios.get("name"));

			for(String rn:rns){
				if(StringUtils.isNotBlank(rn)){
					String[] ps = rn.split(",");
					// Each line must have exactly seven comma-separated fields, taken in order as
					// name, physical location, fabric, tports, aports, swwpns and awwpns. Any
					// other count is logged and skipped.
					if(ps.length != 7){
						log.error(String.format("collectPyHba  error result is:{%s}",rn));
						continue;
					}
					VHostHBA n =  getGeneralService().findByProperty(VHostHBA.class,"hostElementId",h.getElementId(),"name",ps[0]);
					if(n == null){
						n = new VHostHBA();
						n.setHostElementId(h.getElementId());
						n.setName(ps[0]);
					}
					n.setUpdateTime(updatetime);
					n.setPhysloc(ps[1]);
					n.setFabric(ps[2]);
					n.setTports(ps[3]);
					n.setAports(ps[4]);
					n.setSwwpns(ps[5]);
					n.setAwwpns(ps[6]);
					n = getGeneralService().saveOrUpdate(n);
					newList.add(n);
				}
			}


			// The stored list is read after the saves and covers every HBA of the host, not only
			// those of this VIOS.
			List<VHostHBA> oldList = getGeneralService().findByParentId(VHostHBA.class,"hostElementId",h.getElementId());
			deleteEntity(oldList, newList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a map from the virtual SCSI adapter profile entries of the VIOS partition: the first
	 * '/'-separated field maps to the third. For example, the entry 4/server/3/x/5/1 maps "4" to
	 * "3". It returns an empty map when no entry has at least three fields, and null on any
	 * exception.
	 */
	public Map<String, String> collectScsiMap(VHost host, PowerData vios) {

		try {
			Map<String, String> scsiMap = new HashMap<String, String>();
			String cmd = "lssyscfg -r prof -m %s  --filter lpar_ids=%s  -F virtual_scsi_adapters";
			cmd = String.format(cmd, host.getName(), vios.get("lpar_id"));
			log.info(String.format("collectScsiMap:%s", cmd));
			String rn = SSHSessionFactory.getSession(provider.get()).execCmd(cmd);
			// Quotes are removed before splitting on commas, so every entry of a quoted list is
			// split the same way.
			rn = rn.replace("\"", "");
			String[] rns = rn.split(",");
			for (String r : rns) {
				if (StringUtils.isNotBlank(r)) {
					String[] scsi = r.split("/");
					if (scsi.length > 2) {
						scsiMap.put(scsi[0], scsi[2]);
					}
				}
			}
			return scsiMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	final String lamap = "viosvrcmd -m %s -p %s -c \"lsmap -all -fmt ,\"";
	/**
	 * Takes the managed system name, the VIOS name and a virtual adapter name, and asks the VIOS
	 * for that adapter's logical volume or disk backing.
	 */
	final String backingDevice = "viosvrcmd -m %s -p %s -c \"lsmap -vadapter %s -field backing -type lv disk  -fmt ,\"";

	public void collectDevMap(VHost host, PowerData vios) {
		try {
			// Runs lsmap for all mappings on the VIOS in comma-separated form, through the
			// console's viosvrcmd.
			String cmd = String.format("viosvrcmd -m %s -p %s -c \"lsmap -all -fmt ,\"", host.getName(), vios.get("name"));
			log.info(String.format("collectDevMap:%s", cmd));
			ArrayList<String> rns = SSHSessionFactory.getSession(provider.get()).execute(cmd);
			Long hostId = host.getElementId();
			String[] ms = null;
			List<VMPowerDevMap> newL = new ArrayList<VMPowerDevMap>();
			// The stored mappings are read before the loop, so the list handed to deleteEntity
			// reflects the state before this run's saves.
			List<VMPowerDevMap> oldL = getGeneralService().findByParentId(VMPowerDevMap.class, "hostElementId", hostId);
			for (String rn : rns) {
				ms = rn.split(",");
				// Lines with fewer than four fields are skipped. Field 0 is the adapter name, used
				// both as the key and to query the backing device, and field 2 holds the client
				// LPAR id in hex.
				if (ms.length < 4)
					continue;
				VMPowerDevMap map = getGeneralService().findByProperty(VMPowerDevMap.class, "name", ms[0], "hostElementId", hostId);
				if (map == null) {
					map = new VMPowerDevMap();
					map.setName(ms[0]);
					map.setHostElementId(hostId);
				}
				map.setUpdateTime(Calendar.getInstance().getTime());
				map.setLparId(PowerUtil.parseIntFromHex(ms[2]).toString());
				// A blank target device field leaves the previous vtd value in place.
				if (StringUtils.isNotBlank(ms[3])) {
					map.setVtd(ms[3]);
				}
				String b = String.format(backingDevice, host.getName(), vios.get("name"), ms[0]);
				// Costs one extra SSH command per mapping line, and the raw output is stored as
				// the backing device.
				map.setBackingDevice(SSHSessionFactory.getSession(provider.get()).execCmd(b));
				log.info(String.format("map.getBackingDevice():%s",
						map.getBackingDevice()));
				map = getGeneralService().saveOrUpdate(map);
				newL.add(map);
			}
			deleteEntity(oldL, newL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores partition profiles, but only for LPARs that already have a VMachine row. A profile
	 * whose lpar_id matches no stored VM is skipped, which is why this runs after the LPAR pass.
	 */
	public void collectprof(VHost host) {
		try {
			LogicalPartitionProfileService s = LogicalPartitionProfileService.getLogicalPartitionProfileService(SSHSessionFactory
					.getSession(provider.get()));
			List<PowerData> r = s.getAllLparProf(host);
			List<VMProf> newProf = new ArrayList<VMProf>();
			Long hostId = host.getElementId();
			VMachine vm = null;
			for (PowerData p : r) {
				String lparId = p.get("lpar_id");
				vm = getGeneralService().findByProperty(VMachine.class, "hostElementId", hostId, "instId", lparId);
				if (vm != null) {
					p.get("virtual_scsi_adapters");
					// Profiles are keyed by their VM's element id plus the profile name, which
					// also serves as instId.
					VMProf prof = getGeneralService().findByProperty(VMProf.class, "vmElementId", vm.getElementId(), "instId", p.get("name"));
					if (prof == null) {
						prof = new VMProf();
						prof.setName(p.get("name"));
						prof.setHostElementId(hostId);
						prof.setVmElementId(vm.getElementId());
						prof.setVmType("powervm");
						prof.setInstId(p.get("name"));
					}
					prof.setUpdateDate(Calendar.getInstance().getTime());
					prof.setDesired_proc_units(p.getFloat("desired_proc_units"));
					prof.setDesiredMem(p.getLong("desired_mem"));
					prof.setDesired_procs(p.getInt("desired_procs"));
					prof.setLparEnv(p.get("lpar_env"));
					prof.setMax_proc_units(p.getFloat("max_proc_units"));
					prof.setMax_procs(p.getInt("max_procs"));
					prof.setMaxMem(p.getLong("max_mem"));
					prof.setMax_virtual_slots(p.getInt("max_virtual_slots"));
					prof.setMinMem(p.getLong("min_mem"));
					prof.setMinProcUnits(p.getFloat("min_proc_units"));
					prof.setMin_procs(p.getInt("min_procs"));
					prof.setSharing_mode(p.get("sharing_mode"));
					prof.setMemMode(p.get("mem_mode"));
					prof.setProcMode(p.get("proc_mode"));
					prof.setHptRatio(p.get("hpt_ratio"));
					prof = getGeneralService().saveOrUpdate(prof);
					newProf.add(prof);

				}
			}
			List<VMProf> oldProf = getGeneralService().findByParentId(VMProf.class, "hostElementId", hostId);
			deleteEntity(oldProf, newProf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the host's physical I/O slots keyed by host and physical location code, with drc_name
	 * used as the slot name.
	 */
	public void collectPhysicalSlot(VHost host) {
		try {
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
			Long hostId = host.getElementId();
			ArrayList<String> rns = mss.getManagedSystemSolt(host.getName());
			List<VHostPhysicalSlot> slotLNew = new ArrayList<VHostPhysicalSlot>();
			PowerData pd = null;
			String loc = null;
			for (String rn : rns) {
				pd = PowerData.fromString(rn);
				loc = pd.get("phys_loc");
				VHostPhysicalSlot slot = getGeneralService().findByProperty(VHostPhysicalSlot.class, "hostElementId",
						host.getElementId(), "physLoc", loc);
				if (slot == null) {
					slot = new VHostPhysicalSlot();
					slot.setHostElementId(hostId);
					slot.setPhysLoc(loc);
				}
				slot.setBusId(pd.get("bus_id"));
				slot.setDescription(pd.get("description"));
				slot.setDrcName(pd.get("drc_name"));
				slot.setLparId(pd.get("lpar_id"));
				slot.setLparName(pd.get("lpar_name"));
				slot.setName(pd.get("drc_name"));
				slot.setSlotIoPoolId(pd.get("slot_io_pool_id"));
				slot.setUpdateTime(Calendar.getInstance().getTime());
				// getSlotType reads the description set a few lines above, so that assignment has
				// to come first.
				slot.setSlotType(mss.getSlotType(slot.description));
				slot.setDrcIndex(pd.get("drc_index"));
				slot = getGeneralService().saveOrUpdate(slot);
				slotLNew.add(slot);
			}
			List<VHostPhysicalSlot> slotLOld = getGeneralService().findByParentId(VHostPhysicalSlot.class, "hostElementId",
					host.getElementId());
			deleteEntity(slotLOld, slotLNew);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void collectPowerLpar(String hostName){
		try {
			// A host not found for this name and provider gives null here. Dereferencing it
			// throws, and the exception is caught and printed, so nothing is collected.
			VHost h = getGeneralService().findByProperty(VHost.class,"name",hostName,"mgmtProviderId",getProviderId());
			collectPowerLpar(hostName,h.elementId,h.vcElementId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Refreshes a single LPAR by id and returns the saved VMachine. Unlike the bulk pass it also
	 * stores rmc_state and can take a reference code from the caller.
	 */
	public VMachine collectPowerLpar(Long hostId, String lparId, String refcode) {
		VHost h = getGeneralService().findById(VHost.class, hostId);
		LogicalPartitionService service = LogicalPartitionService.getLogicalPartitionProfileService(SSHSessionFactory
				.getSession(provider.get()));
		PowerData data = service.getLpar(h.getName(), lparId);
		String vmname = data.get("name");
		VMachine vm = getGeneralService().findByNameAndParentId(
				VMachine.class, vmname, "hostElementId", hostId);

		if (vm == null) {
			vm = new VMachine();
			vm.name = vmname;
			vm.setDisplayName(vmname);
			vm.setVmType("powervm");
			vm.setUuid(PowerUtil.getUUID());
			vm.setMgmtProviderId(getProviderId());
		}
		vm.vcElementId = h.vcElementId;
		vm.hostElementId = hostId;
		if (!PowerUtil.isNimServer(vm)) {
			vm.osType = PowerUtil.getLpatOSType(provider.get(), data);
		}
		vm.vmType = "powervm";
		vm.isTemplate = false;
		try {
			// A null refcode argument makes it fetch the code from the console. If that fetch
			// fails, the failure is printed and the refcode stays null.
			if(refcode ==null)
				refcode = service.getRefCode(h.getName(),lparId);
		} catch (Exception e) {
			e.printStackTrace();
		}


		vm.setRefcode(refcode);
		String state = data.get("state");
		// The install cache decides the status from provider, host, LPAR id, name, console state
		// and previous status. The next lines override it with the raw console state when
		// rmc_state is "active", ignoring case.
		vm.status = LparInstallCache.getService().getState(provider.get().getElementId(),hostId,Integer.parseInt(data.get("lpar_id")),vm.name,state,vm.status);

		PowerStatus pstate = getState(state);
		vm.powerStatus = pstate.toString();
		vm.ipAddress = data.get("rmc_ipaddr");
		vm.haStatus = data.get("rmc_state");
		if(vm.haStatus.equalsIgnoreCase("active"))
			vm.status = state;
		vm.instId = data.get("lpar_id");
		vm.fullPathName = data.get("curr_profile");

		vm.updateTime = Calendar.getInstance().getTime();
		vm = getGeneralService().saveOrUpdate(vm);
		return vm;
	}
	/**
	 * Three passes over the host's LPARs: the partition list creates or updates VMs keyed by name,
	 * then processor and memory listings fill their CPU and memory. Stored VMs whose names do not
	 * appear in the partition list are deleted at the end.
	 */
	public void  collectPowerLpar(String hostName,Long hostId,Long vcId) {
		String cmd = "lssyscfg -r lpar -m " + hostName;
		String cmdProc = "lshwres -r proc  -m %s --level lpar ";
		String cmdMem = "lshwres -r mem  -m %s --level lpar ";
		LogicalPartitionService lparService = LogicalPartitionService.getLogicalPartitionProfileService(SSHSessionFactory
				.getSession(provider.get()));
		try {


			// Starts with every stored VM of the host. Each name found in the listing is removed,
			// so whatever remains afterwards is deleted.
			List<VMachine> oldVmlist = getGeneralService().findByParentId(VMachine.class, "hostElementId", hostId);
			HashMap<String, VMachine> oldVms = new HashMap<String, VMachine>();
			for (VMachine vm : oldVmlist) {
				oldVms.put(vm.getName(), vm);
			}
			HashMap<String, VMachine> vms = new HashMap<String, VMachine>();
			ArrayList<String> rtns = SSHSessionFactory.getSession(provider.get()).execute(
					cmd);
			log.info(String.format("start collect machine for host {%s}",
					hostName));
			for (String rtn : rtns) {
				log.info(rtn);
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("name");
				VMachine vm = getGeneralService().findByNameAndParentId(
						VMachine.class, vmname, "hostElementId", hostId);

				if (vm == null) {
					vm = new VMachine();

					vm.name = vmname;
					vm.setDisplayName(vmname);
					vm.setVmType("powervm");

					vm.setBootTime(new Date());
					vm.setSuspendTime(new Date());
					vm.setUuid(PowerUtil.getUUID());
					vm.setMgmtProviderId(getProviderId());
					vm.hostElementId = hostId;
				}
				if(oldVms.containsKey(vmname))
					oldVms.remove(vmname);
				vm.vcElementId = vcId;
				if (!PowerUtil.isNimServer(vm)) {
					vm.osType = PowerUtil.getLpatOSType(provider.get(), data);
				}

				vm.vmType = "powervm";
				vm.isTemplate = false;
				String state = data.get("state");
				PowerStatus pstate = getState(state);
				vm.powerStatus = pstate.toString();
				// The LPAR id is parsed as an int here, so a line with a missing or non-numeric id
				// throws and abandons the whole pass before any deletion.
				vm.status = LparInstallCache.getService().getState(provider.get().getElementId(),hostId,Integer.parseInt(data.get("lpar_id")),vm.name,state,vm.status);
				vm.ipAddress = data.get("rmc_ipaddr");
				vm.instId = data.get("lpar_id");
				vm.fullPathName = data.get("curr_profile");


				vm.updateTime = Calendar.getInstance().getTime();
				// Costs one extra SSH command per LPAR to read its current reference code.
				String curcode = lparService.getRefCode(hostName,vm.instId);
				vm.setRefcode(curcode);
				vm = getGeneralService().saveOrUpdate(vm);
				vms.put(vmname, vm);
			}

			// Only VMs saved in the first pass are updated. A processor line for a name not seen
			// there is ignored, and a missing figure sets 0 rather than keeping the old value.
			rtns = SSHSessionFactory.getSession(provider.get()).execute(
					String.format(cmdProc, hostName));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("lpar_name");
				if (vms.containsKey(vmname)) {
					VMachine vm = vms.get(vmname);
					if (data.has("curr_procs"))
						vm.cpuNum = data.getInt("curr_procs");
					else
						vm.cpuNum = 0;
					if (data.has("curr_proc_units"))
						vm.cpuUnit = data.getFloat("curr_proc_units");
					else
						vm.cpuUnit = 0F;
				}
			}

			rtns = SSHSessionFactory.getSession(provider.get()).execute(
					String.format(cmdMem, hostName));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("lpar_name");
				if (vms.containsKey(vmname)) {
					VMachine vm = vms.get(vmname);
					if (data.has("curr_mem")) {
						vm.memory = data.getInt("curr_mem");
					}
					else {
						vm.memory = 0;
					}
				}
			}

			// The CPU and memory changes exist only on the in-memory objects until this second
			// save.
			for (Map.Entry<String, VMachine> entry : vms.entrySet()) {
				getGeneralService().saveOrUpdate(entry.getValue());
			}

			// Deletion runs only after all three listings have succeeded, so an SSH failure
			// anywhere earlier leaves every stored VM in place.
			for (Map.Entry<String, VMachine> entry : oldVms.entrySet()) {
				deleteEntity((BaseEntity) entry.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	final String getwwpns = "lshwres -r virtualio -m  %s  --rsubtype fc  --level lpar  -F wwpns  --filter lpar_ids=%s";

	/**
	 * Returns the WWPNs of one LPAR's virtual Fibre Channel adapters with quotes removed, so "a,b"
	 * becomes a,b. It returns null when the console prints the literal text null (any case) or
	 * when the command fails.
	 */
	public String getwwpns(String host, String lparid) {
		String cmd = String.format(getwwpns, host, lparid);
		String r = null;
		try {
			r = SSHSessionFactory.getSession(provider.get()).execCmd(cmd);
			if (r.equalsIgnoreCase("null"))
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		r = r.replace("\"", "");
		log.info(String.format("getwwpns:%s:%s", cmd, r));
		return r;

	}

	public void collectPowerVHBA(String hostName, Long hostId, PowerData vios) {
		String cmd = "lshwres -r virtualio --rsubtype fc -m %s  --level lpar";
		try {
			ArrayList<String> rtns = SSHSessionFactory.getSession(provider.get())
					.execute(String.format(cmd, hostName));
			PowerCommand pcd = new PowerCommand(SSHSessionFactory.getSession(provider.get()));
			// Maps slot numbers to adapter data for the VIOS partition. A client adapter whose own
			// slot number matches a key gets that entry's name as its vfchost.
			Map<Integer, Map<String, Object>> slots = pcd.getAllScsiAdapter(
					hostName, vios.getInt("lpar_id"));
			List<VHostVirtualHBA> vsLOld = getGeneralService().findByParentId(VHostVirtualHBA.class,
					"hostElementId", hostId);
			List<VHostVirtualHBA> vsLNew = new ArrayList<VHostVirtualHBA>();

			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				if (data != null) {
					// Adapters are keyed by host, LPAR id and slot number, and the first match is
					// reused when there are several.
					List<VHostVirtualHBA> found = getGeneralService().findByProperties(VHostVirtualHBA.class, new String[]{"hostElementId",
							"lparId", "slotNum"}, new Object[]{hostId, data.getInt("lpar_id"), data.getInt("slot_num")});
					VHostVirtualHBA vs = found.isEmpty() ? null : found.get(0);
					if (vs == null) {
						vs = new VHostVirtualHBA();
						vs.slotNum = data.getInt("slot_num");
						vs.hostElementId = hostId;
					}
					vs.lparName = data.get("lpar_name");
					vs.lparId = data.getInt("lpar_id");
					// A line without an LPAR id is skipped before saving. It is not added to the
					// new list, so it counts as absent when deleteEntity runs.
					if(vs.lparId == null)
					    continue;
					vs.state = data.get("state");
					vs.required = data.getBoolean("is_required");
					vs.lparName = data.get("lpar_name");
					vs.type = data.get("adapter_type");
					vs.remoteLparId = data.getInt("remote_lpar_id");
					vs.remoteLparName = data.get("remote_lpar_name");
					vs.remoteSlotNum = data.getInt("remote_slot_num");
					// Costs one SSH command per adapter line. Every adapter of the same LPAR
					// receives the same WWPN text.
					vs.portWwn = getwwpns(hostName, data.get("lpar_id"));
					log.info(String.format("port_wwn:%s", vs.portWwn));
					if (slots.get(vs.slotNum) != null)
						vs.vfchost = (String) slots.get(vs.slotNum).get("name");
					vs.updateTime = Calendar.getInstance().getTime();
					vs = getGeneralService().saveOrUpdate(vs);
					vsLNew.add(vs);
				}

			}

			deleteEntity(vsLOld, vsLNew);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void collectPowerVScsi(String hostName, Long hostId, PowerData vios) {
		// The grep runs in the console shell, so only server-side SCSI adapters come back.
		String cmd = "lshwres -r virtualio -m %s --rsubtype scsi --level lpar  |grep adapter_type=server,";
		try {
			ArrayList<String> rtns = SSHSessionFactory.getSession(provider.get())
					.execute(String.format(cmd, hostName));
			PowerCommand pcd = new PowerCommand(SSHSessionFactory.getSession(provider.get()));
			Map<Integer, Map<String, Object>> slots = pcd.getAllScsiAdapter(
					hostName, vios.getInt("lpar_id"));
			// Only stored rows of type scsi are compared here. Fibre Channel rows in the same
			// table are handled by collectPowerVFc.
			List<VHostVirtualScsi> vsLOld = getGeneralService().
					findByParentId(VHostVirtualScsi.class,
					"hostElementId", hostId, "type", VHostVirtualScsi.Type.scsi.toString());
			List<VHostVirtualScsi> vsLNew = new ArrayList<VHostVirtualScsi>();
			VMachine vm = null;
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				if (data != null) {
					List<VHostVirtualScsi> found = getGeneralService().findByProperties(VHostVirtualScsi.class, new String[]{"hostElementId",
							"lparId", "slotNum"}, new Object[]{hostId, data.getInt("lpar_id"), data.getInt("slot_num")});
					VHostVirtualScsi vs = found.isEmpty() ? null : found.get(0);
					if (vs == null) {
						vs = new VHostVirtualScsi();
						vs.slotNum = data.getInt("slot_num");
						vs.hostElementId = hostId;
					}
					vs.lparName = data.get("lpar_name");

					vs.lparId = data.getInt("lpar_id");
					// Links the adapter to its VM through instId, which holds the LPAR id as text,
					// and leaves the link unchanged when no VM matches.
					vm = getGeneralService().findByProperty(VMachine.class,
							"hostElementId", hostId, "instId", String.valueOf(vs.lparId));
					if (vm != null) {
						vs.vmElementId = vm.getElementId();
					}

					vs.state = data.get("state");
					vs.required = data.getBoolean("is_required");
					vs.lparName = data.get("lpar_name");
					vs.adapterType = data.get("adapter_type");
					vs.remoteLparId = data.getInt("remote_lpar_id");
					// A blank remote partition name leaves the previous one in place instead of
					// clearing it.
					if (StringUtils.isNotBlank(data.get("remote_lpar_name")))
						vs.remoteLparName = data.get("remote_lpar_name");
					vs.remoteSlotNum = data.getInt("remote_slot_num");
					if (slots.get(vs.slotNum) != null)
						vs.vhost = (String) slots.get(vs.slotNum).get("name");
					vs.updateTime = Calendar.getInstance().getTime();
					vs.type = VHostVirtualScsi.Type.scsi.toString();
					vs = getGeneralService().saveOrUpdate(vs);
					vsLNew.add(vs);
				}

			}

			deleteEntity(vsLOld, vsLNew);
			// Runs the Fibre Channel pass with the same slot map, so it happens only after the
			// SCSI pass has succeeded.
			collectPowerVFc(hostName, hostId, slots);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores server-side virtual Fibre Channel adapters in the same table as SCSI adapters, with
	 * type set to fc.
	 */
	public void collectPowerVFc(String hostName, Long hostId,
			Map<Integer, Map<String, Object>> slots) {
		String cmd = "lshwres -r virtualio -m %s --rsubtype fc --level lpar  |grep adapter_type=server,";
		try {
			ArrayList<String> rtns = SSHSessionFactory.getSession(provider.get())
					.execute(String.format(cmd, hostName));
			// Only stored rows of type fc are compared, so the scsi rows saved just before are not
			// touched.
			List<VHostVirtualScsi> vsLOld = getGeneralService().
					findByParentId(VHostVirtualScsi.class, "hostElementId",
					hostId, "type", VHostVirtualScsi.Type.fc.toString());
			List<VHostVirtualScsi> vsLNew = new ArrayList<VHostVirtualScsi>();
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				if (data != null) {
					List<VHostVirtualScsi> found = getGeneralService().findByProperties(VHostVirtualScsi.class, new String[]{"hostElementId",
							"lparId", "slotNum"}, new Object[]{hostId, data.getInt("lpar_id"), data.getInt("slot_num")});
					VHostVirtualScsi vs = found.isEmpty() ? null : found.get(0);
					if (vs == null) {
						vs = new VHostVirtualScsi();
						vs.slotNum = data.getInt("slot_num");
						vs.hostElementId = hostId;
					}
					vs.lparName = data.get("lpar_name");
					vs.lparId = data.getInt("lpar_id");
					vs.state = data.get("state");
					vs.required = data.getBoolean("is_required");
					vs.lparName = data.get("lpar_name");
					vs.adapterType = data.get("adapter_type");
					vs.remoteLparId = data.getInt("remote_lpar_id");
					vs.remoteLparName = data.get("remote_lpar_name");
					vs.remoteSlotNum = data.getInt("remote_slot_num");
					if (slots.get(vs.slotNum) != null)
						vs.vhost = (String) slots.get(vs.slotNum).get("name");
					vs.updateTime = Calendar.getInstance().getTime();
					vs.type = VHostVirtualScsi.Type.fc.toString();
					vs = getGeneralService().saveOrUpdate(vs);
					vsLNew.add(vs);
				}

			}

			deleteEntity(vsLOld, vsLNew);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Upserts virtual switches by host and name without removing switches that are no longer
	 * listed.
	 */
	public void collectPowerVSwitch(String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype vswitch -m %s";
		try {
			ArrayList<String> rtns = SSHSessionFactory.getSession(provider.get())
					.execute(String.format(cmd, hostName));
			for (String rtn : rtns) {

				log.info(String.format("VHostSwitch:%s", rtn));
				// Each line is split at its first comma: the part before it gives the name, and
				// everything after it supplies the VLAN list. For example,
				// vswitch=ETHERNET0(Default),vlan_ids="1,20" gives name ETHERNET0 and vlanIds
				// 1,20.
				Integer inx = rtn.indexOf(",");
				String swstr = rtn.substring(0, rtn.indexOf(","));
				rtn = rtn.substring(inx + 1);
				String[] sws = swstr.split("=");
				// Removes any parenthesised word suffix such as (Default), so the stored name
				// matches the vswitch value that collectPowerVNet looks up.
				String name = sws[1].replaceAll("\\(\\w*\\)", "");
				String idstr = rtn.replaceAll("\"", "");
				String[] ids = idstr.split("=");
				VHostSwitch vsw = getGeneralService().findByNameAndParentId(VHostSwitch.class,
						name, "hostElementId", hostId);
				if (vsw == null) {
					vsw = new VHostSwitch();
					vsw.name = name;
					vsw.hostElementId = hostId;
				}
				vsw.vlanIds = ids[1];
				vsw.updateTime = Calendar.getInstance().getTime();
				vsw = getGeneralService().saveOrUpdate(vsw);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void collectPowerVNet(String hostName, Long hostId) {
		try {

			Map<String, String> values = PowerCmdUtil.buildMap(hostName);
			// The command text comes from a named template filled with the host name, then passes
			// through String.format with the host name once more before running.
			String cmd = PowerCmdUtil.buildCmd("collectPowerVNet", values);
			ArrayList<String> rtns = SSHSessionFactory.getSession(provider.get())
					.execute(String.format(cmd, hostName));

			List<VHostVirtualEthernet> nowL = new ArrayList<VHostVirtualEthernet>();
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String mac = data.get("mac_addr");
				// Adapters are matched by MAC address alone, across all hosts. A MAC already
				// stored for another host is reassigned to this one.
				VHostVirtualEthernet net = getGeneralService().findByProperty(
						VHostVirtualEthernet.class, "macAddress", mac);

				if (net == null) {
					net = new VHostVirtualEthernet();
					net.macAddress = mac;
				}
				net.hostElementId = hostId;
				net.vmName = data.get("lpar_name");
				net.vmId = data.getInt("lpar_id");
				net.slotNum = data.getInt("slot_num");
				net.ieeeVirtuaLEth = data.getInt("ieee_virtual_eth");
				net.vswitch = data.get("vswitch");
				VHostSwitch vsw = getGeneralService().findByNameAndParentId(VHostSwitch.class,
						net.vswitch, "hostElementId", hostId);
				// The switch and the VM must already be stored. The lookup result is dereferenced
				// directly, so a missing one throws and ends the whole pass in the catch, skipping
				// the deletion step.
				net.vswitchId = vsw.elementId;
				VMachine vm = getGeneralService().findByNameAndParentId(
						VMachine.class,net.vmName,"hostElementId",hostId);
				net.vmElementId = vm.elementId;

				// The name joins slot, IEEE flag, port VLAN, extra VLANs, trunk priority, required
				// flag and switch with '/', leaving a field empty when it is absent. For example,
				// slot 2, flag 0, VLAN 1, no extras, no priority, required 1 and switch ETHERNET0
				// gives 2/0/1///1/ETHERNET0.
				StringBuffer sb = new StringBuffer();
				sb.append(data.get("slot_num")).append("/");
				sb.append(data.get("ieee_virtual_eth")).append("/");
				sb.append(data.get("port_vlan_id")).append("/");
				String val = data.get("addl_vlan_ids");
				if (val != null)
					sb.append(val).append("/");
				else
					sb.append("/");
				val = data.get("trunk_priority");
				if (val != null)
					sb.append(val).append("/");
				else
					sb.append("/");

				val = data.get("is_required");
				if (val != null)
					sb.append(val).append("/");
				else
					sb.append("/");

				val = data.get("vswitch");
				if (val != null)
					sb.append(val);
				net.name = sb.toString();
				net.portVlanId = Integer.parseInt(data.get("port_vlan_id"));
				net.updateTime = Calendar.getInstance().getTime();
				net.trunkPriority = data.getInt("trunk_priority");
				// The required flag is true only when trunk priority equals 1. The is_required
				// value appears only in the composed name.
				if ((data.getInt("trunk_priority") != null)
						&& (data.getInt("trunk_priority") == 1))
					net.required = true;
				else
					net.required = false;

				net = getGeneralService().saveOrUpdate(net);
				nowL.add(net);
			}

			List<VHostVirtualEthernet> oldL = getGeneralService().findByParentId(
					VHostVirtualEthernet.class, "hostElementId", hostId);

			deleteEntity(oldL, nowL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the physical volumes seen by one VIOS, keyed by name and host. The free flag comes
	 * from a separate list and the capacity from a separate size map.
	 */
	public void collectPV(VHost host, PowerData vios) {
		try {
			String viosName = vios.get("name");
			ManagedSystemService mss = null;
			mss = ManagedSystemService.getManagedSystemService(SSHSessionFactory.getSession(provider.get()));
			ArrayList<String> pvAL = mss.collectPV(host.getName(), viosName);
			String[] pvs = null;
			Map<String, Long> pvSize = mss.collectPVSize(host.getName(), viosName);
			List<String> pvFree = mss
					.collectPVFree(host.getName(), viosName);

			List<VHostPV> pvLNew = new ArrayList<VHostPV>();
			for (String pvA : pvAL) {
				if (StringUtils.isNotBlank(pvA)) {
					pvs = pvA.split(",");
					// Only lines with three or four comma-separated fields are used. Field 0 is
					// the volume name, and the remaining fields are passed by position to
					// setPvToPv.
					if (pvs.length > 4 || pvs.length < 3)
						continue;
					String pvname = pvs[0];
					VHostPV pv = getGeneralService().findByProperty(
							VHostPV.class, "name", pvname, "hostElementId",
							host.getElementId());
					if (pv == null) {
						pv = new VHostPV();
					}
					pv.name = pvname;
					for (int i = 1; i < pvs.length; i++) {

						mss.setPvToPv(pv, i, pvs[i]);
					}
					// A volume counts as free only if its name appears in the free list. A name
					// missing from the size map gets a null capacity.
					pv.setFree(pvFree.contains(pv.name));
					pv.setCapacity(pvSize.get(pv.name));

					pv.setHostElementId(host.getElementId());
					pv.setUpdateTime(Calendar.getInstance().getTime());
					log.info(pvA);

					pv = getGeneralService().saveOrUpdate(pv);
					pvLNew.add(pv);
				}
			}
			List<VHostPV> pvOld = getGeneralService().findByParentId(VHostPV.class,
					"hostElementId", host.getElementId());
			deleteEntity(pvOld, pvLNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maps the console's LPAR state text to a power status, ignoring case. Any unrecognised state,
	 * for example Not Available, falls back to poweredOn, and a null state throws.
	 */
	public PowerStatus getState(String state){
		PowerStatus s = PowerStatus.poweredOn;
		if (state.equalsIgnoreCase("Running"))
			s = PowerStatus.poweredOn;
		else if (state.equalsIgnoreCase("Not Activated"))
			s = PowerStatus.poweredOff;
		else if (state.equalsIgnoreCase("Suspend"))
			s = PowerStatus.suspended;
		return s;
	}
}
