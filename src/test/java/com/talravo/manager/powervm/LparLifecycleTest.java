/*
 * Drives the remote IPowerService through the LPAR lifecycle and checks each effect in several
 * places: the HMC through lssyscfg and lshwres, the VIOS vios1 through viosvrcmd, the NIM master,
 * and the records and tasks the agent writes to the store. The class setup starts the agent once,
 * waits for the configuration job to record the managed system and keeps its name in host, the -m
 * argument of every HMC command. Apart from the power test on the existing lpar02, each test works
 * on LPARs with its own life_ names, so the tests share the managed system without meeting each
 * other's partitions. The helpers at the end wrap the HMC and NIM sessions, trim their output and
 * split lsmap lines.
 */
package com.talravo.manager.powervm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talravo.manager.powervm.exception.LparStartExcption;
import com.talravo.manager.powervm.service.command.NimCommand;
import com.talravo.manager.powervm.service.remote.IPowerService;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.model.config.Provider;
import com.talravo.model.system.TOprationLog;
import com.talravo.model.system.Task;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VImage;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.VMachineBak;
import com.talravo.server.service.remote.IGeneralService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Power, create, remove, install and clone LPARs, called over RMI the way the central server does. */
public class LparLifecycleTest {
	/**
	 * Set once in start() and shared by every test: the remote service, the default provider, its
	 * element id passed as the providerId of each call, and the managed system name.
	 */
	static IPowerService power;
	static Provider p;
	static Long pid;
	static String host;

	@BeforeClass
	public static void start() throws Exception {
		Agents.start();
		p = Agents.provider();
		pid = p.getElementId();
		// The VHost only exists once the configuration job has run, so waiting here keeps the
		// tests from starting before the managed system name is known.
		host = Agents.waitFor(() -> store().findByProperty(VHost.class, "mgmtProviderId", pid), 60).name;
		power = Agents.remote("powerService", IPowerService.class);
	}

	@Test
	public void powerOnAndOffChangeTheLparAndItsRecordFollows() throws Exception {
		// LPAR id 3 is lpar02, as the name filter in the next check shows; powerOnVm takes the id
		// as a string.
		power.powerOnVm(pid, host, "3");
		assertEquals("Running", lpar("lpar02", "state"));
		// The store follows the HMC only after a refresh, so the record is polled for haStatus
		// active instead of read at once.
		VMachine on = Agents.waitFor(() -> store().findByProperty(VMachine.class, "name", "lpar02", "haStatus", "active"), 30);
		assertNotNull("the refresh records the booted LPAR", on);
		assertEquals("Running", on.status);
		assertEquals("poweredOn", on.powerStatus);

		power.powerOffVm(pid, host, "3");
		assertEquals("Not Activated", lpar("lpar02", "state"));
		// The same refresh that records Not Activated must also set powerStatus poweredOff and
		// haStatus inactive.
		VMachine off = Agents.waitFor(() -> store().findByProperty(VMachine.class, "name", "lpar02", "status", "Not Activated"), 30);
		assertNotNull(off);
		assertEquals("poweredOff", off.powerStatus);
		assertEquals("inactive", off.haStatus);
	}

	@Test
	public void createVmMakesTheLparWithNetworkAndStorageAndNpivTheVfcPair() throws Exception {
		// short form: 0.2 units, 1 vCPU, 1024 MB, a 5 GB LV (of volume type lv) in datavg, VLAN 1
		Task a = power.createVm(pid, host, "life_a", "datavg", 0.2f, 1, 1024L, 5, "lv", "1");
		assertEquals("success", field(a, "state"));
		// long form: min/desired/max procs 1/2/4, units 0.1/0.3/2.0, memory 512/2048/4096, VLAN 10
		Task b = power.createVm(pid, host, "life_b", "datavg", 1, 0.1f, 0.3f, 2, 4, 2.0f, 512L, 2048L, 4096L, 5, null, "10");
		assertEquals("success", field(b, "state"));
		// prof returns the -F fields comma-separated with quotes removed, so 2,0.3,4096 is
		// desired_procs 2, desired_proc_units 0.3 and max_mem 4096 from the long form arguments.
		assertEquals("2,0.3,4096", prof("life_b", "desired_procs,desired_proc_units,max_mem"));
		for (String n : new String[] { "life_a", "life_b" }) {
			assertEquals(n + " is powered on", "Running", lpar(n, "state"));
			int id = Integer.parseInt(lpar(n, "lpar_id"));
			// The Ethernet entry starts with slot 3 and then the VLAN given to createVm: 1 for
			// life_a, 10 for life_b.
			assertTrue(prof(n, "virtual_eth_adapters").startsWith("3/0/" + (n.equals("life_a") ? 1 : 10) + "//0/1/"));
			// The client vSCSI adapter is in slot 2 and points at vios1, partition 1; the captured
			// group is the server slot on the VIOS, used below to find the matching server entry
			// and mapping.
			Matcher m = Pattern.compile("^2/client/1/vios1/(\\d+)/1$").matcher(prof(n, "virtual_scsi_adapters"));
			assertTrue(n + " has its vSCSI client adapter", m.find());
			String slot = m.group(1);
			// The VIOS side must point back: its server entry names this LPAR's id and name and
			// client slot 2.
			assertTrue("the VIOS profile has the server side", prof("vios1", "virtual_scsi_adapters").contains(slot + "/server/" + id + "/" + n + "/2/0"));
			String[] map = map(id);
			assertNotNull(n + " has a mapped disk", map);
			// map[1] is the vhost's physical location, whose -C suffix must be the same server
			// slot the client profile names.
			assertTrue(map[1].endsWith("-C" + slot));
			// map[6] is the backing device of the mapping, which must be listed as an LV of
			// datavg.
			assertTrue("the backing LV is in datavg", vios("lsvg -lv datavg -fmt ,").contains(map[6] + ",jfs,40,40,"));
			VMachine vm = Agents.waitFor(() -> vm(n), 30);
			assertEquals(String.valueOf(id), vm.instId);
			assertEquals("poweredOn", vm.powerStatus);
			// The Task returned over RMI and its stored copy share the element id, so the stored
			// state must also have reached success.
			assertNotNull(store().findByProperty(Task.class, "elementId", (n.equals("life_a") ? a : b).getElementId(), "state", "success"));
		}

		// createVmNPIV takes the long form arguments with a physical FC port, fcs1, where createVm
		// takes a volume type, and the checks look for a virtual FC client adapter and an NPIV
		// mapping.
		Task v = power.createVmNPIV(pid, host, "life_v", "datavg", 1, 0.1f, 0.2f, 1, 2, 1.0f, 512L, 1024L, 2048L, 5, "fcs1", "10");
		assertEquals("success", field(v, "state"));
		String id = lpar("life_v", "lpar_id");
		assertTrue(prof("life_v", "virtual_eth_adapters").startsWith("3/0/10//0/1/"));
		assertTrue(prof("life_v", "virtual_fc_adapters").contains("/client/1/vios1/"));
		boolean mapped = false;
		// In lsmap -npiv -fmt , output field 2 is the client partition id and field 6 the physical
		// port; any line matching both counts.
		for (String l : vios("lsmap -all -npiv -fmt ,").split("\n"))
			mapped |= l.split(",")[2].equals(id) && l.split(",")[6].equals("fcs1");
		assertTrue("a vfchost for life_v is mapped to fcs1", mapped);
		assertNotNull(Agents.waitFor(() -> store().findByProperty(VMachine.class, "name", "life_v", "instId", id), 30));
	}

	@Test
	public void createVmRollsBackWhenTheHmcRefusesAStep() throws Exception {
		try {
			// 2.0 processing units on one virtual processor is refused by the HMC, and its
			// HSCL2920 message reaches the caller as the exception text.
			power.createVm(pid, host, "life_e", "datavg", 2.0f, 1, 512L, 5, null, "1");
			fail("2.0 units on 1 virtual processor");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HSCL2920"));
		}
		// lssyscfg prints this text when the name filter matches nothing, so the LPAR does not
		// exist.
		assertEquals("No results were found.", lpar("life_e", "name"));
		assertNull("the record made for it is gone", vm("life_e"));
		// The call threw and returned no Task, so the task is found by its target name; its
		// description keeps the HMC message.
		Task e = store().findByProperty(Task.class, "targetInstId", "life_e", "state", "error");
		assertNotNull("the task ends in error", e);
		assertTrue(String.valueOf(field(e, "description")).startsWith("HSCL2920"));

		// the LPAR is made, then its network is refused: it is removed again and the task ends in error
		Task f = power.createVmNPIV(pid, host, "life_f", "datavg", 1, 0.1f, 0.2f, 1, 2, 1.0f, 512L, 1024L, 2048L, 5, "fcs1", "x");
		// Unlike the first case, this failure comes back as a Task in state error rather than as
		// an exception.
		assertEquals("error", field(f, "state"));
		assertEquals("No results were found.", lpar("life_f", "name"));
		assertNotNull(store().findByProperty(Task.class, "elementId", f.getElementId(), "state", "error"));
		assertNull(vm("life_f"));
	}

	@Test
	public void removeVmRemovesMappingsAdaptersLparNimResourcesAndKeepsABackup() throws Exception {
		// One LPAR is removed with deleteLv true and one with false so the LV handling of both can
		// be compared.
		power.createVm(pid, host, "life_r", "datavg", 0.2f, 1, 512L, 5, null, "1");
		power.createVm(pid, host, "life_s", "datavg", 0.2f, 1, 512L, 5, null, "1");
		int r = Integer.parseInt(lpar("life_r", "lpar_id")), s = Integer.parseInt(lpar("life_s", "lpar_id"));
		// Field 6 of each lsmap line is the backing LV, read now because the mapping is gone after
		// removal.
		String lvR = map(r)[6], lvS = map(s)[6];
		// nimConfig is called directly on the NIM session to give life_r a NIM machine with an
		// mksysb, which removeVm must release.
		new NimCommand(SSHSessionFactory.getNimSession(p)).nimConfig("life_r", "127.0.10.73", "aix71_mksysb", new ArrayList<>());
		assertTrue(nim("lsnim -l life_r").contains("mksysb         = aix71_mksysb"));

		power.removeVm(pid, host, "life_r", true);
		power.removeVm(pid, host, "life_s", false);
		for (int id : new int[] { r, s }) {
			// For each id: no LPAR, no vhost mapping, no VIOS server adapter with that
			// remote_lpar_id and no server entry in the vios1 profile.
			assertEquals("No results were found.", hmc("lssyscfg -r lpar -m " + host + " --filter lpar_ids=" + id + " -F name"));
			assertNull("mapping and vhost removed", map(id));
			assertFalse("server adapter removed", hmc("lshwres -r virtualio --rsubtype scsi -m " + host + " --level lpar").contains("remote_lpar_id=" + id + ","));
			assertFalse("VIOS profile entry removed", prof("vios1", "virtual_scsi_adapters").matches(".*/server/" + id + "/.*"));
		}
		String lvs = vios("lsvg -lv datavg -fmt ,");
		assertFalse("deleteLv=true removes the LV", lvs.contains(lvR + ","));
		assertTrue("deleteLv=false keeps it", lvs.contains(lvS + ","));
		// The kept LV is removed by hand so it does not stay in datavg for the other tests.
		vios("rmlv -f " + lvS);
		assertTrue("released (deallocated, then removed)", nim("lsnim life_r").contains("no NIM object"));
		assertFalse(nim("cat /etc/hosts").contains("life_r"));

		for (String n : new String[] { "life_r", "life_s" }) {
			assertNull(vm(n));
			assertNotNull(store().findByProperty(TOprationLog.class, "targetName", n, "opration", "vm_delete"));
			boolean bak = false;
			// The backups are listed with empty property and value arrays and scanned by the name
			// of the VMachine held in each one's vm field.
			for (VMachineBak b : store().findByProperties(VMachineBak.class, new String[0], new Object[0]))
				bak |= n.equals(((VMachine) field(b, "vm")).name);
			assertTrue("backup record of " + n, bak);
		}
	}

	@Test
	public void aNameWithASpaceStaysOneWordInEveryCommand() throws Exception {
		// The lpar helper puts the name into the filter unquoted, so this test quotes it there
		// itself, while the service calls get the bare name with its space.
		Task t = power.createVm(pid, host, "life w", "datavg", 0.2f, 1, 512L, 5, null, "1");
		assertEquals("success", field(t, "state"));
		assertEquals("Running", lpar("'life w'", "state"));
		power.removeVm(pid, host, "life w", true);
		assertEquals("No results were found.", lpar("'life w'", "name"));
	}

	@Test
	public void installVmRunsInTheBackgroundUntilTheLparIsUpWithItsRmc() throws Exception {
		power.createVm(pid, host, "life_i", "datavg", 0.2f, 1, 1024L, 5, null, "1");
		Task t = power.installVm(pid, host, "life_i", "127.0.10.71", "127.0.0.1", "aix72_mksysb");
		// installVm returns while its task is still running; progress is then followed in the
		// store through status Installing, task success and finally haStatus active.
		assertEquals("running", field(t, "state"));
		assertNotNull("tracked as installing", Agents.waitFor(() -> store().findByProperty(VMachine.class, "name", "life_i", "status", "Installing"), 20));
		assertNotNull(Agents.waitFor(() -> store().findByProperty(Task.class, "elementId", t.getElementId(), "state", "success"), 60));
		VMachine vm = Agents.waitFor(() -> store().findByProperty(VMachine.class, "name", "life_i", "haStatus", "active"), 60);
		assertNotNull("tracked until its RMC is active", vm);
		assertEquals("Running", vm.status);
		assertEquals("127.0.10.71", vm.ipAddress);
		// the HMC: installed from aix72_mksysb; the NIM master: defined, allocated, then released when the install ended
		assertEquals("active,AIX 7.2 7200-02-02-1810", lpar("life_i", "rmc_state,os_version"));
		String m = nim("lsnim -l life_i");
		assertTrue(m, m.contains("Mstate         = currently running") && m.contains("oslevel_r      = 7200-02") && !m.contains("spot "));
		assertTrue(nim("cat /etc/hosts").contains("127.0.10.71 life_i"));
	}

	@Test
	public void installVmEndsInErrorWithTheMessageWhenAStepFails() throws Exception {
		// an LPAR without a virtual Ethernet adapter: its MAC can not be read, so lpar_netboot can not be sent
		hmc("mksyscfg -r lpar -m " + host + " -i \"name=life_n,profile_name=life_n,lpar_env=aixlinux,min_mem=256,desired_mem=512,max_mem=512,"
			+ "proc_mode=shared,min_procs=1,desired_procs=1,max_procs=1,min_proc_units=0.1,desired_proc_units=0.1,max_proc_units=1\"");
		// The task is returned before the failure; its stored copy is polled until error, and its
		// result must carry the message.
		Task t = power.installVm(pid, host, "life_n", "127.0.10.72", "127.0.0.1", "aix72_mksysb");
		Task done = Agents.waitFor(() -> store().findByProperty(Task.class, "elementId", t.getElementId(), "state", "error"), 60);
		assertNotNull(done);
		assertFalse(String.valueOf(field(done, "result")).isBlank());
		// The VMachine ends as FailedToInstall and os_version stays Unknown, so nothing was
		// installed.
		assertNotNull(Agents.waitFor(() -> store().findByProperty(VMachine.class, "name", "life_n", "status", "FailedToInstall"), 10));
		assertEquals("Unknown", lpar("life_n", "os_version"));
		assertTrue("its NIM machine is released again", nim("lsnim life_n").contains("no NIM object"));
		assertFalse(nim("cat /etc/hosts").contains("life_n"));

		// an image the NIM master does not have: the resources can not be bound, so nothing is net-booted
		power.createVm(pid, host, "life_u", "datavg", 0.2f, 1, 512L, 5, null, "1");
		// aix53_mksysb is not an image on the NIM master.
		Task u = power.installVm(pid, host, "life_u", "127.0.10.75", "127.0.0.1", "aix53_mksysb");
		assertNotNull(Agents.waitFor(() -> store().findByProperty(Task.class, "elementId", u.getElementId(), "state", "error"), 60));
		assertEquals("Unknown", lpar("life_u", "os_version"));
	}

	@Test
	public void cloneLparMakesAMksysbAndSpotAndRemoveCloneLparRemovesThem() throws Exception {
		// cloneLpar is only called once life_k's install task has succeeded and its rmc_state
		// reads active.
		power.createVm(pid, host, "life_k", "datavg", 0.2f, 1, 1024L, 5, null, "1");
		Task t = power.installVm(pid, host, "life_k", "127.0.10.74", "127.0.0.1", "aix71_mksysb");
		assertNotNull(Agents.waitFor(() -> store().findByProperty(Task.class, "elementId", t.getElementId(), "state", "success"), 60));
		assertEquals(true, Agents.waitFor(() -> "active".equals(lpar("life_k", "rmc_state")), 30));

		// cloneLpar returns a task id, not a Task; the VImage named image plus -mksysb is already
		// SAVING when it returns, and tasks sharing that id record the steps defineclone, makesysb
		// and makespot.
		String taskId = power.cloneLpar(pid, "lifeimg", "life_k");
		assertNotNull(store().findByProperty(VImage.class, "name", "lifeimg-mksysb", "status", "SAVING"));
		assertNotNull(Agents.waitFor(() -> store().findByProperty(Task.class, "taskId", taskId, "state", "success"), 60));
		for (String step : new String[] { "defineclone", "makesysb", "makespot" })
			assertNotNull(step, store().findByProperty(Task.class, "taskId", taskId, "state", step));
		assertNull(store().findByProperty(Task.class, "taskId", taskId, "state", "error"));
		String mk = nim("lsnim -l lifeimg-mksysb");
		assertTrue(mk, mk.contains("source_image   = life_k") && mk.contains("extracted_spot = lifeimg-spot"));
		// The spot location is built from the source LPAR and the spot name under /export/spot.
		assertTrue(nim("lsnim -l lifeimg-spot").contains("location       = /export/spot/life_k/lifeimg-spot/usr"));
		assertTrue(nim("ls /export/mksysb/life_k/lifeimg-mksysb /export/spot/life_k/lifeimg-spot").contains("usr"));

		power.removeCloneLpar(pid, "lifeimg-mksysb");
		assertFalse(nim("lsnim").contains("lifeimg"));
		// ls of two directories prints a header line ending in a colon for each; with those lines
		// removed, the output is empty only if both directories are empty.
		assertEquals("", nim("ls /export/mksysb/life_k /export/spot/life_k").replaceAll("(?m)^.*:$", "").trim());
		// The VImage record is kept, marked DELETING, rather than removed.
		assertNotNull(store().findByProperty(VImage.class, "name", "lifeimg-mksysb", "status", "DELETING"));
	}

	@Test
	public void unknownProviderLparOrImageReachesTheCaller() throws Exception {
		try {
			// An unknown provider id fails with the text provider{999} Non-existent.
			power.powerOnVm(999L, host, "3");
			fail();
		} catch (Exception e) {
			assertEquals("provider{999} Non-existent", e.getMessage());
		}
		try {
			power.powerOnVm(pid, host, "77");
			fail();
		} catch (LparStartExcption e) {
			// no profile of an LPAR with ID 77
		}
		try {
			power.removeVm(pid, host, "life_none", true);
			fail();
		} catch (Exception e) {
			assertEquals("vm is not exit", e.getMessage());
		}
		try {
			power.installVm(999L, host, "life_none", "127.0.10.79", "127.0.0.1", "aix72_mksysb");
			fail();
		} catch (Exception e) {
			// The failed install must not leave a Task for the LPAR name.
			assertNull(store().findByProperty(Task.class, "targetInstId", "life_none"));
		}
		try {
			power.cloneLpar(pid, "lifenone", "life_none");
			fail();
		} catch (Exception e) {
			// The failed clone must not leave a VImage record.
			assertNull(store().findByProperty(VImage.class, "name", "lifenone-mksysb"));
		}
		try {
			power.removeCloneLpar(pid, "lifenone-mksysb");
			fail();
		} catch (Exception e) {
			// A refused removeCloneLpar must leave the existing images on the NIM master.
			assertTrue(nim("lsnim -t mksysb").contains("aix71_mksysb"));
		}
	}

	static IGeneralService store() {
		return Agents.store();
	}

	static VMachine vm(String name) {
		// Looks up by name under this provider only, so same-named LPARs of other providers are
		// not found; null when absent.
		return store().findByNameAndParentId(VMachine.class, name, "mgmtProviderId", pid);
	}

	static String hmc(String cmd) {
		try {
			// Runs on the provider's HMC session and trims the output; checked exceptions become
			// IllegalStateException so the helper can be used inside lambdas and expressions.
			return SSHSessionFactory.getSession(p).execCmd(cmd).trim();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String nim(String cmd) throws Exception {
		// Unlike hmc, lets exceptions reach the test.
		return SSHSessionFactory.getNimSession(p).execCmd(cmd).trim();
	}

	static String lpar(String name, String fields) {
		// The name goes into the filter unquoted, so a name with a space must be quoted by the
		// caller; fields is a comma list for -F, and the output has one comma-separated value per
		// field.
		return hmc("lssyscfg -r lpar -m " + host + " --filter lpar_names=" + name + " -F " + fields);
	}

	static String prof(String name, String fields) {
		// Quotes are stripped because list attributes such as virtual_scsi_adapters come back
		// quoted.
		return hmc("lssyscfg -r prof -m " + host + " --filter lpar_names=" + name + " -F " + fields).replace("\"", "");
	}

	static String vios(String cmd) {
		// The command is wrapped in double quotes for viosvrcmd, so it must not contain any
		// itself.
		return hmc("viosvrcmd -m " + host + " -p vios1 -c \"" + cmd + "\"");
	}

	/** The VIOS's lsmap line (svsa,physloc,clientid,vtd,status,lun,backing,...) of the vhost serving LPAR id. */
	static String[] map(int id) {
		// Field 2 holds the client id as 0x and eight hex digits, so id 3 is matched as
		// 0x00000003; null when no vhost serves the id.
		for (String l : vios("lsmap -all -fmt ,").split("\n"))
			if (l.split(",")[2].equals(String.format("0x%08x", id)))
				return l.split(",");
		return null;
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		// Reads a field declared on the object's own class, not an inherited one.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
