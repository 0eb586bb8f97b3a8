/*
 * Runs VIOS logical-volume commands through an HMC SSH session: lists active VIOS partitions,
 * creates, extends and removes logical volumes, and maps a volume to a virtual SCSI adapter with
 * mkvdev. Each command is built with viosvrcmd templates in which the managed-system name and
 * volume or adapter names are shell-quoted and the VIOS partition name is inserted as given. addLv
 * chains createLV and makeDevMap, and the single-argument removeLV first calls getViosServer to
 * pick a partition. All methods share the one session passed to the factory method.
 */
package com.talravo.manager.powervm.vios;

import static com.talravo.manager.powervm.service.command.PowerCommand.inQuotes;
import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViosService {

	private Log log = LogFactory.getLog(ViosService.class);

	/**
	 * Capacity is inserted as a whole number with a G suffix, so 20 becomes "20G".
	 */
	final String createLV = "viosvrcmd -m %s -p %s -c \"mklv  %s %sG\"";

	public String createLV(String host, String viosServer, String vgName, Integer capacity) throws Exception {

		String cmd = String.format(createLV, shellQuote(host), viosServer, inQuotes(shellQuote(vgName)), capacity);
		try {
			log.info(String.format("create lv  :%s", cmd));
			// The command's output is returned as the new volume's name; addLv relies on this to
			// map the volume.
			return getSession().execCmd(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			// The thrown exception carries only the command text; the original cause is printed,
			// not chained.
			throw new Exception(String.format("create lv fail:%s", cmd));
		}
	}

	final String removeLV = "viosvrcmd   -m  %s  -p %s -c \"rmlv  -f  %s\"";

	public void removeLV(String host, String vios, String lv) throws Exception {

		String cmd = String.format(removeLV, shellQuote(host), vios, inQuotes(shellQuote(lv)));
		log.info(String.format("remove lv  :%s", cmd));

		getSession().execCmd(cmd);

	}

	public void removeLV(String host, String lv) throws Exception {

		// Uses the first active VIOS returned for the host; with none active, get(0) throws
		// IndexOutOfBoundsException.
		List<PowerData> vioss = getViosServer(host);
		String vios = vioss.get(0).get("name");
		String cmd = String.format(removeLV, shellQuote(host), vios, inQuotes(shellQuote(lv)));
		log.info(String.format("remove lv  :%s", cmd));

		getSession().execCmd(cmd);

	}


	SSHSession session;

	/**
	 * Instances are created through getViosService, which wraps the given session without checking
	 * it.
	 */
	ViosService(SSHSession session) {
		this.session = session;
	}

	public static ViosService getViosService(SSHSession session) {
		return new ViosService(session);
	}

	/**
	 * Each output line is parsed into PowerData; lines that do not parse are skipped, and
	 * partitions whose rmc_state is not "active" are logged and left out. On any exception the
	 * list collected so far is returned, so a failure looks like fewer or no VIOS partitions.
	 */
	public List<PowerData> getViosServer(String hostName) {
		String name = null;
		List<PowerData> result = new ArrayList<PowerData>();
		try {
			Map<String, String> values = PowerCmdUtil.buildMap(hostName);
			ArrayList<String> rtns = session.getStandardOutput(PowerCmdUtil.getCmd(PowerCmdUtil.getViosCmd(), values));
			for (String s : rtns) {
				PowerData pd = PowerData.fromString(s);
				if (pd != null) {
					name = pd.get("name");
					if ("active".equalsIgnoreCase(pd.get("rmc_state"))) {
						result.add(pd);
					} else {
						log.error(String.format("{%s} viosserver is not active", name));
					}
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	final String expandLv = "viosvrcmd -m %s -p %s -c \"extendlv  %s   %sG\"";

	public String expandLv(String hostName, String vio, String lvName, Integer sizeG) throws Exception {
		String cmd = String.format(expandLv, shellQuote(hostName), vio, inQuotes(shellQuote(lvName)), sizeG);
		String rtn = session.execCmd(cmd);
		log.info(String.format("expandLv:%s:%s", cmd, rtn));
		// Blank output is normalised to null.
		if (StringUtils.isNotBlank(rtn)) {
			return rtn;
		}
		return null;
	}

	final String makeDevMap = "viosvrcmd -m %s -p %s -c \"mkvdev -vdev %s -vadapter %s\"";

	public String makeDevMap(String hostName, String vio, String lvName, String scsiName, String devName)
			throws Exception {
		// Only the volume and adapter names go into the mkvdev command.
		String cmd = String.format(makeDevMap, shellQuote(hostName), vio, inQuotes(shellQuote(lvName)), inQuotes(shellQuote(scsiName)));
		String rtn = session.execCmd(cmd);
		log.info(String.format("makeVdev:%s:%s", cmd, rtn));
		if (StringUtils.isNotBlank(rtn)) {
			return rtn;
		}
		return null;
	}

	public String addLv(String hostName, PowerData vios, PowerData lpar, String vgName, String scsiName,Integer capacity, String lvname) throws Exception {
		String viosName = vios.get("name");
		// A null lvname means a new volume of the given capacity is created in vgName; otherwise
		// the existing volume is mapped as is.
		if (lvname == null)
			lvname = createLV(hostName, viosName, vgName, capacity);
		makeDevMap(hostName, viosName, lvname, scsiName, null);
		return lvname;
	}
	
	public void addPv(String hostName, PowerData vios, PowerData lpar, String scsiName, String pvname) throws Exception {
		// A physical volume is mapped with the same mkvdev command as a logical volume, without
		// creating anything first.
		makeDevMap(hostName, vios.get("name"), pvname, scsiName , null);
	}
	final String lspv = "viosvrcmd -m %s -p %s -c \"lspv \"";
	
	/**
	 * 获取lv的名称列表
	 * @param viosId vios的id
	 */
	public List<String> getLvs(String host, Integer viosId, String vadapter) throws Exception{
		List<String> result =new ArrayList<String>();
		// The VIOS is selected by numeric id; a null viosId throws NullPointerException.
		Map<String, String> values = PowerCmdUtil.buildMapForViosById(host,viosId.toString());
		values.put("vadapter",vadapter);
		String cmd = PowerCmdUtil.buildCmd("vios_lvs_lsmap", values);
		String rtn = getSession().execCmd(cmd);
		if(StringUtils.isNotBlank(rtn)){
			// The output is treated as a comma-separated list of volume names; blank output
			// returns an empty list.
			for(String s:rtn.split(","))
				result.add(s);
			return result;
		}
		return result;
	}

	private SSHSession getSession() {
		return session;
	}

}
