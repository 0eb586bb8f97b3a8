/*
 * Drives a network install of a logical partition. run powers the partition on, waits for the
 * Running state, reads its MAC address, prepares a NIM client definition, and then starts a
 * network boot from the NIM server. Partition commands go through getSession and NIM-side commands
 * go through getNimSession. getLparMac, nimConfig and nimBoot catch and print their own
 * exceptions, so run carries on past their failures. powerOnVm rethrows, which ends run before any
 * later step.
 */
package com.talravo.manager.powervm.service;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

public class PowerInstallService extends VMService implements Runnable {
	String hostName;
	String vmName;
	String nimServer;
	String ip;
	String gateway;
	String osname;
	
	public PowerInstallService(String hostName,String vmName,String nimServer,String ip,String gateway,String osname){
		this.hostName=hostName;
		this.vmName=vmName;
		this.nimServer=nimServer;
		this.ip=ip;
		this.gateway=gateway;
		this.osname=osname;
	}
	
	@Override
	public void run() {
		
		try {
			System.out.println("Starting vm");
			this.powerOnVm(this.hostName, this.vmName);
			System.out.println("Wait for startting");
			this.waitForPowerState(this.hostName, this.vmName, "Running");
			System.out.println("Get vm mac address");
			String mac = this.getLparMac(this.hostName, this.vmName);
			System.out.println("Config Nim source");
			this.nimConfig(this.vmName, this.ip);
			System.out.println("Try to nim boot");
			this.nimBoot(this.hostName, this.nimServer, this.vmName, mac, this.ip, this.gateway);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Lists virtual Ethernet adapters per partition and keeps the line holding "name=<vmName>,".
	 * The trailing comma stops "name=vm1," from matching "name=vm10,". PowerData parses that line,
	 * and the trimmed mac_addr is returned, or null on any failure.
	 */
	public String getLparMac(String hostName,String vmName){
		
		String cmd = "lshwres -r virtualio --rsubtype eth -m %s --level lpar|grep %s";
		try {
			String rtn = this.getSession().execCmd(String.format(cmd,shellQuote(hostName),shellQuote("name=" + vmName + ",")));
			PowerData pd = PowerData.fromString(rtn);
			return pd.get("mac_addr").trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void powerOnVm(String hostName, String vmName) throws Exception {
		String cmd = "chsysstate -r lpar -m %s -o on  -n %s -f %s";
		try {
			// The same quoted vmName fills both the -n and the -f arguments.
			String rtn = this.getSession().execCmd(String.format(cmd,shellQuote(hostName),shellQuote(vmName),shellQuote(vmName)));
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
			// The rethrow reaches run's catch, so no wait or NIM step follows a failed power-on.
			throw e;
		}
	}

	public void nimBoot(String hostName,String nimServer,String vmName,String mac,String ip,String gateway){
		// The #-placeholders are filled with replace rather than format. Because replace
		// substitutes every occurrence, both #vmName slots get the name.
		String cmd = "lpar_netboot -f -t ent -m #mac -s auto -d auto -S #nimServer -G #gateway -C #ip #vmName #vmName #hostName";
		try {
			cmd = cmd.replace("#mac", mac);
			cmd = cmd.replace("#nimServer", shellQuote(nimServer));
			cmd = cmd.replace("#gateway", shellQuote(gateway)).replace("#ip", shellQuote(ip));
			cmd = cmd.replace("#vmName", shellQuote(vmName)).replace("#hostName", shellQuote(hostName));
			String rtn = this.getSession().execCmd(cmd);
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void nimConfig(String vmName,String ip){
		
		String cmdHost = "echo %s %s>> /etc/hosts";
		String cmdCatHost = "cat /etc/hosts | grep %s";
		
		String cmdMach = "nim -o define -t standalone -a platform=chrp -a if1=%s -a netboot_kernel=mp -a connect=shell %s";
		String cmdLsMach = "lsnim -l|grep %s:";
		
		String cmd = "/catalog/%s.sh %s";
		
		String rtn = null;
		try {
			System.out.println("Cat host");
			// grep output is empty only when no "ip vmName" line exists, so the append runs once
			// and /etc/hosts gains no duplicates.
			rtn = this.getNimSession().execCmd(String.format(cmdCatHost,shellQuote(ip + " " + vmName)));
			if(rtn.trim().length() == 0){
				System.out.println("Write host");
				rtn = this.getNimSession().execCmd(String.format(cmdHost,shellQuote(ip), shellQuote(vmName)));
				System.out.println(rtn);
			}
			
			System.out.println("Check existing nim source");
			rtn = this.getNimSession().execCmd(String.format(cmdLsMach,shellQuote(vmName)));
			// Any NIM object already listed under this name is released first, so the define below
			// starts fresh.
			if(rtn.trim().length()>0)
				this.releaseNimConfig(vmName);
			
			System.out.println("Prepare the nim source,this will take 5 minites");
			rtn = this.getNimSession().execCmd(String.format(cmdMach,shellQuote("find_net " + vmName + " 0"),shellQuote(vmName)));
			System.out.println(rtn);
			
			// The image name becomes the path /catalog/<osname>.sh, so a slash is rejected. The
			// catch below then prints it and the script never runs.
			if(osname.contains("/"))
				throw new Exception("Invalid os image name: " + osname);
			rtn = this.getNimSession().execCmd(String.format(cmd,shellQuote(osname),shellQuote(vmName)));
			System.out.println(rtn);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
