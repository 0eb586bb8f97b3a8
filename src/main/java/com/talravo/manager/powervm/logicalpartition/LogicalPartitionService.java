/*
 * Builds console command lines from format templates and runs them over one SSH session, to change
 * a partition's memory, processors and adapters or to read its slots, status and reference code.
 * Most methods pass the managed-system name through shellQuote, add the partition id and values,
 * log the command, then execute it. Virtual network changes take two steps: a live chhwres change,
 * then a chsyscfg edit of the partition's default profile, found through PowerCommand.getLparById.
 * Read methods turn output lines into PowerData with PowerData.fromString.
 */
package com.talravo.manager.powervm.logicalpartition;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.manager.powervm.service.command.PowerCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogicalPartitionService {

	/**
	 * Constant names are written into the -o option through toString, so each must stay the single
	 * letter the command expects.
	 */
	public enum operation {
		a,// 增加
		r,// 移除
		m,// 移动
	}

	private Log log = LogFactory.getLog(LogicalPartitionService.class);
	/**
	 * Every command in this class runs on this session; getSession returns the same field that
	 * several methods read directly.
	 */
	SSHSession session;

	LogicalPartitionService(SSHSession session) {
		this.session = session;
	}

	/**
	 * Returns a new service on each call, wrapping the given session.
	 */
	public static LogicalPartitionService getLogicalPartitionProfileService(
			SSHSession session) {
		return new LogicalPartitionService(session);

	}

	final String changeMem = "chhwres -r mem -m %s -o %s --id %s -q %s -w 5";

	/**
	 * 增加或者减少lpar中的内存
	 * 
	 * @param host
	 * @param op
	 * @param lparId
	 * @param capacity
	 * @throws Exception
	 */
	public void changeMem(String host, operation op, String lparId,
			Long capacity) throws Exception {
		// For host sys1, op a, lparId 5 and capacity 1024 this yields chhwres -r mem -m <quoted
		// sys1> -o a --id 5 -q 1024 -w 5.
		String cmd = String.format(changeMem, shellQuote(host), op.toString(), lparId,
				capacity);
		log.info(String.format("change mem :%s", cmd));
		getSession().execCmd(cmd);
	}

	final String changeCpuUnit = "chhwres -r proc -m %s -o %s --id %s --procunits %s";

	public void changeCpuUnit(String host, operation op, String lparId,
			Float proc) throws Exception {
		String cmd = String.format(changeCpuUnit, shellQuote(host), op.toString(), lparId,
				proc);
		log.info(String.format("changeCpuUnit :%s", cmd));
		getSession().execCmd(cmd);
	}

	final String changeCpu = "chhwres -r proc -m %s -o %s --id %s --procs %s";

	public void changeCpu(String host, operation op, String lparId,
			Integer proc) throws Exception {
		String cmd = String.format(changeCpu, shellQuote(host), op.toString(), lparId, proc);
		log.info(String.format("changeCpu :%s", cmd));
		getSession().execCmd(cmd);
	}

	/**
	 * The comma after lpar_id=%s in the grep keeps id 1 from also matching lines for ids 12 or 13.
	 */
	final String HwresLs = "lshwres -r virtualio -m  %s  --rsubtype slot --level lpar |grep lpar_id=%s,";

	/**
	 * 查询可用的slot
	 * 
	 * @param host
	 * @param lparId
	 * @return
	 * @throws Exception
	 */

	@Deprecated
	public PowerData getHWresSlot(String host, String lparId) throws Exception {
		String cmd = String.format(HwresLs, shellQuote(host), lparId);
		log.info(String.format("HwresLs :%s", cmd));
		ArrayList<String> rns = getSession().execute(cmd);
		PowerData data = null;
		// Only the first non-blank line is parsed; with no such line the method returns null.
		for (String rn : rns) {
			if (StringUtils.isNotBlank(rn)) {
				data = PowerData.fromString(rn);
				break;
			}
		}
		return data;
	}

	final String addNic = "chhwres -r virtualio -m %s -o a --id %s --rsubtype eth -s %s -a \"ieee_virtual_eth=0,port_vlan_id=%s,is_trunk=0\"";

	public void addNic(String host, String lparId, String vlanIds)
			throws Exception {
		// A null list would print as the word null inside the command, so it becomes empty
		// instead.
		if (vlanIds == null)
			vlanIds = "";
		// The next free slot is read before the add, and the same value goes into both the live
		// adapter and the profile entry.
		PowerData hs = getHWresSlot(host, lparId);
		String cmd = String.format(addNic, shellQuote(host), lparId,
				hs.get("next_avail_virtual_slot"), vlanIds);
		log.info(String.format("addNic :%s", cmd));
		getSession().execCmd(cmd);

		PowerCommand pcm = new PowerCommand(getSession());
		PowerData lpar = pcm.getLparById(host, lparId);
		// 持久化到配置中
		cmd = String.format(createNet, shellQuote(host), hs.get("next_avail_virtual_slot"),
				vlanIds, 0, lpar.get("default_profile"), lparId);
		// The profile entry reads slot/0/vlans//0/0, in the slot, ieee, port VLAN, additional
		// VLANs, trunk and required order that tansEth reads back.
		String rtn = session.execCmd(cmd);
		log.info(String.format("create-net:%s:%s", cmd, rtn));

	}

	final String createNet = "chsyscfg -r prof -m %s -i virtual_eth_adapters+=%s/0/%s//0/%s,name=%s,lpar_id=%s";

	public void createNet(String host, String lparId, String lparName,
			String vlans, Integer isRequire) throws Exception {
		// Unlike addNic, a missing VLAN list here defaults to 1.
		if (vlans == null)
			vlans = "1";
		PowerData hs = getHWresSlot(host, lparId);
		String cmd = String.format(createNet, shellQuote(host),
				hs.get("next_avail_virtual_slot"), vlans, isRequire, lparName,
				lparId);
		String rtn = session.execCmd(cmd);
		log.info(String.format("create-net:%s:%s", cmd, rtn));
	}

	final String operatePhyNic = "chhwres -r io -m %s -o %s --id %s -l %s";

	/**
	 * 添加或者移除一个物理网卡
	 * 
	 * @param host
	 * @param op
	 * @param lparId
	 * @param drcIndex
	 * @throws Exception
	 */
	public void operatePhyNic(String host, operation op, String lparId,
			String drcIndex) throws Exception {
		String cmd = String.format(operatePhyNic, shellQuote(host), op.toString(), lparId,
				drcIndex);
		log.info(String.format("operatePhyNic :%s", cmd));
		getSession().execCmd(cmd);
	}

	final String removeNic = "chhwres -r virtualio -m %s -o r --id %s --rsubtype eth -s %s";

	public void removeNic(String host, String lparId, String port, String name)
			throws Exception {
		// port fills the -s slot option; the live adapter is removed before its profile entry.
		String cmd = String.format(removeNic, shellQuote(host), lparId, port);
		log.info(String.format("removeNic :%s", cmd));
		getSession().execCmd(cmd);

		PowerCommand pcm = new PowerCommand(getSession());
		PowerData lpar = pcm.getLparById(host, lparId);
		removeNet(host, lparId, lpar.get("default_profile"), name, port);

	}

	public void removeNet(String host, String lparId, String profName,
			String name, String port) throws Exception {
		String cmd = "chsyscfg -r prof -m %s -i virtual_eth_adapters-=%s,name=%s,lpar_id=%s";
		// name is the entry removed from virtual_eth_adapters of profile profName.
		cmd = String.format(cmd, shellQuote(host), name, profName, lparId);
		String rtn = session.execCmd(cmd);
		log.info(String.format("removeNet:%s:%s", cmd, rtn));
	}

	/**
	 * 查询一个虚拟机
	 * 
	 * @param hostName
	 * @param lpar_id
	 * @return
	 */
	public PowerData getLpar(String hostName, String lpar_id) {
		String cmd = "lssyscfg -r lpar -m %s --filter  \"lpar_ids=%s\"";
		PowerData pd = null;
		// Any failure is printed and the method returns null, so callers must check for it.
		try {
			cmd = String.format(cmd, shellQuote(hostName), lpar_id);
			String rtn = session.execCmd(cmd);
			log.info(String.format("%s:%s", cmd, rtn));
			pd = PowerData.fromString(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pd;
	}

	public String getRefCode(String hostName, String lpar_id) throws Exception {
		String result = "";
		// The lsrefcode command comes from a PowerCmdUtil template filled with host and partition
		// id; blank output yields an empty string.
		Map<String, String> values = PowerCmdUtil.buildMapByLparId(hostName,
				lpar_id);
		String cmd = PowerCmdUtil.buildCmd("lsrefcode", values);
		String rtn = session.execCmd(cmd);
		if (StringUtils.isNotBlank(rtn)) {
			return rtn;
		}
		return result;
	}

	public SSHSession getSession() {
		return session;
	}

}
