/*
 * Collects PowerVM configuration and performance data over SSH and mirrors it into persisted model
 * entities. collectConfiguration runs collectHMC, which saves the console record and hands its id
 * to collectPowerHost. That method parses each managed-system line and calls collectHost, which
 * fans out to per-resource collectors for operating systems that have a VIOS. Most collectors
 * reconcile the same way: find a stored row by host id and a natural key, create it if absent,
 * overwrite its fields, save it, gather the saved rows, then pass the stored and gathered lists to
 * deleteEntity. collectPerformance separately reads aggregated metrics for every host and appends
 * them to rolling usage histories.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.session.Config;
import com.talravo.commons.session.SSHSession;
import com.talravo.commons.utils.StringTools;
import com.talravo.manager.powervm.logicalpartition.profile.LogicalPartitionProfileService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemService;
import com.talravo.manager.powervm.managedsystem.ManagedSystemUtil;
import com.talravo.manager.powervm.model.AP;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.service.remote.HMCKey;
import com.talravo.manager.powervm.service.remote.IPowerMonitorService;
import com.talravo.model.power.VMPowerDevMap;
import com.talravo.model.power.VMProf;
import com.talravo.model.type.ManageObjectType;
import com.talravo.model.type.PowerStatus;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostHBA;
import com.talravo.model.vm.VHostLV;
import com.talravo.model.vm.VHostPV;
import com.talravo.model.vm.VHostPhysicalSlot;
import com.talravo.model.vm.VHostSwitch;
import com.talravo.model.vm.VHostVG;
import com.talravo.model.vm.VHostVirtualEthernet;
import com.talravo.model.vm.VHostVirtualHBA;
import com.talravo.model.vm.VHostVirtualScsi;
import com.talravo.model.vm.VImage;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.VmCenter;
import com.talravo.model.vm.prf.VHostPerf;
import com.talravo.model.vm.prf.VMachinePerf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getSession, getGeneralService, getNimSession and deleteEntity are not declared here, so they
 * come from VMService. Every remote command runs through the session that getSession returns.
 */
public class PowerMonitorServiceBak extends VMService implements IPowerMonitorService {

	/**
	 * Regex for one or more spaces. collectImage splits lsnim lines on it, so runs of spaces left
	 * after its normalisation still count as one separator.
	 */
	private final String delims = "[ ]+";

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * The console, hosts and their resources are collected first, then NIM images. Neither call
	 * throws, because both catch their own exceptions, so the NIM step runs even when the console
	 * step fails.
	 */
	public void collectConfiguration() {

		log.info("==========Start to monitor configuration==========");
		collectHMC();
		collectNIM();
		log.info("==========Finished monitor configuration==========");
	}

	/**
	 * For each host, the metrics window is the stored update time plus AP.getCollectDelay()
	 * minutes. For example, an update time of 10:00 with a delay of 5 gives a later bound of
	 * 10:05, and that later time is stamped on every saved sample.
	 */
	public void collectPerformance() {
		log.info("==========Start to  collectPerformance==========");
		try {
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService();

			List<VHost> hosts = mss.getVHostAll820(null);

			// One Calendar is reused for all hosts. setTime at the top of each iteration resets
			// it, so the added delay never accumulates across hosts.
			Calendar curTime = Calendar.getInstance();
			JSONObject data = null;
			JSONObject sysData = null;
			JSONObject lparData = null;
			JSONArray lparDatas = null;
			VMachine vm = null;
			String lparId = null;
			for (VHost h : hosts) {
				curTime.setTime(h.getUpdateTime());
				curTime.add(Calendar.MINUTE, AP.getCollectDelay());
				data = mss.aggregatedMetrics(h.getInstId(), curTime, DateUtils.toCalendar(h.getUpdateTime()));
				// A host with no metrics for the window is skipped, and nothing is saved for it.
				if (data == null) {
					continue;
				}
				// The loop variable is replaced by the stored host found by name. The rows saved
				// below then carry that entity's element id, and hosts not stored under that name
				// are skipped.
				h = getGeneralService().findByProperty(VHost.class, "name", h.getName());
				if (h == null) {
					continue;
				}
				// Only the first utilisation sample is read, following the path system aggregate,
				// then systemUtil, then utilSamples[0]. A missing key throws and ends the whole
				// method through the outer catch.
				sysData = data.getJSONObject(HMCKey.pcmSysUtilizationAgr).getJSONObject(HMCKey.systemUtil).getJSONArray(HMCKey.utilSamples)
						.getJSONObject(0);

				lparData = sysData.getJSONObject(HMCKey.serverUtil);
				VHostPerf hp = AP.tranH(lparData);
				hp.setHostElementId(h.getElementId());
				hp.setSampleTime(curTime.getTime());
				getGeneralService().saveOrUpdate(hp);
				// Each new CPU, memory and storage reading is folded into the host's stored
				// recent-value strings. The host is then saved again so the histories persist
				// alongside the new VHostPerf row.
				h.setRecentTopTenCpuUsed(StringTools.getRecentTenValues(h.getRecentTopTenCpuUsed(), hp.getCpuUseage()));
				h.setRecentTopTenMemUsed(StringTools.getRecentTenValues(h.getRecentTopTenMemUsed(), hp.getMemoryUseage()));
				h.setRecentTopTenStgUsed(StringTools.getRecentTenValues(h.getRecentTopTenStgUsed(), hp.getStorageUseage()));
				getGeneralService().saveOrUpdate(h);
				// The VIOS sample has its own try block. A missing viosUtil array or id is
				// swallowed here, so the per-LPAR loop below still runs for this host.
				try {
					lparData = sysData.getJSONArray(HMCKey.viosUtil).getJSONObject(0);
					lparId = String.valueOf(lparData.getInt("id"));
					// The LPAR id is matched against instId, which collectPowerLpar fills from
					// lpar_id. It is matched together with the host's element id, so the same id
					// on another host is not picked up.
					vm = getGeneralService().findByProperty(VMachine.class, "instId", lparId, "hostElementId", h.getElementId());
					if (vm != null) {
						VMachinePerf vios = AP.tran(lparData);
						vios.setVmElementId(vm.getElementId());
						vios.setSampleTime(curTime.getTime());
						getGeneralService().saveOrUpdate(vios);
						vm.setRecentTenCpuUsed(StringTools.getRecentTenValues(vm.getRecentTenCpuUsed(), vios.getCpuUseage()));
						vm.setRecentTenMemUsed(StringTools.getRecentTenValues(vm.getRecentTenMemUsed(), vios.getMemoryUseage()));
						getGeneralService().saveOrUpdate(vm);
					}
				} catch (Exception e1) {

				}

				// LPAR figures come from the first element of the LPAR aggregate array, then its
				// first sample, then the lparsUtil array holding one object per partition.
				lparDatas = data.getJSONArray(HMCKey.pcmLparsUtilizationAgr).getJSONObject(0).getJSONObject(HMCKey.systemUtil).getJSONArray(HMCKey.utilSamples)
						.getJSONObject(0).getJSONArray(HMCKey.lparsUtil);
				int len = lparDatas.length();
				for (int i = 0; i < len; i++) {
					lparData = lparDatas.getJSONObject(i);
					lparId = String.valueOf(lparData.getInt("id"));
					vm = getGeneralService().findByProperty(VMachine.class, "instId", lparId, "hostElementId", h.getElementId());
					// Partitions without a stored VMachine on this host are skipped. Their samples
					// are dropped rather than creating new VMs.
					if (vm != null) {
						VMachinePerf vf = AP.tranL(lparData);
						vf.setVmElementId(vm.getElementId());
						vf.setSampleTime(curTime.getTime());
						getGeneralService().saveOrUpdate(vf);
						vm.setRecentTenCpuUsed(StringTools.getRecentTenValues(vm.getRecentTenCpuUsed(), vf.getCpuUseage()));
						vm.setRecentTenMemUsed(StringTools.getRecentTenValues(vm.getRecentTenMemUsed(), vf.getMemoryUseage()));
						getGeneralService().saveOrUpdate(vm);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("==========end to  collectPerformance==========");
	}

	public void collectNIM() {
		collectImage();

	}

	/**
	 * The console record is keyed by the SSH session's host. Vm type and provider id are set only
	 * when the record is first created, while port 22 and the ssh api type are reapplied on every
	 * run.
	 */
	public void collectHMC() {
		log.info("Start to collect hmc");
		String cmd = "lshmc -n";
		try {
			VmCenter vc = getGeneralService().findByProperty(VmCenter.class, "serverUrl", getSession().getHost());
			if (vc == null) {
				vc = new VmCenter();
				vc.setServerUrl(getSession().getHost());
				vc.setVmType("powervm");
				vc.setProviderId(Config.getConfig().getProviderId());
			}
			vc.setPort(22);
			vc.setApiType("ssh");
			List<String> rtns = getSession().execute("lshmc -V | grep base");
			if (rtns.size() > 0) {
				// The first output line is split on '='. For a line "key=value", the version
				// becomes "value", and text after a second '=' is dropped.
				String[] vss = rtns.get(0).split("=");
				if (vss.length > 1) {
					vc.setVersion(vss[1]);
				}
			}
			rtns = getSession().execute(cmd);
			if (rtns.size() > 0) {
				String rtn = rtns.get(0);
				// The first line of lshmc -n is parsed into attributes. The server name changes
				// only when a hostname attribute is present, otherwise the stored name is kept.
				PowerData data = PowerData.fromString(rtn);
				if (data.has("hostname")) {
					vc.setServerName(data.get("hostname"));
				}
			}
			vc.setUpdateTime(Calendar.getInstance().getTime());
			// The saved instance is kept so that collectPowerHost receives the element id of a
			// newly inserted record.
			vc = getGeneralService().saveOrUpdate(vc);
			collectPowerHost(vc.getElementId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compared case-insensitively with each managed system's state. It gates both the CPU figures
	 * and the resource fan-out in collectHost.
	 */
	final String machineActiveStatus = "Operating";

	/**
	 * If the listing command fails, nothing is collected. Each system line is handled in its own
	 * try, so one bad line or failing host does not stop the others.
	 */
	public void collectPowerHost(Long vcId) {
		String cmd = "lssyscfg -r sys";
		ArrayList<String> rtns = null;
		try {
			rtns = getSession().execute(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			return;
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
	 * Formatted with the managed-system name and run through execCmd. Its single output line is
	 * parsed for installed and available memory.
	 */
	final String memCmd = "lshwres -r  mem  -m  %s --level sys";

	final String cpuCmd = "lshwres -r  proc  -m %s --level sys";

	/**
	 * Hosts are keyed by console id plus name. A new host starts with zero memory and CPU used,
	 * and a provider id taken from Config. The state string drives both the status and whether the
	 * deeper collectors run.
	 */
	public void collectHost(PowerData data, Long vcId) throws Exception {
		String name = data.get("name");
		VHost h = getGeneralService().findByProperty(VHost.class, "vcElementId", vcId, "name", name);
		if (h == null) {
			h = new VHost();
			h.name = name;
			h.setDisplayName(name);
			h.setMemoryUsed(0L);
			h.setCpuUsed(0.0F);
			h.vcElementId = vcId;
			h.mgmtProviderId = Config.getConfig().getProviderId();
		}
		h.vendor = "IBM";
		h.vmType = "powervm";
		h.model = data.get("type_model");
		h.mgmtIp = data.get("ipaddr");
		h.status = ManagedSystemUtil.getStatus(data.get("state"));
		String mrtn = getSession().execCmd(String.format(memCmd, name));
		PowerData mdata = PowerData.fromString(mrtn);
		h.memory = mdata.getLong("installed_sys_mem");
		// Used memory is installed minus currently available, for example 262144 − 65536 = 196608.
		// When curr_avail_sys_mem is absent, the previously stored memoryUsed is left unchanged.
		if (mdata.getLong("curr_avail_sys_mem") != null) {
			h.memoryUsed = (h.memory - mdata.getLong("curr_avail_sys_mem"));
		}
		String prtn = getSession().execCmd(String.format(cpuCmd, name));
		PowerData pdata = PowerData.fromString(prtn);
		// CPU figures are refreshed only for operating systems, for example 16.0 configurable −
		// 4.5 available = 11.5 used. For other states, cpuNum and cpuUsed keep their stored
		// values.
		if (data.get("state").equalsIgnoreCase(machineActiveStatus)) {
			h.cpuNum = pdata.getFloat("configurable_sys_proc_units");
			h.cpuUsed = h.cpuNum - pdata.getFloat("curr_avail_sys_proc_units");
		}
		h.updateTime = Calendar.getInstance().getTime();
		h = getGeneralService().saveOrUpdate(h);
		// If the returned entity has no element id, the host is reloaded by name alone, without
		// the console filter, so the collectors below get an id.
		if (h.elementId == null) {
			h = getGeneralService().findByProperty(VHost.class, "name", name);
		}
		PowerCommand pcmd = new PowerCommand(getSession());
		String vios = pcmd.getOneViosName(name);
		// The order matters. LPARs are stored before profiles, SCSI adapters and virtual Ethernet,
		// which look up VMachine rows, and switches are stored before virtual Ethernet, which
		// looks up VHostSwitch by name. Each collector catches its own exceptions, so a failure in
		// one does not skip the rest.
		if (data.get("state").equalsIgnoreCase(machineActiveStatus) && vios != null) {

			collectPowerVG(name, h.elementId);

			collectPowerLpar(name, h.elementId, h.vcElementId);
			collectPowerVHBA(name, h.elementId);
			collectPowerVSwitch(name, h.elementId);
			collectPowerVNet(name, h.elementId);
			collectPV(h);
			collectPowerVScsi(name, h.elementId);
			collectPhysicalSlot(h);
			collectprof(h);
			collectDevMap(h, vios);
			collectPyHba(h, vios);
		}
	}

	/**
	 * Each non-blank nports line is comma-separated as name, physical location, fabric, total
	 * ports, available ports and two WWPN lists. A line with fewer than seven fields throws into
	 * the outer catch, which also skips the deleteEntity step.
	 */
	public void collectPyHba(VHost h, String viosName) {
		ManagedSystemService mss = null;
		try {
			mss = ManagedSystemService.getManagedSystemService(getSession());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// One timestamp is shared by every adapter in this pass, so all rows refreshed together
		// carry the same update time.
		Date updatetime = Calendar.getInstance().getTime();
		try {
			List<VHostHBA> newList = new ArrayList<VHostHBA>();
			ArrayList<String> rns = mss.nports(h.getName(), viosName);
			VHostHBA n = null;
			for (String rn : rns) {
				if (StringUtils.isNotBlank(rn)) {
					String[] ps = rn.split(",");

					n = getGeneralService().findByProperty(VHostHBA.class, "hostElementId", h.getElementId(), "name", ps[0]);
					if (n == null) {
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
			List<VHostHBA> oldList = getGeneralService().findByParentId(VHostHBA.class, "hostElementId", h.getElementId());
			this.deleteEntity(oldList, newList);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the VIOS profile's virtual_scsi_adapters attribute and strips the quotes. Each
	 * comma-separated entry is split on '/', and field 0 is mapped to field 2; for example "a/b/c"
	 * gives a → c. Entries with fewer than three parts are ignored. collectDevMap looks entries up
	 * by slot number and stores the value as the LPAR id, and null is returned on any failure.
	 */
	public Map<String, String> collectScsiMap(VHost host) {
		try {
			Map<String, String> scsiMap = new HashMap<String, String>();
			PowerCommand pcmd = new PowerCommand(getSession());
			PowerData vios = pcmd.getOneVios(host.getName());

			String cmd = "lssyscfg -r prof -m %s  --filter lpar_ids=%s  -F virtual_scsi_adapters";
			cmd = String.format(cmd, host.getName(), vios.get("lpar_id"));
			log.info(String.format("collectScsiMap:%s", cmd));
			String rn = getSession().execCmd(cmd);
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

	/**
	 * Runs lsmap -all on the VIOS through viosvrcmd with comma-delimited output, giving one
	 * mapping per line.
	 */
	final String lamap = "viosvrcmd -m %s -p %s -c \"lsmap -all -fmt ,\"";

	/**
	 * Per-adapter query returning only the backing field. It costs one extra remote command for
	 * every mapping line.
	 */
	final String backingDevice = "viosvrcmd -m %s -p %s -c \"lsmap -vadapter %s -field backing -fmt ,\"";

	/**
	 * Reconciles VIOS device mappings keyed by adapter name and host. The stored list is read
	 * before the loop, so the gathered list can be compared against it once the loop ends.
	 */
	public void collectDevMap(VHost host, String vios) {
		Map<String, String> scsiMap = collectScsiMap(host);
		try {
			String cmd = String.format(lamap, host.getName(), vios);
			log.info(String.format("collectDevMap:%s", cmd));
			ArrayList<String> rns = getSession().execute(cmd);
			Long hostId = host.getElementId();
			String[] ms = null;
			List<VMPowerDevMap> newL = new ArrayList<VMPowerDevMap>();
			List<VMPowerDevMap> oldL = getGeneralService().findByParentId(VMPowerDevMap.class, "hostElementId", hostId);
			for (String rn : rns) {
				ms = rn.split(",");
				// Lines with fewer than four comma fields are skipped, since fields 0, 1 and 3 are
				// read below.
				if (ms.length < 4) {
					continue;
				}
				VMPowerDevMap map = getGeneralService().findByProperty(VMPowerDevMap.class, "name", ms[0], "hostElementId", hostId);
				if (map == null) {
					map = new VMPowerDevMap();
					map.setName(ms[0]);
					map.setHostElementId(hostId);
				}
				// The slot is the third '.' piece of the location, then its third '-' piece, with
				// every 'C' removed. For example "x.y.P1-V2-C15" gives "P1-V2-C15", then "C15",
				// then "15". That value is the key into the SCSI map.
				String slot = ms[1].split("\\.")[2].split("-")[2].replace("C", "");
				map.setUpdateTime(Calendar.getInstance().getTime());
				map.setLparId(scsiMap.get(slot));
				// A blank virtual target device field leaves any previously stored value in place
				// instead of clearing it.
				if (StringUtils.isNotBlank(ms[3])) {
					map.setVtd(ms[3]);
				}
				map.setBackingDevice(getSession().execCmd(String.format(backingDevice, host.getName(), vios, ms[0])));
				log.info(String.format("map.getBackingDevice():%s", map.getBackingDevice()));
				map = getGeneralService().saveOrUpdate(map);
				newL.add(map);
			}
			this.deleteEntity(oldL, newL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Profiles are saved only for partitions that already have a VMachine on this host. They are
	 * keyed by that VM's element id plus the profile name, which is also stored as instId.
	 */
	public void collectprof(VHost host) {
		try {
			LogicalPartitionProfileService s = LogicalPartitionProfileService.getLogicalPartitionProfileService(getSession());
			List<PowerData> r = s.getAllLparProf(host);
			List<VMProf> newProf = new ArrayList<VMProf>();
			Long hostId = host.getElementId();
			VMachine vm = null;
			for (PowerData p : r) {
				String lparId = p.get("lpar_id");
				vm = getGeneralService().findByProperty(VMachine.class, "hostElementId", hostId, "instId", lparId);
				if (vm != null) {
					String vadapter = p.get("virtual_scsi_adapters");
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
					// Numeric profile attributes are read through typed getters, while the modes
					// and ratio are copied as raw strings.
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
			this.deleteEntity(oldProf, newProf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Physical slots are keyed by host plus physical location code, and the DRC name doubles as
	 * the display name.
	 */
	public void collectPhysicalSlot(VHost host) {
		try {
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(getSession());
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
				// This runs after setDescription on purpose, because the slot type is derived from
				// the description just stored on the entity.
				slot.setSlotType(mss.getSlotType(slot.description));
				slot.setDrcIndex(pd.get("drc_index"));
				slot = getGeneralService().saveOrUpdate(slot);
				slotLNew.add(slot);
			}

			List<VHostPhysicalSlot> slotLOld = getGeneralService().findByParentId(VHostPhysicalSlot.class, "hostElementId",
					(host.getElementId()));
			this.deleteEntity(slotLOld, slotLNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload. It resolves the stored powervm host by name, then delegates with that
	 * host's element id and console id.
	 */
	public void collectPowerLpar(String hostName) {
		try {
			VHost h = getGeneralService().findByProperty(VHost.class, "name", hostName, "vmType", "powervm");
			collectPowerLpar(hostName, h.elementId, h.vcElementId);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Works in three passes: the LPAR list sets identity and state, then processor and memory
	 * listings fill in sizes, then every VM is saved again. oldVms starts with all stored VMs
	 * keyed by name, and each name seen is removed, so only partitions no longer reported are
	 * passed to deleteEntity.
	 */
	public void collectPowerLpar(String hostName, Long hostId, Long vcId) {
		String cmd = "lssyscfg -r lpar -m " + hostName;
		String cmdProc = "lshwres -r proc  -m %s --level lpar ";
		String cmdMem = "lshwres -r mem  -m %s --level lpar ";
		try {
			List<VMachine> oldVmlist = getGeneralService().findByParentId(VMachine.class, "hostElementId", hostId);
			HashMap<String, VMachine> oldVms = new HashMap<String, VMachine>();
			for (VMachine vm : oldVmlist) {
				oldVms.put(vm.getName(), vm);
			}
			HashMap<String, VMachine> vms = new HashMap<String, VMachine>();
			ArrayList<String> rtns = getSession().execute(cmd);
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("name");
				VMachine vm = getGeneralService().findByNameAndParentId(VMachine.class, vmname, "hostElementId", hostId);
				if (vm == null) {
					vm = new VMachine();
					vm.name = vmname;
					vm.setDisplayName(vmname);
					vm.setVmType("powervm");
					vm.setMgmtProviderId(Config.getConfig().getProviderId());
				}
				if (oldVms.containsKey(vmname)) {
					oldVms.remove(vmname);
				}
				vm.vcElementId = vcId;
				vm.hostElementId = hostId;
				vm.vmType = "powervm";
				vm.isTemplate = false;
				String state = data.get("state");
				vm.status = state;
				PowerStatus pstate = this.getState(state);
				vm.powerStatus = pstate.toString();
				vm.ipAddress = data.get("rmc_ipaddr");
				vm.instId = data.get("lpar_id");
				vm.fullPathName = data.get("curr_profile");
				vm.updateTime = Calendar.getInstance().getTime();
				vm = getGeneralService().saveOrUpdate(vm);
				vms.put(vmname, vm);
				// Status is recorded after the save, so a newly created VM already has the element
				// id that collectVStatus receives.
				this.collectVStatus(vm.getElementId(), ManageObjectType.vmachine, pstate);

			}

			rtns = getSession().execute(String.format(cmdProc, hostName));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("lpar_name");
				// Processor and memory rows apply only to LPARs from the first pass. A missing
				// attribute resets the value to 0 rather than keeping the stored one.
				if (vms.containsKey(vmname)) {
					VMachine vm = vms.get(vmname);
					if (data.has("curr_procs")) {
						vm.cpuNum = data.getInt("curr_procs");
					} else {
						vm.cpuNum = 0;
					}
					if (data.has("curr_proc_units")) {
						vm.cpuUnit = data.getFloat("curr_proc_units");
					} else {
						vm.cpuUnit = 0.0f;
					}
				}
			}

			rtns = getSession().execute(String.format(cmdMem, hostName));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("lpar_name");
				if (vms.containsKey(vmname)) {
					VMachine vm = vms.get(vmname);
					if (data.has("curr_mem")) {
						vm.memory = data.getInt("curr_mem");
					} else {
						vm.memory = 0;
					}
				}
			}
			// This second save persists the processor and memory values, which were set only on
			// the in-memory entities in the map.
			for (Map.Entry<String, VMachine> entry : vms.entrySet()) {
				getGeneralService().saveOrUpdate(entry.getValue());
			}
			for (Map.Entry<String, VMachine> entry : oldVms.entrySet()) {
				this.deleteEntity(entry.getValue());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Free logical volumes are fetched once for the whole host, as a map from volume group name to
	 * free LV sizes. Each group's slice is handed to collectLv.
	 */
	public void collectPowerVG(String hostName, Long hostId) {
		try {
			PowerCommand cmd = new PowerCommand(getSession());
			String[] vgs = cmd.getHostVgs(hostName);
			List<VHostVG> old = getGeneralService().findByParentId(VHostVG.class, "hostElementId", hostId);
			List<VHostVG> news = new ArrayList<VHostVG>();
			VHostVG vhvg = null;
			String vios = cmd.getOneViosName(hostName);
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(getSession());
			Map<String, Map<String, Long>> freelv = mss.getFreeLv(hostName, vios);
			for (String vgName : vgs) {
				VHostVG vg = cmd.getHostVg(hostName, vgName);
				if (vg != null) {
					vhvg = getGeneralService().findByProperty(VHostVG.class, "hostElementId", hostId, "name", vgName);
					if (vhvg != null) {
						// The stored element id is copied onto the freshly built group, so
						// saveOrUpdate updates the existing row instead of inserting a duplicate.
						vg.setElementId(vhvg.getElementId());
					}
					vg.updateTime = Calendar.getInstance().getTime();
					vg.hostElementId = hostId;

					vg = getGeneralService().saveOrUpdate(vg);
					news.add(vg);
					// Logical volumes are reconciled per group only after the group is saved,
					// because their lookup and new rows need its element id. A group that
					// getHostVg returns as null is not added to news.
					List<VHostLV> oldLv = getGeneralService().findByParentId(VHostLV.class, "vGId", vg.getElementId());
					List<VHostLV> newLv = collectLv(hostName, hostId, vios, vg, freelv.get(vgName));
					this.deleteEntity(oldLv, newLv);
				}
			}
			this.deleteEntity(old, news);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines need more than five comma fields: name, type, LPs, PPs, PVs and state, with an
	 * optional mount point in field 6. Volumes are keyed by group id plus name, and the list
	 * gathered so far is returned even after an exception.
	 */
	public List<VHostLV> collectLv(String host, Long hostid, String vios, VHostVG vg, Map<String, Long> freelv) {
		List<VHostLV> result = new ArrayList<VHostLV>();
		try {
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(getSession());
			ArrayList<String> lvA = mss.getLvByVg(host, vios, vg.getName());
			String lvName = null;
			String[] ss = null;
			for (String s : lvA) {
				ss = s.split(",");
				if (ss.length > 5) {
					lvName = ss[0];
					VHostLV vlv = getGeneralService().findByProperty(VHostLV.class, "vGId", vg.getElementId(), "name", lvName);
					if (vlv == null) {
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
					// A volume counts as free only when it appears in the group's free map, and
					// only then is its capacity set. Volumes that are not free keep their stored
					// capacity.
					if ((freelv != null) && (freelv.get(lvName) != null)) {
						vlv.setCapacity(freelv.get(lvName));
						vlv.setFree(true);
					} else {
						vlv.setFree(false);
					}

					vlv.setUpdateTime(Calendar.getInstance().getTime());
					vlv = getGeneralService().saveOrUpdate(vlv);
					result.add(vlv);

				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lists only the wwpns column for the single partition given by the lpar_ids filter.
	 */
	final String getwwpns = "lshwres -r virtualio -m  %s  --rsubtype fc  --level lpar  -F wwpns  --filter lpar_ids=%s";

	public String getwwpns(String host, String lparid) {
		String cmd = String.format(getwwpns, host, lparid);
		String r = null;
		try {
			r = getSession().execCmd(cmd);
			// The literal text "null", compared case-insensitively, is treated as no WWPNs.
			// Otherwise surrounding quotes are stripped from the list.
			if (r.equalsIgnoreCase("null")) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		r = r.replace("\"", "");
		log.info(String.format("getwwpns:%s:%s", cmd, r));
		return r;
	}

	/**
	 * Client adapters are keyed by host, LPAR id and slot number, using the first match. The
	 * vfchost name comes from the VIOS adapter map entry whose key equals this row's slot number.
	 */
	public void collectPowerVHBA(String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype fc -m %s  --level lpar";
		try {
			ArrayList<String> rtns = getSession().execute(String.format(cmd, hostName));
			PowerCommand pcd = new PowerCommand(getSession());
			PowerData vios = pcd.getOneVios(hostName);
			Map<Integer, Map<String, Object>> slots = pcd.getAllScsiAdapter(hostName, vios.getInt("lpar_id"));
			List<VHostVirtualHBA> vsLOld = getGeneralService().findByParentId(VHostVirtualHBA.class, "hostElementId", hostId);
			List<VHostVirtualHBA> vsLNew = new ArrayList<VHostVirtualHBA>();
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				if (data != null) {
					List<VHostVirtualHBA> found = getGeneralService().findByProperties(VHostVirtualHBA.class, new String[] { "hostElementId", "lparId", "slotNum" },
							new Object[] { hostId, data.getInt("lpar_id"), data.getInt("slot_num") });
					VHostVirtualHBA vs = found.isEmpty() ? null : found.get(0);
					if (vs == null) {
						vs = new VHostVirtualHBA();
						vs.slotNum = data.getInt("slot_num");
						vs.hostElementId = hostId;
					}
					vs.lparName = data.get("lpar_name");
					vs.lparId = data.getInt("lpar_id");
					// A row without lpar_id is skipped before saving, so it is also absent from
					// the gathered list passed to deleteEntity.
					if (vs.lparId == null) {
						continue;
					}

					vs.state = data.get("state");
					vs.required = data.getBoolean("is_required");
					vs.lparName = data.get("lpar_name");
					vs.type = data.get("adapter_type");
					vs.remoteLparId = data.getInt("remote_lpar_id");
					vs.remoteLparName = data.get("remote_lpar_name");
					vs.remoteSlotNum = data.getInt("remote_slot_num");
					// One extra remote command runs per adapter row to fetch that partition's
					// WWPNs.
					vs.portWwn = this.getwwpns(hostName, data.get("lpar_id"));
					log.info(String.format("port_wwn:%s", vs.portWwn));
					if (slots.get(vs.slotNum) != null) {
						vs.vfchost = (String) slots.get(vs.slotNum).get("name");
					}

					vs.updateTime = Calendar.getInstance().getTime();
					vs = getGeneralService().saveOrUpdate(vs);
					vsLNew.add(vs);
				}

			}
			this.deleteEntity(vsLOld, vsLNew);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The grep keeps only server-side adapter lines. The stored list is filtered to the scsi type,
	 * so this reconciliation only touches scsi rows, while collectPowerVFc handles the fc rows of
	 * the same entity.
	 */
	public void collectPowerVScsi(String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio -m %s --rsubtype scsi --level lpar  |grep adapter_type=server,";
		try {
			ArrayList<String> rtns = getSession().execute(String.format(cmd, hostName));
			PowerCommand pcd = new PowerCommand(getSession());
			PowerData vios = pcd.getOneVios(hostName);
			Map<Integer, Map<String, Object>> slots = pcd.getAllScsiAdapter(hostName, vios.getInt("lpar_id"));
			List<VHostVirtualScsi> vsLOld = getGeneralService().findByParentId(VHostVirtualScsi.class, "hostElementId", hostId, "type", VHostVirtualScsi.Type.scsi.toString());
			List<VHostVirtualScsi> vsLNew = new ArrayList<VHostVirtualScsi>();
			VMachine vm = null;
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				if (data != null) {
					List<VHostVirtualScsi> found = getGeneralService().findByProperties(VHostVirtualScsi.class, new String[] { "hostElementId", "lparId", "slotNum" },
							new Object[] { hostId, data.getInt("lpar_id"), data.getInt("slot_num") });
					VHostVirtualScsi vs = found.isEmpty() ? null : found.get(0);
					if (vs == null) {
						vs = new VHostVirtualScsi();
						vs.slotNum = data.getInt("slot_num");
						vs.hostElementId = hostId;
					}
					vs.lparName = data.get("lpar_name");
					vs.lparId = data.getInt("lpar_id");
					vm = getGeneralService().findByProperty(VMachine.class, "hostElementId", hostId, "instId", String.valueOf(vs.lparId));
					if (vm != null) {
						vs.vmElementId = vm.getElementId();
					}

					vs.state = data.get("state");
					vs.required = data.getBoolean("is_required");
					vs.lparName = data.get("lpar_name");
					vs.adapterType = data.get("adapter_type");
					vs.remoteLparId = data.getInt("remote_lpar_id");
					// A blank remote LPAR name does not overwrite a stored one, unlike in
					// collectPowerVFc.
					if (StringUtils.isNotBlank(data.get("remote_lpar_name"))) {
						vs.remoteLparName = data.get("remote_lpar_name");
					}
					vs.remoteSlotNum = data.getInt("remote_slot_num");
					if (slots.get(vs.slotNum) != null) {
						vs.vhost = (String) slots.get(vs.slotNum).get("name");
					}

					vs.updateTime = Calendar.getInstance().getTime();
					vs.type = VHostVirtualScsi.Type.scsi.toString();
					vs = getGeneralService().saveOrUpdate(vs);
					vsLNew.add(vs);
				}

			}
			this.deleteEntity(vsLOld, vsLNew);
			// The VIOS adapter map is reused for the Fibre Channel pass, so it is not queried
			// again.
			this.collectPowerVFc(hostName, hostId, slots);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors collectPowerVScsi for server-side Fibre Channel adapters, tagging rows with the fc
	 * type. No VMachine link is made here.
	 */
	public void collectPowerVFc(String hostName, Long hostId, Map<Integer, Map<String, Object>> slots) {
		String cmd = "lshwres -r virtualio -m %s --rsubtype fc --level lpar  |grep adapter_type=server,";
		try {
			ArrayList<String> rtns = getSession().execute(String.format(cmd, hostName));

			List<VHostVirtualScsi> vsLOld = getGeneralService().findByParentId(VHostVirtualScsi.class, "hostElementId", hostId, "type", VHostVirtualScsi.Type.fc.toString());
			List<VHostVirtualScsi> vsLNew = new ArrayList<VHostVirtualScsi>();
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				if (data != null) {
					List<VHostVirtualScsi> found = getGeneralService().findByProperties(VHostVirtualScsi.class, new String[] { "hostElementId", "lparId", "slotNum" },
							new Object[] { hostId, data.getInt("lpar_id"), data.getInt("slot_num") });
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
					if (slots.get(vs.slotNum) != null) {
						vs.vhost = (String) slots.get(vs.slotNum).get("name");
					}
					vs.updateTime = Calendar.getInstance().getTime();
					vs.type = VHostVirtualScsi.Type.fc.toString();
					vs = getGeneralService().saveOrUpdate(vs);
					vsLNew.add(vs);
				}

			}
			this.deleteEntity(vsLOld, vsLNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line is cut at its first comma. The name is the value after '=' with any parenthesised
	 * suffix removed, and the VLAN ids are the value after '=' in the rest, with quotes removed.
	 * For example a=SW(x),b="1,2" gives name SW and vlanIds 1,2. Switches no longer listed are not
	 * removed.
	 */
	public void collectPowerVSwitch(String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype vswitch -m %s";
		try {
			ArrayList<String> rtns = getSession().execute(String.format(cmd, hostName));

			for (String rtn : rtns) {
				log.info(String.format("VHostSwitch:%s", rtn));
				Integer inx = rtn.indexOf(",");
				String swstr = rtn.substring(0, rtn.indexOf(","));
				rtn = rtn.substring(inx + 1);
				String[] sws = swstr.split("=");
				String name = sws[1].replaceAll("\\(\\w*\\)", "");
				String idstr = rtn.replaceAll("\"", "");
				String[] ids = idstr.split("=");

				VHostSwitch vsw = getGeneralService().findByNameAndParentId(VHostSwitch.class, name, "hostElementId", hostId);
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

	/**
	 * Virtual Ethernet adapters are keyed by MAC address alone, without a host filter, and the
	 * host id is set only when a row is created. The vswitch and VMachine lookups rely on those
	 * rows having been stored earlier in collectHost.
	 */
	public void collectPowerVNet(String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype eth -m %s  --level lpar";
		try {
			ArrayList<String> rtns = getSession().execute(String.format(cmd, hostName));
			List<VHostVirtualEthernet> nowL = new ArrayList<VHostVirtualEthernet>();
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);

				String mac = data.get("mac_addr");
				VHostVirtualEthernet net = getGeneralService().findByProperty(VHostVirtualEthernet.class, "macAddress", mac);
				if (net == null) {
					net = new VHostVirtualEthernet();
					net.hostElementId = hostId;
					net.macAddress = mac;
				}
				net.vmName = data.get("lpar_name");
				net.vmId = data.getInt("lpar_id");
				net.slotNum = data.getInt("slot_num");

				net.ieeeVirtuaLEth = data.getInt("ieee_virtual_eth");
				net.vswitch = data.get("vswitch");
				VHostSwitch vsw = getGeneralService().findByNameAndParentId(VHostSwitch.class, net.vswitch, "hostElementId", hostId);
				net.vswitchId = vsw.elementId;
				VMachine vm = getGeneralService().findByNameAndParentId(VMachine.class, net.vmName, "hostElementId", hostId);
				net.vmElementId = vm.elementId;

				// The name joins the slot, IEEE flag, port VLAN, additional VLANs, trunk priority,
				// required flag and vswitch with '/', leaving an empty segment for each missing
				// optional value. For example 2, 1, 1, none, 1, true, SW gives "2/1/1//1/true/SW".
				StringBuffer sb = new StringBuffer();
				sb.append(data.get("slot_num")).append("/");
				sb.append(data.get("ieee_virtual_eth")).append("/");
				sb.append(data.get("port_vlan_id")).append("/");
				String val = data.get("addl_vlan_ids");
				if (val != null) {
					sb.append(val).append("/");
				} else {
					sb.append("/");
				}
				val = data.get("trunk_priority");
				if (val != null) {
					sb.append(val).append("/");
				} else {
					sb.append("/");
				}
				val = data.get("is_required");
				if (val != null) {
					sb.append(val).append("/");
				} else {
					sb.append("/");
				}
				val = data.get("vswitch");
				if (val != null) {
					sb.append(val);
				}
				net.name = sb.toString();
				net.portVlanId = Integer.parseInt(data.get("port_vlan_id"));
				net.updateTime = Calendar.getInstance().getTime();
				net.trunkPriority = data.getInt("trunk_priority");
				// The required flag is derived from the trunk priority being exactly 1, not from
				// the is_required attribute.
				if ((data.getInt("trunk_priority") != null) && (data.getInt("trunk_priority") == 1)) {
					net.required = true;
				} else {
					net.required = false;
				}
				net = getGeneralService().saveOrUpdate(net);
				nowL.add(net);
			}
			List<VHostVirtualEthernet> oldL = getGeneralService().findByParentId(VHostVirtualEthernet.class, "hostElementId",
					hostId);
			deleteEntity(oldL, nowL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Image collection needs a NIM session and is skipped when there is none. Images are keyed by
	 * name plus NIM host and are never removed.
	 */
	public void collectImage() {

		log.info("Start to collect nim");
		try {
			SSHSession s = this.getNimSession();
			if (s == null) {
				return;
			}

			List<String> rtns = s.execute("lsnim -t mksysb");
			for (String rtn : rtns) {
				// Tabs become spaces and double spaces are collapsed once. Longer runs that remain
				// are still handled by the regex split, whose first token is the image name.
				rtn = rtn.trim().replaceAll("\t", " ").replaceAll("  ", " ");
				String[] tokens = rtn.split(this.delims, 20);
				String imgName = tokens[0];
				VImage img = getGeneralService().findByNameAndParentId(VImage.class, imgName, "host", s.getHost());
				if (img == null) {
					img = new VImage();
					img.setName(imgName);
					img.setVmType("powervm");
					img.setOsName("AIX");
					img.setHost(s.getHost());
				}
				List<String> lines = s.execute(String.format("lsnim -l %s", imgName));
				for (String line : lines) {
					// Only attribute lines are used: lines with no '=', or with '=' first, are
					// skipped. Only the part between the first and second '=' is taken as the
					// value.
					if (line.indexOf("=") <= 0) {
						continue;
					}
					String[] pairs = line.split("=");
					if (pairs[0].trim().equalsIgnoreCase("oslevel_r")) {
						img.setOsLevel(pairs[1].trim());
					} else if (pairs[0].trim().equalsIgnoreCase("location")) {
						img.setLocation(pairs[1].trim());
					}
				}
				img.setUpdateDate(Calendar.getInstance().getTime());
				this.getGeneralService().saveOrUpdate(img);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PV lines are comma-separated with the name first. Each later field goes to setPvToPv along
	 * with its position, so that method decides which property each position sets.
	 */
	public void collectPV(VHost host) {
		try {
			PowerCommand cmd = new PowerCommand(getSession());
			PowerData vios = cmd.getOneVios(host.getName());
			String viosName = vios.get("name");
			ManagedSystemService mss = ManagedSystemService.getManagedSystemService(getSession());
			ArrayList<String> pvAL = mss.collectPV(host.getName(), viosName);
			String[] pvs = null;

			Map<String, Long> pvSize = mss.collectPVSize(host.getName(), viosName);
			List<String> pvFree = mss.collectPVFree(host.getName(), viosName);

			List<VHostPV> pvLNew = new ArrayList<VHostPV>();
			for (String pvA : pvAL) {
				if (StringUtils.isNotBlank(pvA)) {
					pvs = pvA.split(",");
					VHostPV pv = null;
					String pvname = pvs[0];
					pv = getGeneralService().findByProperty(VHostPV.class, "name", pvname, "hostElementId", host.getElementId());
					if (pv == null) {
						pv = new VHostPV();
					}
					pv.name = pvname;

					for (int i = 1; i < pvs.length; i++) {
						mss.setPvToPv(pv, i, pvs[i]);
					}
					// A volume is free when its name is in the free list. Capacity comes from the
					// size map and becomes null when the name is missing there.
					pv.setFree(pvFree.contains(pv.name));
					pv.setCapacity(pvSize.get(pv.name));
					pv.setHostElementId(host.getElementId());
					pv.setUpdateTime(Calendar.getInstance().getTime());
					log.info(pvA);
					pv = getGeneralService().saveOrUpdate(pv);
					pvLNew.add(pv);
				}
			}
			List<VHostPV> pvOld = getGeneralService().findByParentId(VHostPV.class, "hostElementId", host.getElementId());
			this.deleteEntity(pvOld, pvLNew);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps LPAR state text case-insensitively: Running, Not Activated and Suspend map to their
	 * power states, and any other value maps to other.
	 */
	public PowerStatus getState(String state) {
		PowerStatus s = PowerStatus.other;
		if (state.equalsIgnoreCase("Running")) {
			s = PowerStatus.poweredOn;
		} else if (state.equalsIgnoreCase("Not Activated")) {
			s = PowerStatus.poweredOff;
		} else if (state.equalsIgnoreCase("Suspend")) {
			s = PowerStatus.suspended;
		}
		return s;
	}

}
