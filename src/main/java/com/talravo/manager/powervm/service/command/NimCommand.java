/*
 * Drives AIX NIM commands over one SSH session: each method builds an lsnim, nim or templated
 * command, runs it through the shared session and parses the text that comes back. The lookups
 * read lsnim output line by line. nimConfig ties them together to prepare a client: it releases
 * any existing object of the same name, makes sure a hosts entry exists, defines a standalone
 * machine and binds the mksysb, spot and any scripts in one bos_inst call. Teardown goes from
 * releaseNimConfig through nimRemove to remove, which drops the hosts entry. Templated commands
 * come from PowerCmdUtil, which quotes the values it substitutes.
 */
package com.talravo.manager.powervm.service.command;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.exception.NimExcuteExcption;
import com.talravo.manager.powervm.exception.NimObjectNotFound;
import com.talravo.manager.powervm.exception.NimspotNotFound;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NimCommand{
	private Log log = LogFactory.getLog(NimCommand.class);
	private SSHSession session;
	/**
	 * Regex for one or more spaces, used to split the normalised lsnim lines into fields.
	 */
	private final String delims = "[ ]+";
	/**
	 * Fixed address shared by addTransient and removeTransient, so that removal targets exactly
	 * the entries added here.
	 */
	private final String retainIP = "169.254.234.234";
	/**
	 * Adds a hosts entry that maps the fixed address to the given host, using the same nim_addHost
	 * template as addHost.
	 */
	public void addTransient(String host) throws Exception{
		addHost(retainIP, host);
		
	}
	
	/**
	 * Removes every hosts entry for the fixed address through the nim_removeIp template; the host
	 * name plays no part in this.
	 */
	public void removeTransient() throws Exception{
		removeIp(retainIP);
	}
	
	
	public NimCommand(SSHSession session){
		this.session = session;

	}

	
	/**
	 * Returns the name of the first lpp_source object, or null if no line has at least three
	 * fields or if the command fails (the stack trace is printed).
	 */
	public String getNimImageSource(){
		String cmd = "lsnim -t lpp_source";
		String val = null;
		try {
			List<String> rtns = session.execute(cmd);
			String[] tokens = null;
			String rtn;
			int tokenLen = 0;
			for (Iterator iterator = rtns.iterator(); iterator.hasNext();) {
				rtn = (String) iterator.next();
				
				// Tabs become spaces before splitting, because delims matches spaces only.
				rtn = rtn.trim().replaceAll("\t", " ").replaceAll("  ", " ");
				tokens = rtn.split(delims, 20);
				tokenLen = tokens.length;
				// Lines with fewer than three fields, such as blank lines, are skipped; for a line
				// like "name resources lpp_source" the three fields give "name".
				if (tokenLen < 3)
					continue;
					val = tokens[0];
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return val;
	}
	
	/**
	 * Same parsing as getNimImageSource, but lists mksysb objects and returns the first name or
	 * null.
	 */
	public String getNimImage(){
		String cmd = "lsnim -t mksysb";
		String val = null;
		try {
			List<String> rtns = session.execute(cmd);
			String[] tokens = null;
			String rtn;
			int tokenLen = 0;
			for (Iterator iterator = rtns.iterator(); iterator.hasNext();) {
				rtn = (String) iterator.next();
				
				rtn = rtn.trim().replaceAll("\t", " ").replaceAll("  ", " ");
				tokens = rtn.split(delims, 20);
				tokenLen = tokens.length;
				if (tokenLen < 3)
					continue;
					val = tokens[0];
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return val;
	}
	
	/**
	 * Parses "lsnim -l" output into attribute/value pairs. A line is kept only when splitting on
	 * "=" gives exactly two parts, so lines with no "=" or with more than one are dropped. A
	 * missing object and any session failure both reach the caller only as NimExcuteExcption.
	 */
	public Map<String,String> getNimObject(String name) throws NimExcuteExcption{
		Map<String,String> os = new HashMap<String,String>();
	
		try {
			List<String> rtns = session.execute(
					String.format("lsnim -l %s",shellQuote(name)));
			String[] rs;
			for(String r : rtns){
				rs = r.split("=");
				if(rs.length==2){
					os.put(rs[0].trim(), rs[1].trim());
				}
			}
			
			// This NimObjectNotFound is thrown inside the try, so the catch below turns it into a
			// NimExcuteExcption that carries its message.
			if(os.size()<1)throw new NimObjectNotFound(name);
			return os;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NimExcuteExcption(e.getMessage());
		}
		
	}
	/**
	 * Only the first grep line is read. "extracted_spot = x" gives "x"; no output, a line without
	 * "=", or more than one "=" all end in NimspotNotFound, and so does a failing command.
	 */
	public String getNimSpot(String imgname) throws NimspotNotFound{
		// The pipe stays literal in the format string; only the image name is quoted.
		String oscmd = "lsnim -l %s | grep extracted_spot";	
		try {
			List<String> rtns = session.execute(
					String.format(oscmd,shellQuote(imgname)));
			if(rtns.size()>0){
				if(rtns.get(0).indexOf("=")!=-1){
					String[] spot = rtns.get(0).split("=");
					if(spot.length==2){
						return spot[1].trim();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new NimspotNotFound(imgname);
		}
		throw new NimspotNotFound(imgname);
	}
	
	/**
	 * Same first-name parsing for fb_script objects; null means none was found and nimConfig then
	 * leaves the fb_script attribute out.
	 */
	public String getNimFbScript(){
		String cmd = "lsnim -t fb_script";
		String val = null;
		try {
			List<String> rtns = session.execute(cmd);
			String[] tokens = null;
			String rtn;
			int tokenLen = 0;
			for (Iterator iterator = rtns.iterator(); iterator.hasNext();) {
				rtn = (String) iterator.next();

				rtn = rtn.trim().replaceAll("\t", " ").replaceAll("  ", " ");
				tokens = rtn.split(delims, 20);
				tokenLen = tokens.length;
				if (tokenLen < 3)
					continue;
				val = tokens[0];
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return val;
	}
	
	/**
	 * Same first-name parsing for bosinst_data objects; null tells nimConfig to leave out
	 * bosinst_data.
	 */
	public String getNimBosinst(){
		String cmd = "lsnim -t bosinst_data";
		String val = null;
		try {
			List<String> rtns = session.execute(cmd);
			String[] tokens = null;
			String rtn;
			int tokenLen = 0;
			for (Iterator iterator = rtns.iterator(); iterator.hasNext();) {
				rtn = (String) iterator.next();

				rtn = rtn.trim().replaceAll("\t", " ").replaceAll("  ", " ");
				tokens = rtn.split(delims, 20);
				tokenLen = tokens.length;
				if (tokenLen < 3)
					continue;
				val = tokens[0];
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return val;
	}

	/**
	 * Forces a reset, pauses 10 seconds (10 * 1000 ms), deallocates all resources, then removes
	 * the object and its hosts entry through nimRemove. A failure in the reset, the pause or
	 * nimRemove becomes a NimExcuteExcption naming the VM.
	 */
	public void releaseNimConfig(String vmName) throws NimExcuteExcption{
		String cmd1 = "nim -o reset -F %s";// 强制重置
		String cmd2 = "nim -o deallocate -a subclass=all %s";// 解除资源
		String rtn = null;
		try {
			log.info("Reset nim source");
			rtn = session.execCmd(String.format(cmd1, shellQuote(vmName)));
			log.info(rtn);
			log.info("Wait 1 minite to reset nim souce");
			Thread.sleep(10* 1000);
			log.info("Disallocate nim source");
			// A deallocate failure is ignored; rtn then still holds the reset output, which is
			// logged a second time.
			try{
				rtn= session.execCmd(String.format(cmd2, shellQuote(vmName)));
			}catch(Exception e){}
			log.info(rtn);
			this.nimRemove(vmName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new NimExcuteExcption(String.format("{%s} nim resource release fail.",vmName));
		}
		
	}
	/**
	 * Backup path made unique per call by appending the current time in milliseconds to
	 * "/etc/hosts_bak_".
	 */
	public String createBakName(){
		return "/etc/hosts_bak_" + Calendar.getInstance().getTimeInMillis();
	}
	/**
	 * Fills the nim_addHost template from powercmd.properties with {ip} and {host}; each value is
	 * quoted by PowerCmdUtil.getCmd.
	 */
	public String addHostCommand(String ip,String hostName) throws IOException{
		
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("ip", ip);
		values.put("host", hostName);
		return PowerCmdUtil.getCmd(PowerCmdUtil.getCmd("nim_addHost"),values);
		
	}
	/**
	 * Steps run in a fixed order: release any existing object, ensure the hosts entry, look up the
	 * spot and optional scripts, define the machine, then bind resources with bos_inst. osname
	 * names the mksysb object, and its extracted_spot attribute supplies the spot. A missing spot
	 * or any failed step after the first check ends in NimExcuteExcption.
	 */
	public void nimConfig(String vmName, String ip, String osname,
			List<String> bundles) throws NimExcuteExcption{
		
		String cmdCatHost = "cat /etc/hosts | grep %s";
		
		String cmdMach = "nim -o define -t standalone -a platform=chrp -a if1=%s -a netboot_kernel=mp -a connect=shell %s";
		String cmdLsMach = "lsnim  %s";
		String cmdImg = "nim -o bos_inst -a source=mksysb -a mksysb=%s -a spot=%s ";
		String cmdLic=" -a accept_licenses=yes %s";

		String rtn = null;
		try {
			log.info(String.format(cmdLsMach,shellQuote(vmName)));
			// Failures while checking for or releasing an existing object are only logged, so
			// setup goes on.
			try
			{
				rtn = session.execCmd(String.format(cmdLsMach,shellQuote(vmName)));
				if(rtn.trim().length()>0){
					String[] ro = rtn.split("\\s+");
					// Only an exact match of the first field with vmName counts as an existing
					// object.
					if(ro[0].equals(vmName)){
						log.info("Nim source exist");
						releaseNimConfig(vmName);
					}
				}
			}catch(Exception e){
				log.info(e.getMessage());
			}
			
			
			/*write host*/
			
			log.info("Cat host");
			// ip and vmName are quoted as a single grep pattern, so only a line holding both,
			// separated by one space, counts as present.
			rtn = session.execCmd(String.format(cmdCatHost,shellQuote(ip + " " + vmName)));
			if(rtn.trim().length() == 0){
				log.info("Write host");
				rtn =session.execCmd(this.addHostCommand(ip, vmName));
				log.info(rtn);
			}
			
			String spot = this.getNimSpot(osname);
			String fbscript = this.getNimFbScript();
			String bosInst = this.getNimBosinst();
			
			/*开始资源 prepare host resources in custom format */
			log.info("Check existing nim source");
			System.out.println("Prepare the nim source,this will take 5 minites");
				// The whole "find_net vmName 0" string is quoted as one word for the if1
				// attribute.
				rtn = session.execCmd(String.format(cmdMach,shellQuote("find_net " + vmName + " 0"),shellQuote(vmName)));
			log.info(rtn);
			
			
			cmdImg = String.format(cmdImg,shellQuote(osname),shellQuote(spot));
			if(fbscript!=null && fbscript.length()>0)
				cmdImg+=(" -a fb_script="+fbscript);
			if(bosInst!=null && bosInst.length()>0)
				cmdImg+=(" -a bosinst_data="+bosInst);
			
			// One installp_bundle attribute is added for each bundle; an empty list adds none.
			for(String bundle : bundles){
				cmdImg +=" -a installp_bundle="+shellQuote(bundle);
			}
			
			cmdLic = String.format(cmdLic, shellQuote(vmName));
			
			// The license flag and the quoted target name go last, so the target closes the
			// bos_inst command.
			cmdImg += cmdLic;
			log.info("Binding resource for vm:" + vmName);
			log.info(cmdImg);
			rtn = session.execCmd(cmdImg);
			log.info(rtn);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new NimExcuteExcption(e.getMessage());
		} 
		

	}
	
	/**
	 * Maps each host name to the first field of its line in the nim_listHosts output. "a b c # x"
	 * gives b->a and c->a; fields after a token starting with "#" are ignored. A name that appears
	 * on a later line overwrites an earlier one.
	 */
	public Map<String,String> getHostCatalog() throws Exception{
		Map<String,String> hosts = new HashMap<String, String>();
		List<String> rtns = session.execute(PowerCmdUtil.getCmd("nim_listHosts"));
		String ss[] = null;
		String value = null;
		for(String rtn : rtns){
			if(StringUtils.isNotBlank(rtn)){
				ss = rtn.split(" ");
				if(ss.length > 1){
					value = ss[0];
					for(int i=1;i<ss.length;i++){
						if(ss[i].startsWith("#")){
							break;
						}
						hosts.put(ss[i], value);
					}
				}
				
			}
		}
		return hosts;
	}
	/**
	 * Looks up host names only; an address given here is not matched against the map's values.
	 */
	public boolean hostIsExist(String host) throws Exception{
		Map<String,String> hosts = getHostCatalog();
		return hosts.containsKey(host);
	}
	public void addHost(String ip,String host) throws Exception{
		session.execCmd(this.addHostCommand(ip, host));
		
	}
	/**
	 * Runs the removehostInNimServer.sh template with a fresh backup path from createBakName and
	 * the host to remove.
	 */
	public void remove(String host) throws Exception{

		String bakName = this.createBakName();
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("bakName", bakName);
		values.put("host", host);
		String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getCmdFromFileName("removehostInNimServer.sh"),values);
		log.info(String.format("removehostInNimServer{%s}", cmd));
		session.execCmd(cmd);
	}
	/**
	 * A failing nim_remove is only printed, so the hosts entry is still removed; a failure in
	 * remove does reach the caller.
	 */
	public void nimRemove(String name) throws Exception{
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("name", name);
		String cmd = PowerCmdUtil.buildCmd("nim_remove",values);
		try{
			session.execCmd(cmd);
		}catch(Exception e){
			e.printStackTrace();
		}
		remove(name);
	}
	public void removeIp(String ip) throws Exception{
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("ip", ip);
		String cmd = PowerCmdUtil.getCmd(PowerCmdUtil.getCmd("nim_removeIp"),values);
		session.execCmd(cmd);
	}
	/**
	 * Fills the nim_defineClient template with the client name, the LPAR name and the network
	 * value.
	 */
	public void defineClient(String name,String laprName,String network) throws Exception{
		network="NIM_NETWORK";
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put(PowerCmdUtil.name_key, name);
		values.put(PowerCmdUtil.lparName_key, laprName);
		values.put("network", network);
		String cmd = PowerCmdUtil.buildCmd("nim_defineClient",values);
		log.info(String.format("defineClient :%s",cmd));
		session.execCmd(cmd);
	}
	/**
	 * 创建sysb 
	 * @param name  - mksysb 名称
	 * @param sourcename - mksysb 需要备份的服务器名称
	 * @throws Exception
	 */
	public void makesysb(String name,String sourcename) throws Exception{
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("sysbname", name);
		values.put("sourcename", sourcename);
		// {dirname} gets the same value as {sourcename}.
		values.put("dirname", sourcename);
		String cmd = PowerCmdUtil.buildCmd("nim_makesysb",values);
		log.info(String.format("makesysb :%s",cmd));
		session.execCmd(cmd);
	}
	/**
	 * Runs both directory templates with the same dirname; each failure is only logged, so the
	 * second command still runs when the first fails.
	 */
	public void mkspotdir(String dirname){
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("dirname", dirname);
		String cmd = PowerCmdUtil.buildCmd("nim_mksysb_dir",values);
		String cmd1 = PowerCmdUtil.buildCmd("nim_sport_dir",values);
		try{
			session.execCmd(cmd);
		}catch(Exception e){
			log.info(e.getMessage());
		}
		try{
			session.execCmd(cmd1);
		}catch(Exception e){
			log.info(e.getMessage());
		}
	}
	/**
	 * Delegates to mkspotdir, so both directories are created whichever method is called.
	 */
	public void mkmksysbdir(String dirname){
		this.mkspotdir(dirname);
	}
	/**
	 * 创建spot 
	 * 
	 * @param name - spot 名称
	 * @param sourcename - mksysb 名称
	 * @param dirname   - /export/mksysb/osname  ,源目录名称
	 * @throws Exception
	 */
	public void makespot(String name,String sourcename,String dirname) throws Exception{
		Map<String,String> values = PowerCmdUtil.buildMap();
		values.put("spotname", name);
		values.put("sourcename", sourcename);
		values.put("dirname", dirname);
		String cmd = PowerCmdUtil.buildCmd("nim_makespot",values);
		log.info(String.format("makespot :%s",cmd));
		session.execCmd(cmd);
	}
	
	
	/**
	 * Reads the object's attributes before removing it, because its location can no longer be
	 * listed afterwards. If the lookup fails, nothing is removed. The file is deleted only when
	 * its location lies under /export/mksysb.
	 */
	public void removeSnap(String name) throws Exception{
		Map<String,String> o = this.getNimObject(name);
		session.execCmd(String.format("nim -Fo remove %s",shellQuote(name)));
		String location = o.get("location");
		if(location.startsWith("/export/mksysb")){
			session.execCmd(String.format("rm  %s",shellQuote(location)));
		}
	}
}
