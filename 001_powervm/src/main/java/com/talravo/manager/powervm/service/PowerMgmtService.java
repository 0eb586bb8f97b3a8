package com.talravo.manager.powervm.service;

import com.talravo.manager.powervm.service.remote.IPowerMgmtService;
import com.talravo.model.vm.VHostVirtualScsi;

import java.util.ArrayList;

public class PowerMgmtService extends VMService implements IPowerMgmtService {
	
	public static void main(String[] args){
		PowerMgmtService hms = new PowerMgmtService();
		try {
			
			hms.createVm("Server-9117-MMA-SN65AD062", "test_vm3", 2048, 1, 10);
			hms.installVm("Server-9117-MMA-SN65AD062","test_vm3","172.17.127.109","172.17.1.1","nim_aix614");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			hms.logout();
		}
	}

	@Override
	public void createVm(String hostName,String vmName,Integer mem,Integer cpu,Integer capacity) throws Exception{
		String vio =this.getVioName(hostName);
		
		VHostVirtualScsi vvs = this.getAviableScsiAdapter(hostName);
		this.makeLV(hostName,vmName,capacity);
		makeVdev(hostName,vmName);
		String cmd = buildLparCmd(hostName,vmName,mem,cpu,vio,vvs.slotNum.toString());
		System.out.println(cmd);
		try {
			String rtn = this.getSession().execCmd(cmd);
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void installVm(String hostName, String vmName, String ip,String gateway, String osname) throws Exception {
		
		String nimServer="172.17.127.101";
		PowerInstallService his = new PowerInstallService(hostName,vmName,nimServer,ip,gateway,osname);
		Thread t = new Thread(his);
		t.start();
		System.out.println("Bbackgroud installing");
	}
	
	public void makeLV(String hostName,String vmName,Integer capacity){
		String cmd = new StringBuilder("viosvrcmd -m %s -p %s -c \"mklv -lv ").
				append(vmName).append("_rootlv ").append("rootvg").append(" ").append("%sG").append("\"").toString();
		try {
			System.out.println("Start to make lv");
			String vio = getVioName(hostName);
			cmd=String.format(cmd,hostName,vio,capacity);
			System.out.println(cmd);
			String rtn = this.getSession().execCmd(cmd);
			
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void makeVdev(String hostName,String vmName){
		String cmd = new StringBuilder("viosvrcmd -m ").append(hostName).append(" -p %s -c \"mkvdev -vdev ").
				append(vmName).append("_rootlv -vadapter %s -dev ").append(vmName).append("_dev").
				append("\"").toString();
		try {
			String vio = getVioName(hostName);
			VHostVirtualScsi vvs = this.getAviableScsiAdapter(hostName);
			
			cmd=String.format(cmd,vio,vvs.name);
			System.out.println(cmd);
			String rtn = this.getSession().execCmd(cmd);
			System.out.println(rtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public VHostVirtualScsi getAviableScsiAdapter(String hostName) throws Exception{
		VHostVirtualScsi s = new VHostVirtualScsi();
		String vhost = null;
		String slot = null;
		String cmd = "viosvrcmd   -m  %s  -p %s -c \"lsmap -all -fmt ,\"";
		try {
			String vio = getVioName(hostName);
			
			cmd=String.format(cmd,hostName,vio);
			
			ArrayList<String> rtns = this.getSession().execute(cmd);
			// stop at the first adapter whose fourth column is empty
			for(String rtn : rtns){
				String vms[] = rtn.trim().split(",");
				if(vms.length>5){
					vhost=vms[0];
					slot=vms[1];
					if(vms[3].trim().length()==0){
						System.out.println(vhost);
						break;
					}
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(vhost==null)
			throw new Exception("Faild to find SCSI Adapter");
		s.name=vhost;
		// the slot number follows the "-C" marker of the location code
		if(slot.indexOf("-C")!=-1)
			slot=slot.substring(slot.indexOf("-C")+2);
		s.slotNum=Integer.valueOf(slot);
		return s;
	}
	

	
	
	public String getVioName(String hostName){
		
		String cmd = "lssyscfg -r lpar -m %s |grep -w vioserver";
		String name = null;
		try {
			String rtn = this.getSession().execCmd(String.format(cmd,hostName));
			PowerData pd = PowerData.fromString(rtn);
			name = pd.get("name");
			System.out.println(pd.get("name"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	@Override
	public void removeVm(String hostName, String vmName) throws Exception {
		String cmdLpar = "rmsyscfg -r lpar -m %s  -n %s";
		String cmdDev = "viosvrcmd   -m  %s  -p %s -c \"rmdev -dev %s_dev\"";
		String cmdLv = "viosvrcmd   -m  %s  -p %s -c \"rmlv  -f  %s_rootlv\"";
		try {
			System.out.println("Shutting down");
			this.powerOffVm(hostName, vmName);
			System.out.println("Wait for shutting down");
			this.waitForPowerState(hostName, vmName, "Not Activated");
			System.out.println("Get vio name");
			String vio = this.getVioName(hostName);
			
			String rtn =null;
			
			System.out.println("Remove device");
			rtn = this.getSession().execCmd(String.format(cmdDev, hostName,vio,vmName));
			System.out.println(rtn);
			System.out.println("Remove lv");
			rtn = this.getSession().execCmd(String.format(cmdLv, hostName,vio,vmName));
			System.out.println(rtn);
			System.out.println("Remove lpar");
			rtn = this.getSession().execCmd(String.format(cmdLpar, hostName,vmName));
			System.out.println(rtn);
			
			this.releaseNimConfig(vmName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String buildLparCmd(String hostName,String vmName,Integer mem,Integer cpu,String vio,String slot){
		
		String cmd = "mksyscfg -r lpar -m %s -i ";
		cmd = String.format(cmd,hostName);
		StringBuffer sb = new StringBuffer();
		sb.append(cmd).append(" \"");
		sb.append("name=").append(vmName);
		sb.append(" ,").append("profile_name=").append(vmName);
		sb.append(" ,").append("lpar_env=").append("aixlinux");
		sb.append(" ,").append("min_mem=").append(256);
		sb.append(" ,").append("desired_mem=").append(mem);
		sb.append(" ,").append("max_mem=").append(4096);
		sb.append(" ,").append("proc_mode=").append("shared");
		sb.append(" ,").append("min_procs=").append(1);
		sb.append(" ,").append("desired_procs=").append(cpu);
		sb.append(" ,").append("max_procs=").append(4);
		sb.append(" ,").append("min_proc_units=1");
		sb.append(" ,").append("desired_proc_units=1");
		sb.append(" ,").append("max_proc_units=4");
		sb.append(" ,").append("sharing_mode=cap");
		sb.append(" ,").append("conn_monitoring=1");
		sb.append(" ,").append("boot_mode=norm");
		sb.append(" ,").append("max_virtual_slots=200");
		sb.append(" ,").append("virtual_eth_adapters=").append("7/1/1///1////");
		sb.append(" ,").append("virtual_scsi_adapters=");
		sb.append("9/client/1/").append(vio).append("/").append(slot).append("/1");
		sb.append("\"");
		return sb.toString();
	}
}
