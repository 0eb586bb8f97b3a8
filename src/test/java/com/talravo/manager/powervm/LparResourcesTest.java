/*
 * Drives the resize, adapter, storage and command-template calls of the remote powerService on the
 * partition reslpar and checks each effect directly on the HMC or, through viosvrcmd, on vios1,
 * together with the VMachine and TOprationLog records in the store. The class setup starts the
 * agent once, opens an HMC session for the provider and waits until the configuration job has
 * recorded reslpar. The tests share that partition, so the adapter, mapping and LV tests take out
 * what they add before they end. The helpers parse name=value output with PowerData or return it
 * as lines or trimmed strings.
 */
package com.talravo.manager.powervm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.service.remote.IPowerService;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.model.system.TOprationLog;
import com.talravo.model.system.Task;
import com.talravo.model.type.VOpration;
import com.talravo.model.vm.VHostLV;
import com.talravo.model.vm.VHostVirtualHBA;
import com.talravo.model.vm.VMachine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resize, network adapters, storage adapters, VIOS storage and command templates, called the way the
 * central server calls powerService, on the seed's partition reslpar (id 80) and its own PVs, LVs and I/O slots.
 */
public class LparResourcesTest {
	/**
	 * H is the managed system name and ID reslpar's partition id; some calls take the id as a
	 * string, removeVirtualNic as the int 80.
	 */
	static final String H = "Server-8286-42A-SN21A1B2C", LPAR = "reslpar", ID = "80";
	static IPowerService ps;
	static Long pid;
	/**
	 * The HMC session of the default provider, shared by every helper below.
	 */
	static SSHSession hmc;

	@BeforeClass
	public static void start() throws Exception {
		Agents.start();
		pid = Agents.provider().getElementId();
		ps = Agents.remote("powerService", IPowerService.class);
		hmc = SSHSessionFactory.getSession(Agents.provider());
		// LparResourcesTest::vm returns null until the record exists, so waitFor polls it.
		assertNotNull("the configuration job has recorded reslpar", Agents.waitFor(LparResourcesTest::vm, 60));
	}

	@Test
	public void resizeChangesTheProfileAndTheRunningLparAndLogsIt() throws Exception {
		VMachine before = vm();
		// The arguments interleave processors and units (1 and 0.2, 3 and 0.6, 4 and 2.0) before
		// memory 1024, 2048 and 6144 MB; the checks read back desired_procs 3, units 0.6,
		// desired_mem 2048 and max_mem 6144.
		ps.reconfigLapr(pid, H, LPAR, 1, 0.2f, 3, 0.6f, 4, 2.0f, 1024L, 2048L, 6144L);
		PowerData prof = prof();
		assertEquals("3", prof.get("desired_procs"));
		assertEquals(0.6f, prof.getFloat("desired_proc_units"), 1e-4);
		assertEquals("2048", prof.get("desired_mem"));
		assertEquals("6144", prof.get("max_mem"));

		// The running values are read first so each DLPAR call is checked as a change from what
		// the partition has now.
		long mem = cur("mem").getLong("curr_mem");
		int procs = cur("proc").getInt("curr_procs");
		float units = cur("proc").getFloat("curr_proc_units");
		ps.addMem(pid, H, ID, 1024L);
		assertEquals(mem + 1024, (long) cur("mem").getLong("curr_mem"));
		ps.reduceMem(pid, H, ID, 512L);
		assertEquals(mem + 512, (long) cur("mem").getLong("curr_mem"));
		// The memory calls also change the profile: 2048 + 1024 - 512 = 2560.
		assertEquals("2560", prof().get("desired_mem"));
		ps.addCpu(pid, H, ID, 1);
		assertEquals(procs + 1, (int) cur("proc").getInt("curr_procs"));
		ps.reduceCpu(pid, H, ID, 1);
		assertEquals(procs, (int) cur("proc").getInt("curr_procs"));
		ps.addCpuUnit(pid, H, ID, 0.3f);
		assertEquals(units + 0.3f, cur("proc").getFloat("curr_proc_units"), 1e-4);
		ps.reduceCpuUnit(pid, H, ID, 0.1f);
		assertEquals(units + 0.2f, cur("proc").getFloat("curr_proc_units"), 1e-4);
		// Units follow the same rule in the profile: 0.6 + 0.3 - 0.1 = 0.8.
		assertEquals(0.8f, prof().getFloat("desired_proc_units"), 1e-4);

		assertTrue("record refreshed", vm().updateTime.after(before.updateTime));
		String u = before.getUuid();
		// The entries are matched by uuid, operation and measure with no totals given, so only
		// that they exist is checked.
		assertLog(u, null, VOpration.vm_addMem, 1024.0, null, null);
		assertLog(u, null, VOpration.vm_reduceMem, 512.0, null, null);
		assertLog(u, null, VOpration.vm_addCpu, 1.0, null, null);
		assertLog(u, null, VOpration.vm_reduceCpu, 1.0, null, null);
	}

	@Test
	public void networkAdaptersGoOnTheLparAndItsProfileInTheNextFreeSlot() throws Exception {
		Date before = vm().updateTime;
		// next_avail_virtual_slot is read before each add, so s1 < s2 < s3 shows each adapter took
		// the slot that was next free.
		int s1 = nextSlot();
		ps.addVirtualNic(pid, H, ID, "10");
		int s2 = nextSlot();
		ps.addVirtualNic(pid, H, ID, "20");
		int s3 = nextSlot();
		ps.createVirtualNic(pid, H, ID, "30");
		assertTrue(s1 < s2 && s2 < s3);
		List<String> eths = lines("lshwres -r virtualio --rsubtype eth -m " + H + " --level lpar --filter lpar_ids=80 -F slot_num,port_vlan_id");
		assertTrue(eths.contains(s1 + ",10") && eths.contains(s2 + ",20"));
		// createVirtualNic edits the profile only, so slot s3 gets a profile entry but no running
		// adapter.
		assertFalse("createVirtualNic changes the profile only", eths.contains(s3 + ",30"));
		String pe = profEths();
		// Each profile entry starts with the slot, then the VLAN given to the call.
		assertTrue(pe, pe.contains(s1 + "/0/10//0/0/") && pe.contains(s2 + "/0/20//0/0/") && pe.contains(s3 + "/0/30//0/0/"));
		assertTrue("record refreshed", vm().updateTime.after(before));

		// Removal takes the slot and the profile entry text; deleteVirtualNic takes the slot as a
		// string, removeVirtualNic as an int together with the partition id 80.
		ps.deleteVirtualNic(pid, H, ID, "" + s3, s3 + "/0/30//0/0");
		ps.removeVirtualNic(pid, H, 80, s1, s1 + "/0/10//0/0");
		ps.removeVirtualNic(pid, H, 80, s2, s2 + "/0/20//0/0");
		eths = lines("lshwres -r virtualio --rsubtype eth -m " + H + " --level lpar --filter lpar_ids=80 -F slot_num,port_vlan_id");
		assertFalse(eths.contains(s1 + ",10") || eths.contains(s2 + ",20"));
		pe = profEths();
		assertFalse(pe, pe.contains("/0/10//") || pe.contains("/0/20//") || pe.contains("/0/30//"));

		// a partition whose profile is not named after it: the adapters go into that profile
		run("mksyscfg -r lpar -m " + H + " -i \"name=res_p,profile_name=normal,lpar_env=aixlinux,min_mem=256,desired_mem=512,max_mem=512,"
			+ "proc_mode=shared,min_procs=1,desired_procs=1,max_procs=1,min_proc_units=0.1,desired_proc_units=0.1,max_proc_units=1\"");
		// The finally block shuts down and deletes res_p even when an assertion fails, so the next
		// run can create it again.
		try {
			run("chsysstate -r lpar -m " + H + " -o on -n res_p -f normal");
			String id = run("lssyscfg -r lpar -m " + H + " --filter lpar_names=res_p -F lpar_id");
			ps.addVirtualNic(pid, H, id, "40");
			ps.createVirtualNic(pid, H, id, "50");
			pe = prof("res_p", "virtual_eth_adapters");
			assertTrue(pe, pe.contains("/0/40//0/0/") && pe.contains("/0/50//0/0/"));
		} finally {
			run("chsysstate -r lpar -m " + H + " -o shutdown -n res_p --immed");
			run("rmsyscfg -r lpar -m " + H + " -n res_p");
		}

		// The two values are I/O slot drc_index values; after adding, lshwres lists them with
		// lpar_id 80, after removing with none.
		ps.addPhysicalNic(pid, H, ID, "21010208");
		ps.addPhysicalNic(pid, H, ID, "21010209");
		List<String> io = lines("lshwres -r io --rsubtype slot -m " + H + " -F drc_index,lpar_id");
		assertTrue(io.toString(), io.contains("21010208,80") && io.contains("21010209,80"));
		ps.removePhysicalNic(pid, H, ID, "21010208");
		ps.removePhysicalNic(pid, H, ID, "21010209");
		io = lines("lshwres -r io --rsubtype slot -m " + H + " -F drc_index,lpar_id");
		assertTrue(io.toString(), io.contains("21010208,none") && io.contains("21010209,none"));
	}

	@Test
	public void storageAdaptersAreMadeMappedAndRemovedOnTheVios() throws Exception {
		// Each addScsi returns the name of the new VIOS server adapter; viosSlot and remoteSlot
		// then read its VIOS slot and the client slot it points to.
		String v1 = ps.addScsi(pid, H, LPAR), v2 = ps.addScsi(pid, H, LPAR);
		int s1 = viosSlot(v1), s2 = viosSlot(v2);
		int r1 = remoteSlot(s1), r2 = remoteSlot(s2);
		assertTrue(s1 != s2 && r1 != r2);
		String vp = prof("vios1", "virtual_scsi_adapters"), lp = prof(LPAR, "virtual_scsi_adapters");
		// Both profiles must hold each pair: the VIOS entry names partition 80 and reslpar, the
		// client entry names partition 1 and vios1.
		assertTrue(vp, vp.contains(s1 + "/server/80/reslpar/" + r1 + "/0") && vp.contains(s2 + "/server/80/reslpar/" + r2 + "/0"));
		assertTrue(lp, lp.contains(r1 + "/client/1/vios1/" + s1 + "/1") && lp.contains(r2 + "/client/1/vios1/" + s2 + "/1"));

		// makeVDevMap maps a device that already exists on vios1 to the given vhost.
		ps.makeVDevMap(pid, H, "res_map_lv", v1);
		ps.makeVDevMap(pid, H, "hdisk9", v2);
		assertEquals("res_map_lv", vios("lsmap -vadapter " + v1 + " -field backing -fmt ,"));
		assertEquals("hdisk9", vios("lsmap -vadapter " + v2 + " -field backing -fmt ,"));

		Date before = vm().updateTime;
		// addHBA returns the new vfchost name and refreshes the VMachine record; fcmap then binds
		// each vfchost to a physical port.
		String f1 = ps.addHBA(pid, H, LPAR), f2 = ps.addHBA(pid, H, LPAR);
		assertTrue("record refreshed", vm().updateTime.after(before));
		ps.fcmap(pid, H, f1, "fcs0");
		ps.fcmap(pid, H, f2, "fcs1");
		assertEquals("80,fcs0", vios("lsmap -vadapter " + f1 + " -npiv -field clntid fc -fmt ,"));
		assertEquals("80,fcs1", vios("lsmap -vadapter " + f2 + " -npiv -field clntid fc -fmt ,"));
		List<String> ports = new ArrayList<>();
		for (VHostVirtualHBA p : ps.getPhyHBA(pid, H))
			ports.add(p.name);
		// The comparison is order-sensitive: getPhyHBA must list fcs0 before fcs1.
		assertEquals(List.of("fcs0", "fcs1"), ports);

		int sf1 = viosSlot(f1), sf2 = viosSlot(f2);
		// removeScsi takes a VIOS slot and is used here for both the vSCSI and the vFC server
		// adapters; their mappings must go with them.
		for (int s : new int[] { s1, s2, sf1, sf2 })
			ps.removeScsi(pid, H, s);
		String all = vios("lsmap -all -fmt ,") + vios("lsmap -all -npiv -fmt ,");
		for (String d : new String[] { v1 + ",", v2 + ",", f1 + ",", f2 + ",", "res_map_lv", "hdisk9" })
			assertFalse(all, all.contains(d));
		// removeScsi leaves the VIOS profile as it is: take this test's adapters out of it again
		PowerCommand pcmd = new PowerCommand(hmc);
		pcmd.removeViosProf(H, s1, 80, "" + r1, "default_profile", 1);
		pcmd.removeViosProf(H, s2, 80, "" + r2, "default_profile", 1);
	}

	@Test
	public void viosStorageChangesAreCollectedAgainAndLoggedWithCapacities() throws Exception {
		// vhost8 already holds the 1 GB res_base_lv, so each device below is the second one of its vhost
		assertNotNull(Agents.waitFor(() -> Agents.store().findByProperty(VHostLV.class, "name", "res_base_lv", "instId", ID), 60));
		String u = vm().getUuid();
		// With a null name, addLv makes an LV whose name comes back in the task's taskEntity
		// field; it is mapped to vhost8 after res_base_lv.
		String lv = (String) field(ps.addLv(pid, H, LPAR, "datavg", 1, null), "taskEntity");
		assertEquals("res_base_lv," + lv, backing("vhost8"));
		// Logged in GB: 1 added to a total of 1, giving 2.
		assertLog(u, lv, VOpration.vm_expandStorage, 1.0, 1.0, 2.0);
		assertNotNull(Agents.store().findByProperty(VHostLV.class, "name", lv, "instId", ID));

		// expandLv adds 2 GB, so the log shows measure 2 with the total going from 2 to 4.
		ps.expandLv(pid, H, lv, 2);
		assertTrue(lines("viosvrcmd -m " + H + " -p vios1 -c \"lsvg -lv datavg -fmt ,\"").contains(lv + ",jfs,24,24,1,open/syncd,N/A"));
		assertLog(u, lv, VOpration.vm_expandStorage, 2.0, 2.0, 4.0);

		ps.removeVDev(pid, H, lv);
		assertEquals("res_base_lv", backing("vhost8"));
		// Unmapping the 3 GB LV logs measure 3 and the total going from 4 back to 1.
		assertLog(u, lv, VOpration.vm_reduceStorage, 3.0, 4.0, 1.0);
		ps.deleteLv(pid, H, lv);
		assertFalse(vios("lsvg -lv datavg -fmt ,").contains(lv + ","));
		// deleteLv also removes the LV's VHostLV record from the store.
		assertNull(Agents.store().findByProperty(VHostLV.class, "name", lv, "hostElementId", vm().getHostElementId()));

		ps.addPV(pid, H, LPAR, "hdisk8");
		assertEquals("res_base_lv,hdisk8", backing("vhost8"));
		ps.removePv(pid, H, "hdisk8");
		assertEquals("res_base_lv", backing("vhost8"));
		assertLog(u, "hdisk8", VOpration.vm_reduceStorage, 20.0, 1.0, 1.0);

		// Named LV res_spare_lv of 2 GB: total 1 to 3.
		ps.addLv(pid, H, LPAR, "datavg", 2, "res_spare_lv");
		assertEquals("res_base_lv,res_spare_lv", backing("vhost8"));
		assertLog(u, "res_spare_lv", VOpration.vm_expandStorage, 2.0, 1.0, 3.0);
		// Only what follows the last comma of vhost8's vtd list is kept, the device that must
		// belong to res_spare_lv, as the backing check after removeDev shows.
		ps.removeDev(pid, H, vios("lsmap -vadapter vhost8 -field vtd -fmt ,").replaceAll(".*,", ""));
		assertEquals("res_base_lv", backing("vhost8"));
	}

	@Test
	public void commandTemplatesAreFilledInAndRunOnTheHmc() throws Exception {
		Map<String, String> v = new HashMap<>(Map.of("hostName", H, "lparName", LPAR, "lparId", ID, "autoStart", "1"));
		String t = "chsyscfg -r prof -m {hostName} -i \"name={lparName},lpar_id={lparId},auto_start={autoStart}\"";
		// excuteCmd replaces each placeholder in braces with the map value before the command runs
		// on the HMC; running it with autoStart 1 and then 0 shows the value really comes from the
		// map.
		ps.excuteCmd(pid, t, v);
		assertEquals("1", prof(LPAR, "auto_start"));
		v.put("autoStart", "0");
		ps.excuteCmd(pid, t, v);
		assertEquals("0", prof(LPAR, "auto_start"));

		Map<String, String> k = Map.of("hostName", H, "viosName", "vios1", "vdev", "res_cmd_lv", "vadapter", "vhost8");
		// excuteCmdByKey finds a command template by its key and fills it the same way; these two
		// templates use hostName, viosName, vdev and vadapter.
		ps.excuteCmdByKey(pid, "makeVDevMap", k);
		assertEquals("res_base_lv,res_cmd_lv", backing("vhost8"));
		ps.excuteCmdByKey(pid, "removeVDev", k);
		assertEquals("res_base_lv", backing("vhost8"));
	}

	@Test
	public void refusedOrMissingThingsLeaveTheHmcAsItWas() throws Exception {
		// a DLPAR change the HMC refuses (more memory than the partition's maximum): the LPAR and its profile stay
		long mem = cur("mem").getLong("curr_mem");
		String desired = prof().get("desired_mem");
		// 1000000 MB is above max_mem, so the HMC refuses the change, yet addMem returns without
		// an exception.
		ps.addMem(pid, H, ID, 1000000L);
		assertEquals(mem, (long) cur("mem").getLong("curr_mem"));
		assertEquals(desired, prof().get("desired_mem"));

		// removing devices and adapters that are not there
		String maps = vios("lsmap -all -fmt ,"), lvs = vios("lsvg -lv datavg -fmt ,");
		// A missing vhost or slot passes without an exception, while a missing LV makes removeVDev
		// and expandLv throw; either way the lsmap and lsvg output must be as it was read before.
		ps.removeDev(pid, H, "vhost99");
		ps.removeScsi(pid, H, 199);
		assertThrows(Exception.class, () -> ps.removeVDev(pid, H, "res_nolv"));
		assertThrows(Exception.class, () -> ps.expandLv(pid, H, "res_nolv", 1));
		assertEquals(maps, vios("lsmap -all -fmt ,"));
		assertEquals(lvs, vios("lsvg -lv datavg -fmt ,"));

		// an unknown template key, an unknown provider, an unknown partition
		assertThrows(Exception.class, () -> ps.excuteCmdByKey(pid, "noSuchKey", Map.of("hostName", H)));
		Exception e = assertThrows(Exception.class, () -> ps.addCpu(999L, H, ID, 1));
		assertTrue(e.getMessage(), e.getMessage().contains("provider{999} Non-existent"));
		// Partition id 99 does not exist on the system, so addMem throws.
		assertThrows(Exception.class, () -> ps.addMem(pid, H, "99", 256L));
	}

	// ---------------- helpers ----------------

	static VMachine vm() {
		// Null until the configuration job records reslpar under this provider.
		return Agents.store().findByProperty(VMachine.class, "mgmtProviderId", pid, "name", LPAR);
	}

	static String run(String cmd) throws Exception {
		// Returns the whole output as one trimmed string.
		return hmc.execCmd(cmd).trim();
	}

	static List<String> lines(String cmd) throws Exception {
		// Returns the execute result as a list, used with contains on whole lines such as
		// 21010208,80.
		return hmc.execute(cmd);
	}

	static String vios(String c) throws Exception {
		// The VIOS command is wrapped in double quotes, so it must not contain any itself.
		return run("viosvrcmd -m " + H + " -p vios1 -c \"" + c + "\"");
	}

	static String backing(String vhost) throws Exception {
		// Backing devices of the vhost come back comma-separated, such as res_base_lv,hdisk8 in
		// the checks above.
		return vios("lsmap -vadapter " + vhost + " -field backing -fmt ,");
	}

	static PowerData prof() throws Exception {
		// Without -F lssyscfg prints name=value pairs, which PowerData.fromString parses for get,
		// getInt, getFloat and getLong.
		return PowerData.fromString(run("lssyscfg -r prof -m " + H + " --filter lpar_ids=" + ID));
	}

	static String prof(String lpar, String field) throws Exception {
		return run("lssyscfg -r prof -m " + H + " --filter lpar_names=" + lpar + " -F " + field).replace("\"", "");
	}

	static String profEths() throws Exception {
		return prof(LPAR, "virtual_eth_adapters");
	}

	static PowerData cur(String r) throws Exception {
		// r is the lshwres resource, mem or proc, whose output carries curr_mem or curr_procs and
		// curr_proc_units.
		return PowerData.fromString(run("lshwres -r " + r + " -m " + H + " --level lpar --filter lpar_ids=" + ID));
	}

	static int nextSlot() throws Exception {
		// Read again before each add, because every add takes the slot reported here.
		return PowerData.fromString(run("lshwres -r virtualio --rsubtype slot -m " + H + " --level lpar --filter lpar_ids=" + ID))
			.getInt("next_avail_virtual_slot");
	}

	/** The VIOS slot of a virtual adapter, from its location code. */
	static int viosSlot(String dev) throws Exception {
		// vfc adapters need -npiv and the name field, vhosts the svsa field; the slot is the
		// number after the last -C of physloc, so a location ending in -C15 gives 15.
		String loc = vios("lsmap -vadapter " + dev + (dev.startsWith("vfc") ? " -npiv -field name physloc" : " -field svsa physloc") + " -fmt ,");
		return Integer.parseInt(loc.substring(loc.lastIndexOf("-C") + 2));
	}

	static int remoteSlot(int viosSlot) throws Exception {
		// Searches the adapters of the VIOS, partition 1, for the line whose slot_num is viosSlot
		// and returns its remote_slot_num; the trailing comma keeps slot 1 from matching 15.
		for (String l : lines("lshwres -r virtualio --rsubtype scsi -m " + H + " --level lpar --filter lpar_ids=1 -F slot_num,remote_slot_num"))
			if (l.startsWith(viosSlot + ","))
				return Integer.parseInt(l.substring(l.indexOf(',') + 1));
		throw new AssertionError("no VIOS adapter in slot " + viosSlot);
	}

	/** One operation log of the target with these values (before, after: null = not checked). */
	static void assertLog(String uuid, String name, VOpration op, double measure, Double before, Double after) {
		// All four properties must match; when several entries do, the before and after totals are
		// checked on the last one in the list.
		List<TOprationLog> l = Agents.store().findByProperties(TOprationLog.class,
			new String[] { "targetUuid", "targetName", "opration", "oprationMeasure" }, new Object[] { uuid, name, op, measure });
		assertFalse(op + " " + name + " " + measure, l.isEmpty());
		// before is only checked when after is given, so a null after skips both totals.
		if (after != null) {
			assertEquals("before", before, field(l.get(l.size() - 1), "beforeOprationMesure"));
			assertEquals("after", after, field(l.get(l.size() - 1), "afterOprationTotalMeasure"));
		}
	}

	static Object field(Object o, String name) {
		try {
			// Reflective failures are rethrown unchecked, so the helper can be called inside
			// expressions and casts.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
