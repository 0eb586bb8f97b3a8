/*
 * Drives a remote virtualization console over one SSH session: each public method builds a shell
 * command, runs it, and turns the text it prints into a state string, a PowerData record, a
 * VHostVG, a slot map or an adapter name. Most commands come from PowerCmdUtil templates filled
 * from a String map that starts with host and partition or VIOS keys; a few older, deprecated
 * methods assemble the command text here with shellQuote and inQuotes. Client partitions are wired
 * to a VIOS in a fixed order: find a free VIOS slot, create the adapter, add it to both partition
 * profiles, then map a device onto it. Many methods print and swallow exceptions and return null,
 * so callers must check results; others throw, or check the command output and throw.
 */
package com.talravo.manager.powervm.service.command;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.exception.LparStartExcption;
import com.talravo.manager.powervm.exception.NetbootExcption;
import com.talravo.manager.powervm.exception.VIOSNotFoundException;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.util.PowerUtil;
import com.talravo.manager.powervm.vios.ViosService;
import com.talravo.model.vm.VHostVG;
import com.talravo.model.vm.VHostVirtualScsi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PowerCommand {

    private Log log = LogFactory.getLog(PowerCommand.class);


    /**
     * Shell text that prints the exit status of the last command run in the shell.
     */
    final String isSucessCmd = "echo $?";

    /**
     * Exit status text that the shell reports for a successful command.
     */
    final String successMark = "0";

    /**
     * printf template with one %s placeholder; its output is assigned to a shell variable named
     * command.
     */
    String viosCommand = "command=`printf \"%s\"`";

    /**
     * Every command in this class runs through this session: execute is used where a list of
     * strings is wanted, and execCmd where a single string is wanted.
     */
    private SSHSession session;

    public PowerCommand(SSHSession session) {
        this.session = session;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell treats
     * the whole value as one literal word. Example: it's becomes 'it'\''s'. A null value becomes
     * the text 'null'.
     */
    public static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    // for a word inside a double-quoted argument, e.g. the -c command of viosvrcmd
    public static String inQuotes(String value) {
        // Puts a backslash before each backslash, double quote, dollar sign and backtick. Example:
        // a$b"c becomes a\$b\"c. Plain names such as 'vm1lv' pass through unchanged.
        return String.valueOf(value).replaceAll("[\\\\\"$`]", "\\\\$0");
    }

    public SSHSession getSession() {
        return session;
    }

    /**
     * Replaces the connection; every later call on this object uses the new session.
     */
    public void setSession(SSHSession session) {
        this.session = session;
    }

    /**
     * The grep keeps only the output lines that contain "base". Each kept line is logged and then
     * returned.
     */
    public List<String> lshmc_v() throws Exception {
        List<String> rtns = getSession().execute("lshmc -V | grep base");
        for (String rtn : rtns) {
            log.info(String.format("Displays HMC version information {%s}", rtn));
        }
        return rtns;
    }

    /**
     * Returns the console's network settings as printed, and logs each line.
     */
    public List<String> lshmc_n() throws Exception {
        List<String> rtns = getSession().execute( "lshmc -n");
        for (String rtn : rtns) {
            log.info(String.format("Displays HMC network settings {%s}", rtn));
        }
        return rtns;
    }

    /**
     * Polls getLparState up to 120 times, 5 seconds apart, which allows roughly 10 minutes in all.
     * It returns as soon as the state matches, ignoring case. A null state ends the polling early.
     * Running out of tries and a null state both throw.
     */
    public void waitForPowerState(String hostName, String vmName, String state) throws LparStartExcption {
        try {
            for (int i = 0; i < 120; i++) {
                String s = getLparState(hostName, vmName);
                if (s == null) {
                    break;
                }
                if (s.equalsIgnoreCase(state)) {
                    return;
                } else {
                    Thread.sleep(5000);
                }
            }
            // Thrown inside the try, so the catch below catches it and throws a new
            // LparStartExcption carrying the same message.
            throw new LparStartExcption(String.format("host{%s},lpar{%s} start fail!", hostName, vmName));
        } catch (Exception e) {
            e.printStackTrace();
            throw new LparStartExcption(e.getMessage());
        }

    }

    /**
     * Fills the partition-lookup template with host and partition name and parses the
     * single-string reply. It returns null when the reply has no "state" field or when any
     * exception occurs, and waitForPowerState treats that null as a failure.
     */
    public String getLparState(String hostName, String vmName) {
        try {
            Map<String, String> values = PowerCmdUtil.buildMap();
            values.put(PowerCmdUtil.hostName_key, hostName);
            values.put(PowerCmdUtil.lparName_key, vmName);
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getgetLparCmd(), values);
            String rtn = session.execCmd(cmd);
            PowerData pd = PowerData.fromString(rtn);
            if (!pd.has("state")) {
                return null;
            }
            return pd.get("state").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the reply of the MAC lookup template and returns the trimmed "mac_addr" value. Any
     * exception during the lookup is printed and yields null.
     */
    public String getLparMac(String hostName, String vmName) {
        try {
            Map<String, String> values = PowerCmdUtil.buildMap(hostName, vmName);
            String rtn = session.execCmd(PowerCmdUtil.getCmd(PowerCmdUtil.getLparMacCmd(), values));
            PowerData pd = PowerData.fromString(rtn);
            return pd.get("mac_addr").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getVios throws on an empty list, so get(0) is never reached with no entries.
     */
    public PowerData getOneVios(String hostName) throws VIOSNotFoundException {
        List<PowerData> vioss = getVios(hostName);
        return vioss.get(0);
    }

    /**
     * Returns the "name" field of the first VIOS that getVios reports.
     */
    public String getOneViosName(String hostName) throws VIOSNotFoundException {
        PowerData vios = getOneVios(hostName);
        return vios.get("name");
    }

    /**
     * Delegates the listing to ViosService on this object's session. An empty result is turned
     * into VIOSNotFoundException rather than returned.
     */
    public List<PowerData> getVios(String hostName) throws VIOSNotFoundException {
        ViosService service = ViosService.getViosService(getSession());
        List<PowerData> result = service.getViosServer(hostName);
        if (result.isEmpty()) {
            throw new VIOSNotFoundException(hostName);
        }
        return result;
    }

    /**
     * Looks up a partition by name and logs both the command and its reply. On any exception it
     * returns null.
     */
    public PowerData getLpar(String hostName, String lparName) {
        PowerData pd = null;
        try {
            Map<String, String> values = PowerCmdUtil.buildMap(hostName, lparName);
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getgetLparCmd(), values);
            String rtn = session.execCmd(cmd);
            log.info(String.format("%s:%s", cmd, rtn));
            pd = PowerData.fromString(rtn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pd;
    }

    /**
     * Same as getLpar, but the map is keyed by partition id and the id-based template is used.
     * createScsiAdapter and powerOnVmById read "name" and "default_profile" from this record.
     */
    public PowerData getLparById(String hostName, String lparId) {
        PowerData pd = null;
        try {
            Map<String, String> values = PowerCmdUtil.buildMapByLparId(hostName, lparId);
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getLparByIdCmd(), values);
            String rtn = session.execCmd(cmd);
            log.info(String.format("%s:%s", cmd, rtn));
            pd = PowerData.fromString(rtn);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pd;
    }

    /**
     * Reads the partition's profile record through the profile template. On failure it returns
     * null.
     */
    public PowerData getLparProf(String hostName, String lparName) {
        PowerData pd = null;
        try {
            Map<String, String> values = PowerCmdUtil.buildMap(hostName, lparName);
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getLparProfCmd(), values);
            String rtn = session.execCmd(cmd);
            log.info(String.format("%s:%s", cmd, rtn));
            pd = PowerData.fromString(rtn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pd;
    }

    /**
     * Asks the first VIOS of the host for its volume groups and copies each returned string into
     * an array slot. If any step throws, vgs is still null and null is returned.
     */
    public String[] getHostVgs(String hostName) throws Exception {
        String[] vgs = null;
        try {
            String vio = getOneViosName(hostName);
            Map<String, String> values = PowerCmdUtil.buildMapForViosByName(hostName, vio);
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getHostVgsCmd(), values);
            ArrayList<String> rtns = session.execute(cmd);
            vgs = new String[rtns.size()];
            for (int i = 0; i < rtns.size(); i++) {
                vgs[i] = rtns.get(i);
            }
            return vgs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vgs;
    }

    /**
     * Fills the volume-group template for the first VIOS and splits the one-line reply on commas.
     */
    public VHostVG getHostVg(String hostName, String vgName) throws Exception {

        VHostVG vg = null;
        try {
            String vio = getOneViosName(hostName);

            Map<String, String> values = PowerCmdUtil.buildMapForViosByName(hostName, vio);
            values.put(PowerCmdUtil.vgName_key, vgName);
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getHostVgCmd(), values);

            String rtn = session.execCmd(cmd);
            log.info(String.format("%s:%s", cmd, rtn));
            // Fields 0 to 2 hold the name, instance id and state. The first whitespace-separated
            // word of field 3 is the partition size, field 5 holds the total partitions and field
            // 7 the free partitions. Example: "128 megabyte(s)", "500" and "100" give ppSize 128,
            // capacity 64000 and freeSpace 12800, all in the unit of ppSize.
            String[] vals = rtn.split(",");
            // A reply with fewer than 8 fields, such as an error message, gives null instead of a
            // half-read record.
            if (vals.length < 8) {
                return null;
            }

            vg = new VHostVG();
            vg.name = vals[0];
            vg.instId = vals[1];
            vg.vgState = vals[2];
            String ppsize = null;
            // StringUtils.split with no separator splits on whitespace, so the unit text after the
            // number is dropped.
            String[] pSize = StringUtils.split(vals[3]);
            if (pSize.length > 0) {
                ppsize = pSize[0];
                vg.ppSize = Long.valueOf(ppsize);
            }

            String size = null;
            String[] tSize = StringUtils.split(vals[5]);
            if (tSize.length > 0) {
                size = tSize[0];
                vg.capacity = Long.valueOf(size) * vg.ppSize;
            }
            String[] fSize = StringUtils.split(vals[7]);
            if (fSize.length > 0) {
                size = fSize[0];
                vg.freeSpace = Long.valueOf(size) * vg.ppSize;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return vg;
    }
    
    /**
     * Scans the "lsmap" rows for this VIOS and picks the first adapter whose partition id, read as
     * hex from field 3, is 0. It returns that adapter's name and its slot number.
     */
    public VHostVirtualScsi getAviableScsiAdapter(String hostName,String vio) throws Exception {
    	VHostVirtualScsi s = new VHostVirtualScsi();
        String vhost  =null;
        String slot =null;
    	try {
            Map<String,String> values = PowerCmdUtil.buildMapForViosByName(hostName,vio);
            String cmd = PowerCmdUtil.buildCmd( "lsmap", values);
            ArrayList<String> rtns = session.execute( cmd);
            for (String rtn:rtns) {
                String[] vms = rtn.trim().split(",");
                // Rows with 5 or fewer comma fields are skipped.
                if (vms.length > 5) {
                    vhost = vms[0];
                    slot = vms[1];
                    Integer lparId = PowerUtil.parseIntFromHex(vms[3].trim());
                    // On a match, vhost and slot are kept. On a mismatch, vhost is reset below, so
                    // after the loop vhost is non-null only when a matching row was found.
                    if ((lparId==0)) {
                       break;
                    };
                    vhost = null;
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        // A failed command leaves vhost null too, so both an error and a search with no match end
        // in this exception.
        if(vhost==null) {
            throw new Exception("Faild to find SCSI Adapter");
        }
            
        s.name =vhost;
        // Keeps the text after "-C" in a location code. Example: "X-V1-C15" becomes "15", which is
        // then parsed as the slot number.
        if (slot.indexOf("-C") !=-1) {
            slot = slot.substring(slot.indexOf("-C")+2);
        }
        s.slotNum =Integer.valueOf(slot);
		return s;
    }
    
    

    /**
     * Builds one map from slot number to slot details, merging the SCSI rows with the NPIV FC map
     * and then the network map. Because putAll replaces existing keys, a network entry overrides
     * an FC entry, and an FC entry overrides a SCSI entry for the same slot.
     */
    public Map<Integer, Map<String, Object>> getAllScsiAdapter(String hostName, Integer viosId) throws Exception {
        Map<Integer, Map<String, Object>> slots = new HashMap<>();
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(hostName, viosId.toString());
            String vioscmd = PowerCmdUtil.buildCmd("lsmapAllScsiAdapter", values);
            log.info(String.format("exeCmd:%s", vioscmd));

            ArrayList<String> rtns = session.execute(vioscmd);
            for (String rtn : rtns) {
                String[] columns = rtn.trim().split(",");
                // parseScsiAdapter fills slots in place. If it throws on a bad row, the catch ends
                // the loop, the rows after it are not read, and the FC and network slots are still
                // merged below.
                parseScsiAdapter(columns, slots);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //fc
        slots.putAll(getAllNpivFc(hostName, viosId));
        //net
        slots.putAll(getAllNet(hostName, viosId));
        return slots;
    }

    /**
     * Lists the VIOS network adapters and reads their rows with parseScsiAdapter. On failure it
     * returns whatever was parsed before the exception.
     */
    public Map<Integer, Map<String, Object>> getAllNet(String hostName, Integer viosId) throws Exception {
        Map<Integer, Map<String, Object>> slots = new HashMap<>();
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(hostName, viosId.toString());
            String vioscmd = PowerCmdUtil.buildCmd("getAllNet", values);
            log.info(String.format("exeCmd:%s", vioscmd));

            ArrayList<String> rtns = session.execute(vioscmd);
            for (String rtn : rtns) {
                String[] columns = rtn.trim().split(",");
                parseScsiAdapter(columns, slots);
            }
            return slots;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slots;
    }

    /**
     * Lists the VIOS virtual FC adapters in the same row format and parses them the same way. A
     * failure returns the partial map.
     */
    public Map<Integer, Map<String, Object>> getAllNpivFc(String hostName, Integer viosId) throws Exception {
        Map<Integer, Map<String, Object>> slots = new HashMap<>();
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(hostName, viosId.toString());
            String vioscmd = PowerCmdUtil.buildCmd("getAllNpivFc", values);
            log.info(String.format("exeCmd:%s", vioscmd));

            ArrayList<String> rtns = session.execute(vioscmd);

            for (String rtn : rtns) {
                String[] columns = rtn.trim().split(",");
                parseScsiAdapter(columns, slots);
            }
            return slots;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slots;
    }


    /**
     * Returns the lowest slot from 11 to 299 that has no SCSI, FC or network entry. Example: with
     * slots 11, 12 and 14 taken, it returns 13. If all of them are taken, it returns 100.
     */
    public Integer getAvalibleSlotNum(String hostName, Integer viosId) throws Exception {
        //get all slots
        Map<Integer, Map<String, Object>> slots = getAllScsiAdapter(hostName, viosId);
        //find the first free slot
        for (int i = 11; i < 300; i++) {
            if (slots.get(i) == null) {
                return i;
            }
        }
        return 100;
    }


    /**
     * Same parsing as parseScsiAdapter: it needs exactly two columns, a location code and a device
     * name, and stores the entry under its slot number.
     */
    public Map<String, Object> parseNetAdapter(String[] columns, Map<Integer, Map<String, Object>> slots) {
        if (columns == null) {
            return null;
        }
        if (columns.length != 2) {
            return null;
        }

        Map<String, Object> slot = new HashMap<>();
        slot.put("lable", columns[0]);
        Integer slotNum = Integer.valueOf(columns[0].split("-")[2].replace("C", ""));
        slot.put("num", slotNum);
        slot.put("name", columns[1]);
        slots.put(slotNum, slot);
        return slot;

    }


    /**
     * Needs exactly two columns; any other count returns null and the row is not recorded. The
     * slot number is the third "-" piece of column 0 with every C removed. Example:
     * "X-V1-C12,vhost0" gives slot 12, named vhost0, with lable "X-V1-C12". A location with fewer
     * pieces or non-numeric text throws to the caller.
     */
    public Map<String, Object> parseScsiAdapter(String[] columns, Map<Integer, Map<String, Object>> slots) {
        if (columns == null) {
            return null;
        }
        if (columns.length != 2) {
            return null;
        }

        Map<String, Object> slot = new HashMap<>();
        slot.put("lable", columns[0]);
        Integer slotNum = Integer.valueOf(columns[0].split("-")[2].replace("C", ""));
        slot.put("num", slotNum);
        slot.put("name", columns[1]);
        // A later row with the same slot number replaces the earlier one.
        slots.put(slotNum, slot);
        return slot;
    }

    /**
     * Runs the FC adapter template with the VIOS slot and the client partition id. The command
     * output is only logged. The adapter name is then read back with getAdapterBySlot, which
     * returns null if the lookup fails.
     */
    public String createFcAdapter(String host, Integer slotNum, Integer viosId, Integer lpar_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapForViosById(host, viosId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.lparId_key, lpar_id.toString());
        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.createFcAdapterCmd(), values);

        log.info(String.format("createScsiAdapter cmd:%s", cmd));

        ArrayList<String> result = session.execute( cmd);

        log.info(String.format("createScsiAdapter result:%s", result));

        return getAdapterBySlot(host, viosId, slotNum);
    }

    /**
     * Creates the VIOS-side SCSI adapter and then records the pairing in both profiles. The client
     * profile gets lparSlot matched to the VIOS slotNum. The VIOS default profile gets the same
     * pair, with lparSlot as the remote slot. Finally the adapter name is read back by slot.
     */
    public String createScsiAdapter(String host, Integer slotNum, Integer viosId, Integer lpar_id, String lparSlot) throws Exception {
        if (lparSlot == null) {
            // Without a client slot, slot "2" is used for the client side.
            lparSlot = "2";
        }
        Map<String, String> values = PowerCmdUtil.buildMapForViosById(host, viosId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.lparId_key, lpar_id.toString());
        values.put(PowerCmdUtil.lparSlot_key, lparSlot);
        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.createScsiAdapterCmd(),values);
        log.info(String.format("createScsiAdapter cmd:%s", cmd));
        ArrayList<String> result = session.execute( cmd);
        log.info(String.format("createScsiAdapter result:%s", result));

        // The client partition's name is needed for its profile update, and the VIOS record
        // supplies its default profile name. Both come from live id lookups.
        PowerData lpar = getLparById(host, String.valueOf(lpar_id));

        addLparProf(host, lparSlot, slotNum, lpar_id, lpar.get("name"), viosId);

        PowerData vios = getLparById(host, viosId.toString());

        addViosProf(host, slotNum, lpar_id, lparSlot, vios.get("default_profile"), viosId);

        return getScsiNameBySlot(host, viosId, slotNum);
    }

    /**
     * Reads the adapter at a VIOS slot and returns the third comma field of the reply with
     * newlines removed. A blank reply or a failed command yields null.
     */
    public String getAdapterBySlot(String host, Integer viosId, Integer slotNum) throws Exception {
        String rs = null;
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(host, viosId.toString());
            values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
            String vioscmd = PowerCmdUtil.getCmd(PowerCmdUtil.getAdapterBySlotCmd(), values);

            log.info(String.format("exeCmd:\n%s", vioscmd));

            rs = session.execCmd(vioscmd);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtils.isBlank(rs)) return null;

        return rs.replace("\n", "").split(",")[2];
    }


    /**
     * Returns the first comma field of the reply for the given VIOS slot, or null when the reply
     * is blank or the command failed.
     */
    public String getScsiNameBySlot(String host, Integer viosId, Integer slotNum) {
        String rs = null;
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(host, viosId.toString());
            values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
            String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getScsiNameBySlotCmd(), values);
            log.info(String.format("getScsiNameBySlot is {%s}", cmd));
            rs = session.execCmd(cmd);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtils.isBlank(rs)) return null;
        return rs.split(",")[0];
    }

    /**
     * Adds a SCSI slot entry to the VIOS profile that names the client partition and its remote
     * slot. The profile name is stored under viosName_key. Failures are not caught here.
     */
    public void addViosProf(String host, Integer slotNum, Integer lparId, String remoteslot, String viosProfileName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.remoteslot_key, remoteslot);

        values.put(PowerCmdUtil.viosName_key, viosProfileName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.addViosProfCmd(), values);

        log.info(String.format("addViosProf:%s", cmd));
        session.execute( cmd);

    }

    /**
     * Takes the same inputs as addViosProf and fills the removal template.
     */
    public void removeViosProf(String host, Integer slotNum, Integer lparId, String remoteslot, String viosProfileName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());

        values.put(PowerCmdUtil.remoteslot_key, remoteslot);

        values.put(PowerCmdUtil.viosName_key, viosProfileName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.removeViosProfCmd(), values);

        log.info(String.format("removeViosProf:%s", cmd));
        session.execute( cmd);
    }

    /**
     * Fills the template from addLparProfHBACmd with the slot, the VIOS profile name under
     * viosName_key and the VIOS id. No remote slot or partition name is set.
     */
    public void addViosProfHBA(String host, Integer slotNum, Integer lparId, String viosProfileName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());

        values.put(PowerCmdUtil.viosName_key, viosProfileName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.addLparProfHBACmd(), values);

        log.info(String.format("addViosProf:%s", cmd));
        session.execute( cmd);
    }

    /**
     * Fills the template from removeparProfHBACmd with the VIOS profile name under viosName_key
     * and the VIOS id.
     */
    public void removeViosProfHBA(String host, Integer slotNum, Integer lparId, String viosProfileName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.viosName_key, viosProfileName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());
        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.removeparProfHBACmd(), values);
        log.info(String.format("addViosProf:%s", cmd));
        session.execute( cmd);
    }

    /**
     * Adds to the client partition's profile a slot entry that pairs localslot with the VIOS
     * slotNum. The output is ignored, and the command is logged only after it ran without
     * throwing.
     */
    public void addLparProf(String host, String localslot, Integer slotNum, Integer lparId, String lparName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.localslot_key, localslot);
        values.put(PowerCmdUtil.lparName_key, lparName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.addLparProfCmd(),values);

        session.execCmd( cmd);

        log.info(String.format("addLparProf:%s", cmd));

    }

    /**
     * Reverses addLparProf with the same keys, through the removal template. The output is
     * ignored.
     */
    public void removeLparProf(String host, String localslot, Integer slotNum, Integer lparId, String lparName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.localslot_key, localslot);
        values.put(PowerCmdUtil.lparName_key, lparName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.removeparProfCmd(), values);

        session.execCmd( cmd);

        log.info(String.format("removeLparProf:%s", cmd));
    }

    /**
     * Client-side HBA entry: slot, partition name and VIOS id, with no local slot. The output is
     * ignored.
     */
    public void addLparProfHBA(String host, Integer slotNum, Integer lparId, String lparName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.lparName_key, lparName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.addLparProfHBACmd(), values);

        session.execCmd( cmd);
        log.info(String.format("addLparProf:%s", cmd));
    }

    /**
     * Removes the client-side HBA entry with the same keys as addLparProfHBA.
     */
    public void removeparProfHBA(String host, Integer slotNum, Integer lparId, String lparName, Integer vios_id) throws Exception {

        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
        values.put(PowerCmdUtil.lparName_key, lparName);
        values.put(PowerCmdUtil.viosId_key, vios_id.toString());

        String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.removeparProfHBACmd(), values);

        session.execCmd( cmd);
        log.info(String.format("removeLparProf:%s", cmd));
    }

    public void createLpar(String host, String vmname, Integer slotNum, Float cpu_units, Integer cpu, Integer max_procs, Float max_proc_units, Long mem, Long max_mem) throws Exception {

        // Fixed attributes include shared, uncapped processors, a minimum of 1 processor and 0.1
        // units, 512 minimum memory and 20 virtual slots. The partition name also serves as the
        // profile name.
        String createVM = "mksyscfg -r lpar -m %s -i name=\"%s\",lpar_env=aixlinux,auto_start=0,profile_name=\"%s\",max_virtual_slots=20,proc_mode=shared,min_procs=1,min_proc_units=0.1,desired_procs=%s,desired_proc_units=%s,max_procs=%s,max_proc_units=%s,sharing_mode=uncap,uncap_weight=127,min_mem=512,desired_mem=%s,max_mem=%s,conn_monitoring=1,boot_mode=norm";

        // Arguments fill the placeholders in order. Example: cpu=2 and cpu_units=0.5 give
        // desired_procs=2,desired_proc_units=0.5. The host is shell-quoted; the name is escaped
        // for the double quotes it sits in.
        createVM = String.format(createVM, shellQuote(host), inQuotes(vmname), inQuotes(vmname), cpu, cpu_units, max_procs, max_proc_units, mem, max_mem);

        log.info(String.format("make vm:%s", createVM));

        String rtn = session.execCmd( createVM);
        log.info(String.format("createVM:%s:%s", createVM, rtn));

        // Success is judged only by silence: any non-blank output counts as failure.
        if (StringUtils.isNotBlank(rtn)) {
            throw new Exception("fail to   createVM");
        }

    }

    /**
     * Template-based variant in which every minimum, desired and maximum value is passed in. The
     * profile name is set to the partition name.
     */
    public void createLpar(String host, String vmname, Integer slotNum, Integer min_procs, Float min_proc_units, Float cpu_units, Integer cpu, Integer max_procs, Float max_proc_units, Long min_mem, Long mem, Long max_mem) throws Exception {
    	Map<String, String> values = PowerCmdUtil.buildMap( host,vmname);
    	 values.put("min_procs", min_procs.toString());
    	 values.put("min_proc_units", min_proc_units.toString());
    	 values.put( "desired_procs", cpu.toString());
    	 values.put("desired_proc_units", cpu_units.toString());
    	 values.put("max_procs", max_procs.toString());
    	 values.put("max_proc_units", max_proc_units.toString());
    	 values.put("min_mem", min_mem.toString());
    	 values.put("desired_mem", mem.toString());
    	 values.put("max_mem", max_mem.toString());
    	 values.put("profileName", vmname);
    	
        String createVM = PowerCmdUtil.buildCmd( "createLpar",values);

        log.info(String.format("make vm:%s", createVM));

        String rtn = session.execCmd( createVM);
        log.info(String.format("createVM:%s:%s", createVM, rtn));

        // Any non-blank output fails, and that output becomes the exception message.
        if (StringUtils.isNotBlank(rtn)) {
            throw new Exception(rtn);
        }

    }

    /**
     * Adds a virtual network adapter for the partition on the given VLAN. VLAN "1" is used when
     * none is given, and isRequire is passed as its decimal text.
     */
    public void createNet(String host, Integer lparId, String lparName,String vlanId,Integer isRequire) throws Exception {
    	if(vlanId==null) {
    		vlanId="1";
    	}
        Map<String, String> values = PowerCmdUtil.buildMapByLparId(host, lparId.toString());
        values.put(PowerCmdUtil.lparName_key, lparName);
        values.put("vlanId", vlanId);
        values.put("isRequire", isRequire.toString());

        String cmd = PowerCmdUtil.buildCmd( "createNet",values);

        String rtn = session.execCmd( cmd);
        log.info(String.format("create-net:%s:%s", cmd, rtn));
        // As with createLpar, any output at all counts as a failure.
        if (StringUtils.isNotBlank(rtn)) {
            throw new Exception("fail to  create net");
        }

    }


    @Deprecated
    public void  powerOnVm(String hostName, String vmName) throws Exception {
        // The partition name is passed both as the partition (-n) and as its profile (-f).
        String cmd = "chsysstate -r lpar -m %s -o on  -n %s -f %s";
        // Every failure is printed and swallowed, so callers get no signal.
        try {
            log.info(String.format(cmd, shellQuote(hostName), shellQuote(vmName), shellQuote(vmName)));
            String rtn = session.execCmd( String.format(cmd, shellQuote(hostName), shellQuote(vmName), shellQuote(vmName)));
            log.info(String.format("powerOnVm result:%s", rtn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void  powerOffVm(String hostName, String vmName) throws Exception {
        // Uses the immediate shutdown option. Failures are printed and swallowed.
        String cmd = "chsysstate -m %s -r lpar -o  shutdown  -n %s --immed";
        try {
            cmd = String.format(cmd, shellQuote(hostName), shellQuote(vmName));
            log.info(cmd);
            String rtn = session.execCmd( cmd);
            log.info(String.format("powerOffVm result:%s", rtn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the partition by id to learn its default profile, then starts it with that profile.
     * The start command's output is only logged. Every exception, including one from the lookup,
     * is rethrown as LparStartExcption.
     */
    public void  powerOnVmById(String hostName, String lpar_id) throws LparStartExcption {
        try {
            PowerData lpar = getLparById(hostName, lpar_id);

            Map<String, String> values = PowerCmdUtil.buildMap();
            values.put(PowerCmdUtil.hostName_key, hostName);
            values.put(PowerCmdUtil.lparId_key, lpar_id);
            values.put("default_profile", lpar.get("default_profile"));
            String cmd = PowerCmdUtil.buildCmd("powerOnVmById", values);
            log.info(String.format("powerOnVmById:%s", cmd));

            String rtn = session.execCmd(cmd);
            log.info(String.format("powerOnVmById result:%s", rtn));
            
            return ;

        } catch (Exception e) {
            e.printStackTrace();
            throw new LparStartExcption(e.getMessage());
        }
    }

    /**
     * Stops the partition by id through the template. Exceptions are printed and not rethrown.
     */
    public void  powerOffVmById(String hostName, String lpar_id) throws Exception {
        try {
            Map<String, String> values = PowerCmdUtil.buildMapByLparId(hostName, lpar_id.toString());
            String cmd = PowerCmdUtil.buildCmd( "powerOffVmById", values);
            log.info(String.format("powerOffVmById:%s", cmd));
            String rtn = session.execCmd( cmd);
            log.info(String.format("powerOffVmById result:%s", rtn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the install server, client MAC, IP and gateway to the net-boot template. Only the
     * command run sits in the try, so only its failures become NetbootExcption; the output is
     * logged, not checked.
     */
    public void netBoot(String hostName, String nimServer, String vmName, String mac, String ip, String gateway) throws NetbootExcption {
        Map<String, String> values = PowerCmdUtil.buildMap(hostName, vmName);
        values.put("nimServer", nimServer);
        values.put("mac", mac);
        values.put("ip", ip);
        values.put("gateway", gateway);
        String cmd = PowerCmdUtil.buildCmd( "netBoot",values);

        try {
            String rtn = session.execCmd( cmd);
            log.info(String.format("netBoot:%s:%s", cmd, rtn));

        } catch (Exception e) {
            e.printStackTrace();
            throw new NetbootExcption(e.getMessage());
        }

    }


    @Deprecated
    public void makeLV(String hostName, String vio, String vmName, String vgName, Integer capacity) throws Exception {
        // Produces viosvrcmd -m <host> -p <vio> -c "mklv -lv <lv> <vg> <n>G". The inner names are
        // single-quoted and then escaped for the surrounding double quotes, while vio is inserted
        // as given.
        String cmd = new StringBuilder()
                .append("viosvrcmd -m %s -p %s -c \"")
                .append("mklv -lv ").append("%s %s %sG\"").toString();
        // Example: vmName web, vgName rootvg and capacity 20 give 'weblv' 'rootvg' 20G inside the
        // -c argument.
        cmd = String.format(cmd, shellQuote(hostName), vio, inQuotes(shellQuote(vmName + "lv")), inQuotes(shellQuote(vgName)), capacity);
        String rtn = session.execCmd( cmd);
        log.info(String.format("makelv:%s:%s", cmd, rtn));

        // Success is decided by a second command, echo $?, whose output must be exactly "0".
        rtn = session.execCmd( "echo $?");
        if (StringUtils.isNotBlank(rtn) && rtn.equalsIgnoreCase("0")) {
            return;
        }

        throw new Exception("fail to  make lv");
    }

    
    
    /**
     * Removes the logical volume named vmName + "lv" on the given VIOS, the one makeLV creates.
     * Failures are printed and swallowed.
     */
    public void removeLV(String hostName, String vio, String vmName) {
        String cmd = "viosvrcmd   -m  %s  -p %s -c \"rmlv  -f  %s\"";
        cmd = String.format(cmd, shellQuote(hostName), vio, inQuotes(shellQuote(vmName + "lv")));
        try {
            String rtn = session.execCmd( cmd);
            log.info(String.format("removeLV:%s:%s", cmd, rtn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the VIOS virtual SCSI adapter at slotNum through the "removeScsi" template. Errors
     * are printed, not thrown.
     */
    public void removeScsi(String hostName,Integer vios_id, Integer slotNum) {
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(hostName, vios_id.toString());
            values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
            String cmd= PowerCmdUtil.buildCmd("removeScsi", values);
            log.info(String.format("delete  scsi : %s", cmd));
            session.execCmd( cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the VIOS adapter at slotNum through the "removeFibreAdapter" template. Errors are
     * swallowed.
     */
    public void removeFibreAdapter(String hostName, Integer vios_id, Integer slotNum) {
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(hostName, vios_id.toString());
            values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
            String cmd= PowerCmdUtil.buildCmd("removeFibreAdapter", values);
            log.info(String.format("delete  removeFibreAdapter : %s", cmd));
            session.execCmd( cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Uses the same "removeFibreAdapter" template as removeFibreAdapter. Only the log text
     * differs.
     */
    public void removeFcAdapter(String hostName, Integer vios_id, Integer slotNum) {
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosById(hostName, vios_id.toString());
            values.put(PowerCmdUtil.slotNum_key, slotNum.toString());
            String cmd= PowerCmdUtil.buildCmd("removeFibreAdapter", values);
            log.info(String.format("delete  scsi : %s", cmd));
            session.execCmd( cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void makeVdev(String hostName, String vio, String vmName) throws Exception {
        String cmd = new StringBuilder().append("viosvrcmd -m ")
                .append("%s").append(" -p %s -c \"mkvdev -vdev ")
                .append("%s").append(" -vadapter %s -dev ")
                .append("%s").append("\"").toString();

        try {
            VHostVirtualScsi vvs = getAviableScsiAdapter(hostName,vio);
            cmd = String.format(cmd, shellQuote(hostName), vio, inQuotes(shellQuote(vmName + "lv")), vvs.name, inQuotes(shellQuote(vmName + "dev")));
            String rtn = session.execCmd( cmd);
            log.info(String.format("makeVdev:%s:%s", cmd, rtn));
            rtn = session.execCmd( "echo $?");
            if (StringUtils.isNotBlank(rtn) && rtn.equalsIgnoreCase("0")) return;
            throw new Exception("fail to  make vdev");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    @Deprecated
    public void makeDevMap(String hostName, String vio, String vmName,String scsiName) {
        String cmd = new StringBuilder().append("viosvrcmd -m ")
                .append(hostName).append(" -p %s -c \"mkvdev -vdev ")
                .append(vmName).append("lv -vadapter %s -dev ")
                .append(vmName).append("dev").append("\"").toString();
        try {
            cmd = String.format(cmd, vio,scsiName);
            String rtn = session.execCmd( cmd);
            log.info(String.format("makeVdev:%s:%s", cmd, rtn));
            StringUtils.isNotBlank(rtn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps a backing device onto a virtual adapter on the named VIOS. Example: the reply "vtscsi0
     * Available" passes. Any other reply, including null, is thrown with that reply as the
     * message. Exceptions are printed and rethrown.
     */
    public void makeVDevMap(String hostName, String vio, String dev,String adpter) throws Exception {
        try {
            Map<String, String> values = PowerCmdUtil.buildMapForViosByName(hostName, vio);
            values.put("vdev",dev);
            values.put("vadapter",adpter);
            String cmd= PowerCmdUtil.buildCmd("makeVDevMap",values);

            String rtn = session.execCmd( cmd);
            log.info(String.format("makeVdev:%s:%s", cmd, rtn));
            // mkvdev answers "<virtual target device> Available"
            if (!StringUtils.endsWith(StringUtils.trim(rtn), " Available")) {
                throw new Exception(rtn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    
    
    /**
     * The vhost argument is stored under the "dev" key of the "removeVdev" template. Failures are
     * printed and swallowed.
     */
    public void removeVdev(String hostName, String vio, String vhost){
        
        try {
    
            Map<String, String> values = PowerCmdUtil.buildMapForViosByName(hostName, vio);
            values.put("dev",vhost);
            String cmd= PowerCmdUtil.buildCmd("removeVdev",values);
            log.info(String.format("removeVdev:%s",cmd));
            String rtn = session.execCmd( cmd);
            log.info(String.format("removeVdev result:%s",rtn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
    
    /**
     * Deletes the partition by name through the "removeLpar" template. Errors are printed, not
     * thrown.
     */
    public void removeLpar(String hostName, String vmName){
        
        try {
    
            Map<String, String> values = PowerCmdUtil.buildMap(hostName, vmName);
            String cmd= PowerCmdUtil.buildCmd("removeLpar",values);
            log.info(String.format("removeLpar:%s",cmd));
            String rtn = session.execCmd( cmd);
            log.info(String.format("removeLpar result:%s",rtn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
    
    /**
     * Lists the partition's virtual-slot data. It returns null when every line is blank, and
     * command failures propagate.
     */
    public PowerData getHWresSlot(String host,String lparId) throws Exception {
    	Map<String, String> values = PowerCmdUtil.buildMapByLparId( host, lparId);
    	String cmd = PowerCmdUtil.buildCmd("getHWresSlot", values);
    	log.info(String.format("HwresLs :%s", cmd));
    	ArrayList<String> rns = session.execute(cmd);
    	// the first non-blank line holds the slot data
    	for(String rn:rns) {
    		 if(StringUtils.isNotBlank(rn)){
    			  return PowerData.fromString(rn);
    		 }
    	}
    	return null;
    }
    
    
    /**
     * Returns the partition's "next_avail_virtual_slot" value. When the lookup fails or finds
     * nothing, it falls back to "2", the same default createScsiAdapter uses.
     */
    public String  getLparNextSlot(String host,String lparId){
    	PowerData pd  = null;
    	try {
			pd = getHWresSlot(host, lparId);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	if(pd!=null) {
    		 return pd.get("next_avail_virtual_slot");
    	}else {
    		return "2";
    	}
    }
    
    
    
    /**
     * Fills the "removeVDev" template, with the device under the "vdev" key. The output is ignored
     * and errors propagate.
     */
    public void removeVDev(String host, String vios,String vdev) throws Exception {
        Map<String, String> values = PowerCmdUtil.buildMapForViosByName(host, vios);
        values.put("vdev", vdev);
    	String cmd = PowerCmdUtil.buildCmd( "removeVDev", values);
    	log.info(String.format("removeVDev :%s", cmd));
    	 session.execCmd(cmd);
    }
    
    /**
     * Fills the "removeDev" template, with the device under the "dev" key. The output is ignored.
     */
    public void removeDev(String host, String vios,String dev) throws Exception {
        Map<String, String> values = PowerCmdUtil.buildMapForViosByName(host, vios);
        values.put("dev", dev);
        String cmd = PowerCmdUtil.buildCmd( "removeDev", values);
        log.info(String.format("removeDev :%s", cmd));
        session.execCmd(cmd);
    }

    
    /**
     * Generic entry point: looks up a template by key, fills it from values, and returns the raw
     * output unchecked.
     */
    public String exucuteCmdbyKey(String cmd_key,Map<String, String> values) throws Exception {
    	String cmd = PowerCmdUtil.buildCmd(cmd_key,values);
    	log.info( String.format("excute cmd is: %s",cmd));
    	return session.execCmd(cmd);    
    }
    
    /**
     * Like exucuteCmdbyKey, but the caller supplies the template text itself, which getCmd fills
     * from values.
     */
    public   String exucuteCmd(String cmd,Map<String, String> values) throws Exception {
        cmd = PowerCmdUtil.getCmd(cmd,values);
        log.info( String.format("excute cmd is: %s",cmd));
        return session.execCmd(cmd);
    }
    
    
}
