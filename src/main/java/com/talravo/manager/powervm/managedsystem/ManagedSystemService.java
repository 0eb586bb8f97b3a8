/*
 * Runs HMC command-line tools over an SSHSession to inspect and change VIOS storage and I/O. It
 * lists physical and logical volumes, free disks, volume groups, I/O slots and NPIV ports, and
 * maps virtual Fibre Channel adapters. Most templates wrap a VIOS command in viosvrcmd, filled in
 * with the managed-system name and VIOS partition name. Output requested with "-fmt ," comes back
 * as comma-separated lines, which the methods split by hand. Managed-system listing and aggregated
 * metrics go instead to an internal HmcManagedSystemService that uses REST. setSessionId is empty
 * here, so this class never switches that delegate to a provider's session.
 */
package com.talravo.manager.powervm.managedsystem;

import static com.talravo.manager.powervm.service.command.PowerCommand.inQuotes;
import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.commons.session.SSHSession;
import com.talravo.commons.utils.TimeTools;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostPV;
import com.talravo.model.vm.VHostPhysicalSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManagedSystemService implements ManagerdSystemServiceInter {

    private Log log = LogFactory.getLog(ManagedSystemService.class);


    /**
     * 创建虚拟磁盘
     */
    final String createLV = "viosvrcmd -m %s -p %s -c \"mklv  %s %sG\"";
    /**
     * Unlike the other templates, the partition here is fixed to "VIOS". Only the managed system
     * and the LV name are filled in.
     */
    final String removeLV = "viosvrcmd   -m  %s  -p VIOS -c \"rmlv  -f  %s\"";

    /**
     * Construction goes through the static factories. This one stores the SSH session that every
     * command method uses.
     */
    ManagedSystemService(SSHSession session) {
        super();
        this.session = session;
    }

    /**
     * Leaves session null, so the SSH-based methods need an instance made by the session-taking
     * factory.
     */
    ManagedSystemService() {

    }

    public static ManagedSystemService getManagedSystemService(SSHSession session) {

        return new ManagedSystemService(session);
    }

    public static ManagedSystemService getManagedSystemService() {
        return new ManagedSystemService();
    }

    /**
     * 查询vios物理磁盘
     */
    final String lspv = "viosvrcmd -m %s -p %s -c \"lspv -fmt ,\"";

    /**
     * Returns the output lines of lspv unparsed. Failures are printed and rethrown.
     */
    public ArrayList<String> collectPV(String host, String vios) throws Exception {
        String lspvCmd = String.format(lspv, host, vios);

        log.info(String.format("lspv:%s", lspvCmd));
        ArrayList<String> pvL = null;
        try {
            pvL = this.getSession().execute(lspvCmd);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return pvL;
    }

    public ArrayList<Map<String, String>> collectVNetwork(String host) {
        // The command text comes from the "collectVNetwork" template in PowerCmdUtil, filled from
        // the host map.
        Map<String, String> values = PowerCmdUtil.buildMap(host);
        String command = PowerCmdUtil.buildCmd("collectVNetwork", values);
        log.info(String.format("collectVNetwork:%s", command));
        ArrayList<Map<String, String>> vns = null;
        try {
            // On failure the exception is printed and the method returns null instead of throwing.
            vns = this.getSession().getMap(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vns;
    }


    /**
     * 物理磁盘size
     */
    final String lspvsize = "viosvrcmd -m %s -p %s -c \"lspv -size -fmt ,\"";

    /**
     * Each line is split on commas; field 0 becomes the key and field 2 is parsed as a long. For
     * example, "hdisk1,abc,51200" maps hdisk1 to 51200.
     */
    public Map<String, Long> collectPVSize(String host, String vios) throws Exception {
        String lspvCmd = String.format(lspvsize, host, vios);
        log.info(String.format("lspvsize :%s", lspvCmd));
        Map<String, Long> pvM = new HashMap<String, Long>();
        ArrayList<String> pvL = null;
        try {
            pvL = this.getSession().execute(lspvCmd);
            String[] pvs = null;
            for (String pv : pvL) {
                pvs = pv.split(",");
                // Lines with fewer than three fields are skipped. A non-numeric third field throws
                // NumberFormatException, which is rethrown and aborts the whole call.
                if (pvs.length > 2) {
                    pvM.put(pvs[0], Long.parseLong(pvs[2]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return pvM;
    }

    /**
     * 空闲物理磁盘
     */
    final String lspvFree = "viosvrcmd -m %s -p %s -c \"lspv -free -fmt ,\"";

    public List<String> collectPVFree(String host, String vios) throws Exception {
        String lspvCmd = String.format(lspvFree, host, vios);
        List<String> pvM = new ArrayList<String>();
        ArrayList<String> pvL = null;
        try {
            pvL = this.getSession().execute(lspvCmd);
            pvL = this.getSession().execute(lspvCmd);
            String[] pvs = null;
            for (String pv : pvL) {
                pvs = pv.split(",");
                // Keeps only the first field with no length check, so a blank line adds an empty
                // string.
                pvM.add(pvs[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return pvM;
    }

    /**
     * 查询空闲逻辑磁盘
     */
    final String freeLv = "viosvrcmd -m %s -p %s -c \"lslv -free -fmt ,\"";

    /**
     * Groups free logical volumes by volume group, giving vg to (lv to size). For example,
     * "lv01,20,rootvg" yields {rootvg: {lv01: 20}}.
     */
    public Map<String, Map<String, Long>> getFreeLv(String host, String vios) {
        String cmd = String.format(freeLv, host, vios);
        Map<String, Map<String, Long>> vgM = new HashMap<String, Map<String, Long>>();
        try {
            ArrayList<String> freelvA = this.getSession().execute(cmd);
            String[] ss = null;
            String vgName = null;
            for (String s : freelvA) {
                if (StringUtils.isNotBlank(s)) {
                    ss = s.split(",");
                    // Only lines with exactly three fields count. A repeated LV name within one VG
                    // overwrites the earlier size.
                    if (ss.length == 3) {
                        vgName = ss[2].replace("\n", "");
                        Map<String, Long> vg = vgM.get(vgName);
                        if (vg == null) {
                            vg = new HashMap<String, Long>();
                            vgM.put(vgName, vg);
                        }
                        vg.put(ss[0], Long.parseLong(ss[1]));
                    }
                }
            }
            return vgM;
        } catch (Exception e) {
            // After a failure the map built so far is returned, so results may be partial rather
            // than empty.
            e.printStackTrace();
        }
        return vgM;
    }

    final String lvByVg = "viosvrcmd -m %s -p %s -c \"lsvg -lv %s -fmt ,\"";

    /**
     * Returns null if the command fails.
     */
    public ArrayList<String> getLvByVg(String host, String vios, String vg) {
        String cmd = String.format(lvByVg, host, vios, vg);
        try {
            return this.getSession().execute(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 查询物理IO插槽
     */
    final String ioslot = "lshwres -r io --rsubtype slot -m %s";

    @SuppressWarnings("unused")
    public ArrayList<String> getManagedSystemSolt(String host) {
        String cmd = String.format(ioslot, host);
        log.info(String.format("getManagedSystemSolt:%s", cmd));
        try {
            // Raw lshwres output lines; null on failure.
            return this.getSession().execute(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The match is case-sensitive, and anything that is neither Ethernet nor Gigabit gives null.
     * des must not be null.
     */
    public String getSlotType(String des) {
        if (des.contains("Ethernet")) {
            return VHostPhysicalSlot.SlotType.eth.toString();
        } else if (des.contains("Gigabit")) {
            return VHostPhysicalSlot.SlotType.eth.toString();
        }
        return null;
    }

    /**
     * 设置物理磁盘信息
     */
    public void setPvToPv(VHostPV pv, int i, String value) {
        // Column indexes 1, 2 and 3 map to instId, vg and state; any other index, including 0, is
        // ignored.
        if (i == 1) {
            pv.setInstId(value);
        } else if (i == 2) {
            pv.setVg(value);
        } else if (i == 3) {
            pv.setState(value);
        }
    }

    @Override
    public void setSessionId(Provider provider) {

    }

    @Override
    public JSONObject getManagerSystems() {
        // Delegates to the REST service, which uses the session of whatever thread is calling.
        return rest.getManagerSystems();
    }

    public JSONArray getManagerSystems(JSONObject feed) {
        return feed.getJSONArray("entry");
    }

    final String managedsystem = "ManagedSystem:ManagedSystem";

    /**
     * Same fallback logic as the REST class's version, but this one parses the timestamp with
     * format2 and never reads systemTime.
     */
    @SuppressWarnings({"unused", "unchecked"})
    public List<VHost> getVHostAll820(Date systemTime) {
        List<VHost> hl = new ArrayList<VHost>();
        JSONObject root = getManagerSystems();
        log.debug(String.format("hosts :%s", root));
        JSONObject f = root.getJSONObject("feed");
        try {
            // A single-object "entry" makes this throw, and the catch block turns that object into
            // one VHost.
            JSONArray mss = f.getJSONArray("entry");
            JSONObject ms = null;
            log.info(f.get("updated"));
            JSONObject co = null;
            Date curTime = TimeTools.getCalendar(TimeTools.format2,
                    (String) f.get("updated")).getTime();
            for (int i = 0; i < mss.length(); i++) {
                ms = mss.getJSONObject(i);
                co = ms.getJSONObject("content").getJSONObject(managedsystem);
                String name = (String) co.getJSONObject("SystemName").get("content");
                String uuid = (String) ms.get("id");
                VHost h = new VHost();
                h.setName(name);
                h.setInstId(uuid);
                h.setUpdateTime(curTime);
                hl.add(h);
            }
            return hl;
        } catch (Exception e) {
            JSONObject ms = f.getJSONObject("entry");
            log.info(f.get("updated"));
            JSONObject co = null;
            Date curTime = TimeTools.getCalendar(TimeTools.format2,
                    (String) f.get("updated")).getTime();
            co = ms.getJSONObject("content").getJSONObject(managedsystem);
            String name = (String) co.getJSONObject("SystemName").get("content");
            String uuid = (String) ms.get("id");
            VHost h = new VHost();
            h.setName(name);
            h.setInstId(uuid);
            h.setUpdateTime(curTime);
            hl.add(h);
        }
        return hl;
    }

    /**
     * 查询NPIV端口
     */
    final String nports = "viosvrcmd -m %s -p %s -c \"lsnports -fmt ,\"";

    /**
     * Returns raw lsnports lines. Errors propagate to the caller.
     */
    public ArrayList<String> nports(String m, String p) throws Exception {
        String command = String.format(nports, m, p);
        log.info(String.format("nports:%s", command));
        return this.getSession().execute(command);
    }

    /**
     * NPIV
     */
    final String aNPIV = "viosvrcmd -m %s -p %s -c \"vfcmap -vadapter %s -fcp %s\"";

    public void fcmap(String host, String vios, String vfchost, String fcs) throws Exception {
        // The host, adapter and port are shell-quoted, and the last two are also wrapped with
        // inQuotes because they sit inside the double-quoted -c argument.
        String cmd = String.format(aNPIV, shellQuote(host), vios, inQuotes(shellQuote(vfchost)), inQuotes(shellQuote(fcs)));
        log.info(String.format("aNPIV:%s", cmd));
        this.getSession().execCmd(cmd);
    }

    @Override
    public JSONObject aggregatedMetrics(String uuid, Calendar startTime, Calendar endTime) {
        // Passes the window to the REST delegate, which does the zone conversion and the two-step
        // fetch.
        return rest.aggregatedMetrics(uuid, startTime, endTime);
    }

    @Override
    public JSONObject getSystem() {
        // This implementation provides no console information.
        return null;
    }

    /**
     * Set only by the one-argument constructor.
     */
    SSHSession session;

    /**
     * Each instance has its own delegate, and the delegate's session is still per thread.
     */
    HmcManagedSystemService rest = new HmcManagedSystemService();//HMC REST 会话(powervm_hmc_* 配置)

    private SSHSession getSession() {
        return session;
    }

}
