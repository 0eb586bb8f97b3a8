/*
 * Reads and edits partition profiles and virtual I/O mappings by running console commands on the
 * session inherited from PowerBaseService. Profile edits are chsyscfg calls that either set
 * processor and memory values outright or raise or lower one desired value by an amount. List
 * queries parse each output line into PowerData, skipping lines that read none. Virtual I/O server
 * lookups run lsmap through viosvrcmd on a given server partition and split its comma-formatted
 * output. Device removal unloads media before rmvdev when the device name carries the cdMark
 * prefix.
 */
package com.talravo.manager.powervm.logicalpartition.profile;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.service.PowerBaseService;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.model.vm.VAdapter;
import com.talravo.model.vm.VHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogicalPartitionProfileService extends PowerBaseService {

	private Log log = LogFactory.getLog(LogicalPartitionProfileService.class);
	/**
	 * Prefix of target device names that removeVTD passes to unloadopt before removing them.
	 */
	final String cdMark = "vtopt";

	LogicalPartitionProfileService(SSHSession session) {
		super(session);
	}

	public static LogicalPartitionProfileService getLogicalPartitionProfileService(
			SSHSession session) {
		return new LogicalPartitionProfileService(session);

	}

	final String reconfigLpar = "chsyscfg -m %s -r prof -i \"min_procs=%s,min_proc_units=%s,desired_procs=%s,desired_proc_units=%s,max_procs=%s,max_proc_units=%s,min_mem=%s,desired_mem=%s,max_mem=%s,name=%s,lpar_id=%s\"";

	public void reconfigLpar(String host, PowerData lparProf, String profName,
			Integer min_procs, Float min_proc_units, Integer cpu,
			Float cpu_units, Integer max_procs, Float max_proc_units,
			Long min_mem, Long mem, Long max_mem) throws Exception {
		// The partition id comes from the profile data; cpu, cpu_units and mem fill the desired
		// values between each min and max, and all nine values are set in one command.
		String lparId = lparProf.get("lpar_id");
		String cmd = String.format(reconfigLpar, shellQuote(host), min_procs,
				min_proc_units, cpu, cpu_units, max_procs, max_proc_units,
				min_mem, mem, max_mem, profName, lparId);
		log.info("reconfig  lpar :".concat(cmd));
		getSession().execCmd(cmd);
	}

	final String adddesired_proc_units = "chsyscfg -m %s -r prof -i \"desired_proc_units+=%s,name=%s,lpar_id=%s\"";

	public void adddesired_proc_units(String host, PowerData lparProf,
			String profName, Float cpu_units) throws Exception {
		String lparId = lparProf.get("lpar_id");
		// += changes the value relative to its current one, so a desired value of 1.0 with
		// cpu_units 0.5 becomes 1.5.
		String cmd = String.format(adddesired_proc_units, shellQuote(host), cpu_units, profName, lparId);
		log.info("adddesired_proc_units  lpar :".concat(cmd));
		getSession().execCmd(cmd);
	}

	final String reducedesired_proc_units = "chsyscfg -m %s -r prof -i \"desired_proc_units-=%s,name=%s,lpar_id=%s\"";

	public void reducedesired_proc_units(String host, PowerData lparProf,
			String profName, Float cpu_units) throws Exception {
		String lparId = lparProf.get("lpar_id");
		// -= lowers it the same way, so 1.5 with cpu_units 0.5 becomes 1.0.
		String cmd = String.format(reducedesired_proc_units, shellQuote(host), cpu_units, profName, lparId);
		log.info("reducedesired_proc_units  lpar :".concat(cmd));
		getSession().execCmd(cmd);
	}

	final String adddesiredmem = "chsyscfg -m %s -r prof -i \"desired_mem+=%s,name=%s,lpar_id=%s\"";

	public void adddesiredmem(String host, PowerData lparProf,
			String profName, Long mem) throws Exception {
		String lparId = lparProf.get("lpar_id");
		// Adds mem to the profile's desired memory rather than replacing it.
		String cmd = String.format(adddesiredmem, shellQuote(host), mem,
				profName, lparId);
		log.info("adddesiredmem  lpar :".concat(cmd));
		getSession().execCmd(cmd);
	}

	final String reducedesiredmem = "chsyscfg -m %s -r prof -i \"desired_mem-=%s,name=%s,lpar_id=%s\"";

	public void reducedesiredmem(String host, PowerData lparProf,
			String profName, Long mem) throws Exception {
		String lparId = lparProf.get("lpar_id");
		String cmd = String.format(reducedesiredmem, shellQuote(host), mem,
				profName, lparId);
		log.info("reducedesiredmem  lpar :".concat(cmd));
		getSession().execCmd(cmd);
	}

	final String lparProf = "lssyscfg -r prof -m %s";

	public List<PowerData> getAllLparProf(VHost host) {
		List<PowerData> result = new ArrayList<PowerData>();
		try {
			String cmd = String.format(lparProf, shellQuote(host.getName()));
			log.info(String.format("getAllLparProf:%s", cmd));
			ArrayList<String> rtns = session.execute(cmd);
			// Every line is parsed, blank ones included; on failure the list holds whatever was
			// parsed before the error.
			for (String rtn : rtns) {
				PowerData pd = PowerData.fromString(rtn);
				result.add(pd);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	final String aLparProf = "lssyscfg -r prof -m %s --filter \"lpar_ids=%s\"";

	public PowerData getLparProf(String hostname, String lparId) {
		PowerData pd = null;
		try {
			String cmd = String.format(aLparProf, shellQuote(hostname), lparId);
			String rtn = session.execCmd(cmd);
			log.info(String.format("%s:%s", cmd, rtn));
			// The whole output is parsed as one record; failures are printed and leave null.
			pd = PowerData.fromString(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pd;
	}

	public String getAvailVScsiSlot(String hostname, String lparId) {
		PowerData lparProf = getLparProf(hostname, lparId);
		// Only the first comma-separated adapter entry is used, and its fifth slash-separated
		// field is returned: for a/b/c/d/e/f the result is e. A blank list gives null.
		String adpterN = lparProf.get("virtual_scsi_adapters");
		if (StringUtils.isNotBlank(adpterN)) {
			String[] adpters = adpterN.split(",");
			if (adpters.length > 0) {
				return adpters[0].split("/")[4];
			}
		}
		return null;
	}

	final String getVScsis = "lshwres -r virtualio -m  %s  --rsubtype scsi --level lpar | grep  remote_lpar_id=%s,";

	/**
	 * 查询虚拟机的VScsi
	 */
	public List<PowerData> getVScsis(String host, String lparId)
			throws Exception {
		// The trailing comma in the grep keeps remote_lpar_id=1 from matching 12 or 15.
		String cmd = String.format(getVScsis, shellQuote(host), lparId);
		log.info(String.format("getVScsis:%s", cmd));
		ArrayList<String> rn = getSession().execute(cmd);
		List<PowerData> vscsis = new ArrayList<PowerData>();
		for (String r : rn) {
			// Output lines reading none, in any letter case, are skipped rather than parsed.
			if (!r.equalsIgnoreCase("none")) {
				PowerData pd = PowerData.fromString(r);
				vscsis.add(pd);
			}
		}
		return vscsis;
	}

	/**
	 * 获取所有的虚拟网卡
	 */
	public List<PowerData> getVEth(String host, String lparId) throws Exception {
		// The command text comes from the PowerCmdUtil template named getVEths, filled with host
		// and partition id.
		Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId);
		String cmd = PowerCmdUtil.buildCmd("getVEths", values);
		log.info(String.format("getVEth:%s", cmd));
		ArrayList<String> rn = getSession().execute(cmd);
		List<PowerData> veths = new ArrayList<PowerData>();
		for (String r : rn) {
			if (!r.equalsIgnoreCase("none")) {
				PowerData pd = PowerData.fromString(r);
				veths.add(pd);
			}
		}
		return veths;
	}

	final String getVFcs = "lshwres -r virtualio -m  %s  --rsubtype fc --level lpar  | grep  remote_lpar_id=%s,";

	/**
	 * 查询虚拟机的VFc
	 */
	public List<PowerData> getVFc(String host, String lparId) throws Exception {
		String cmd = String.format(getVFcs, shellQuote(host), lparId);
		log.info(String.format("getVFcs:%s", cmd));
		ArrayList<String> rn = getSession().execute(cmd);
		List<PowerData> vfcs = new ArrayList<PowerData>();
		for (String r : rn) {
			if (!r.equalsIgnoreCase("none")) {
				PowerData pd = PowerData.fromString(r);
				vfcs.add(pd);
			}
		}
		return vfcs;
	}

	final String backingDevice = "viosvrcmd -m %s --id %s -c \"lsmap -vadapter %s -field backing -fmt ,\"";

	/**
	 * 根据虚拟接口得到后端
	 * 
	 * @param host
	 * @param viosId
	 * @param vadapter
	 * @return
	 * @throws Exception
	 */
	public String[] getbackingDevice(String host, String viosId, String vadapter)
			throws Exception {
		String cmd = String.format(backingDevice, shellQuote(host), viosId, vadapter);
		log.info(String.format("backingDevice:%s", cmd));
		// lsmap with -fmt , returns fields separated by commas, which are split into the array;
		// blank output gives null instead of an empty array.
		String r = getSession().execCmd(cmd);
		if (StringUtils.isBlank(r))
			return null;
		return r.split(",");
	}

	final String getVTD = "viosvrcmd -m %s --id %s -c \"lsmap -vadapter %s -field VTD -fmt ,\"";

	/**
	 * 根据虚拟接口得到VTD
	 * 
	 * @param host
	 * @param viosId
	 * @param vadapter
	 * @return
	 * @throws Exception
	 */
	public String[] getVTD(String host, String viosId, String vadapter)
			throws Exception {
		String cmd = String.format(getVTD, shellQuote(host), viosId, vadapter);
		log.info(String.format("getVTD:%s", cmd));
		// Same parsing as getbackingDevice: comma split, null on blank output.
		String r = getSession().execCmd(cmd);
		if (StringUtils.isBlank(r))
			return null;
		return r.split(",");
	}

	/**
	 * Copies a positional array onto the given adapter and returns it, in the order slot, ieee
	 * flag, port VLAN, additional VLANs, trunk flag, required flag, name. For the flags, 0 means
	 * false and any other value true. A shorter array leaves later fields untouched, and entries
	 * past the seventh are ignored.
	 */
	public VAdapter tansEth(String[] data, VAdapter adpater) {
		adpater.setType(VAdapter.Type.eth.toString());
		for (int i = 0; i < data.length; i++) {
			if (i == 0)
				adpater.setSlotNum(data[0]);
			else if (i == 1) {
				if (data[1].equals("0")) {
					adpater.setIs_ieee(false);
				} else
					adpater.setIs_ieee(true);
			} else if (i == 2) {
				adpater.setPortVlanId(data[2]);
			} else if (i == 3) {
				adpater.setAdditionalVlanIds(data[3]);
			} else if (i == 4) {
				if (data[4].equals("0"))
					adpater.setIsTrunk(false);
				else
					adpater.setIsTrunk(true);
			} else if (i == 5) {
				if (data[5].equals("0"))
					adpater.setIsRequired(false);
				else
					adpater.setIsRequired(true);
			} else if (i == 6)
				adpater.setName(data[6]);
		}
		return adpater;
	}

	final String removeVTD = "viosvrcmd -m %s --id %s -c \"rmvdev -vtd %s\"";

	public void removeVTD(String host, String viosId, String vtd)
			throws Exception {
		// The rmvdev command is built first but runs only after unloadopt has released media from
		// devices named with the cdMark prefix.
		String cmd = String.format(removeVTD, shellQuote(host), viosId, vtd);
		if (vtd.startsWith(cdMark))
			unloadopt(host, viosId, vtd);
		log.info(String.format("removeVTD :%s", cmd));
		getSession().execCmd(cmd);
	}

	final String unloadopt = "viosvrcmd -m %s --id %s -c \"unloadopt -release -vtd %s\"";

	public void unloadopt(String host, String viosId, String vtd)
			throws Exception {
		// Releases the media loaded on the target device through viosvrcmd; removeVTD calls this
		// for cdMark devices.
		String cmd = String.format(unloadopt, shellQuote(host), viosId, vtd);
		log.info(String.format("unloadopt :%s", cmd));
		getSession().execCmd(cmd);
	}

}
