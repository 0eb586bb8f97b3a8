/*
 * Runs a network OS install of one logical partition as a background task. It registers the
 * partition as installing, collects its configuration, powers it on, waits for the Running state,
 * reads its MAC address, prepares the NIM side and net-boots it from the NIM server. The
 * management and NIM SSH sessions come from SSHSessionFactory, keyed by the provider. Whatever
 * happens among the steps inside the try block, the Task found by taskid gets a state, a result
 * message and a completion time. On failure, the partition is dropped from the installing cache
 * and its VMachine is marked FailedToInstall.
 */
package com.talravo.manager.powervm.service.task;

import com.talravo.commons.ContextFactory;
import com.talravo.manager.powervm.exception.LparStartExcption;
import com.talravo.manager.powervm.exception.NetbootExcption;
import com.talravo.manager.powervm.exception.NimExcuteExcption;
import com.talravo.manager.powervm.job.CollectConfigurationSSHService;
import com.talravo.manager.powervm.logicalpartition.LparStatus;
import com.talravo.manager.powervm.service.PowerData;
import com.talravo.manager.powervm.service.PowerMgmtService;
import com.talravo.manager.powervm.service.command.NimCommand;
import com.talravo.manager.powervm.service.command.PowerCommand;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.manager.powervm.util.ServiceUtil;
import com.talravo.model.config.Provider;
import com.talravo.model.system.Task;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VMachine;

import java.util.ArrayList;
import java.util.Calendar;

public class PowerInstallTask implements Runnable{
	String hostName;String vmName;String nimServer;String ip;String gateway;String osname;
	VHost host;
	Long taskid;
	Provider provider;

	/**
	 * Sets only the naming and network fields, while run also reads host, provider and taskid,
	 * which only the other constructor sets.
	 */
	public PowerInstallTask(String hostName,String vmName,String nimServer,String ip,String gateway,String osname){
		this.hostName=hostName;
		this.vmName=vmName;
		this.nimServer=nimServer;
		this.ip=ip;
		this.gateway=gateway;
		this.osname=osname;
	}
	/**
	 * hostName is taken from host, so host must not be null here.
	 */
	public PowerInstallTask(VHost host,String vmName,String nimServer,String ip,String gateway,String osname,Long taskid,Provider provider){
		this.host=host;
		this.hostName=host.getName();
		this.vmName=vmName;
		this.nimServer=nimServer;
		this.ip=ip;
		this.gateway=gateway;
		this.osname=osname;
		this.taskid=taskid;
		this.provider=provider;
	}
	@Override
	public void run() {
		// Starts as error, so every catch path reports error unless the whole sequence reaches the
		// success assignment.
		String status="error";
		NimCommand ncmd=new NimCommand(SSHSessionFactory.getNimSession(provider));
		String message="";
		PowerCommand cmd = new PowerCommand(SSHSessionFactory.getSession(provider));
		PowerData lpar = cmd.getLpar(hostName, vmName);
		// Marks this partition, by host element id and lpar_id, as installing before any step
		// runs; the failure branch below removes it again, while the success path calls refresh
		// instead.
		LparInstallCache.getService().addInstalling(host.getElementId(), lpar.getInt("lpar_id"));	
		

		// Stays null on success; each catch sets it to FailedToInstall, which later triggers the
		// cache removal and the VMachine status update.
		String failstatu=null;
		try {
			// The collection service bean is chosen by the provider's channel and must be given
			// the provider before collectPowerLpar is called.
			CollectConfigurationSSHService	service = (CollectConfigurationSSHService)ContextFactory.getInstance().getBean(ServiceUtil.getCollectConfigurationService(provider.getChannel()));		
			service.setProvider(this.provider);
			service.collectPowerLpar(host.getElementId(),lpar.get("lpar_id"),"");
			
			
			System.out.println("Starting vm");
			cmd.powerOnVm(hostName, vmName);
			
			System.out.println("Wait for startting");
			// The MAC is read only after the partition reports Running, and netBoot needs both
			// that MAC and the NIM configuration made just before it.
			cmd.waitForPowerState(hostName, vmName, "Running");
			
			System.out.println("Get vm mac address");
			String mac = cmd.getLparMac(hostName, vmName);
			
			System.out.println("Config Nim source");
			ncmd.nimConfig(vmName, ip, osname,new ArrayList<String>());
			
			System.out.println("Try to nim boot");
			cmd.netBoot(hostName,nimServer, vmName, mac, ip, gateway);
			// Set right after netBoot returns, so if refresh below throws, the generic handler
			// sets status back to error only when releasing the NIM config succeeds.
			status="success";
			
			System.out.println("Install finished");
			
			LparInstallCache.getService().refresh(provider,host,lpar.getInt("lpar_id"),"");

		} catch (LparStartExcption e) {
			status="error";
			message=e.getMessage();
			e.printStackTrace();
			failstatu=LparStatus.FailedToInstall.toString();
		} catch (NetbootExcption e) {
			status="error";
			message=e.getMessage();
			e.printStackTrace();
			failstatu=LparStatus.FailedToInstall.toString();
		}catch (Exception e) {
			e.printStackTrace();
			failstatu=LparStatus.FailedToInstall.toString();
			try {
				ncmd.releaseNimConfig(vmName);
				status="error";
				message=e.getMessage();
			} catch (NimExcuteExcption e1) {
				e1.printStackTrace();
			}
		}
		PowerMgmtService pms=new PowerMgmtService();
		// The task is looked up by elementId equal to taskid and updated on every path that
		// reaches this point.
		Task task = pms.getGeneralService().findByProperty(Task.class, "elementId",taskid);
		task.setState(status);
		task.setResult(message);
		task.setCompleteTime(Calendar.getInstance().getTime());
		pms.getGeneralService().saveOrUpdate(task);
		
		if(failstatu!=null){
			LparInstallCache.getService().removeInstalling(host.getElementId(), lpar.getInt("lpar_id"));
			// The VM is matched on both host element id and name; if none matches, only the cache
			// entry is removed.
			VMachine vm=pms.getGeneralService().findByProperty(VMachine.class, "hostElementId",host.getElementId(),"name",vmName);
			if(vm!=null){
				vm.setStatus(failstatu);
				pms.getGeneralService().saveOrUpdate(vm);
			}
		}
	}

}
