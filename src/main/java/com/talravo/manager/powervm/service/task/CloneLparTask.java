/*
 * Runs a partition clone on a worker thread. It first marks the partition in CloneTaskCache, then
 * calls the NimCommand steps mkmksysbdir, makesysb and makespot in that order, saving a Task with
 * a new state before each step. Any exception saves an error Task with the message, marks the
 * matching VImage failed, and returns. Only a run with no exception saves the success Task, and
 * the cache entry is removed in finally on both paths.
 */
package com.talravo.manager.powervm.service.task;

import com.talravo.manager.powervm.cache.CloneTaskCache;
import com.talravo.manager.powervm.service.PowerMgmtService;
import com.talravo.manager.powervm.service.command.NimCommand;
import com.talravo.manager.powervm.service.command.PowerCmdUtil;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.model.config.Provider;
import com.talravo.model.system.Task;
import com.talravo.model.vm.VImage;

import java.util.Date;

import org.apache.log4j.Logger;

public class CloneLparTask implements Runnable{
	
	private String taskId;
	private String name;
	private String laprname;
	private Provider provider;
	private Logger log = Logger.getLogger(getClass());
	

	public CloneLparTask(String taskId, String name, String laprname, Provider provider) {
		super();
		this.taskId = taskId;
		this.name = name;
		this.laprname = laprname;
		this.provider = provider;
	}


	@Override
	public void run() {
		NimCommand ncmd = new NimCommand(SSHSessionFactory.getNimSession(provider));
		PowerMgmtService pms = new PowerMgmtService();
		String mksysbName = null;
		try {
			// While this entry exists, LparInstallCache.getState reports the cached value for this
			// provider and partition name instead of the stored status.
			CloneTaskCache.put(provider.getElementId(), laprname);
			ncmd.mkmksysbdir(laprname);
			Task task = createTask("defineclone");
			pms.getGeneralService().saveOrUpdate(task);
			task = createTask("makesysb");
			pms.getGeneralService().saveOrUpdate(task);
			// Set before makesysb so the catch block can find the image by this name. A failure
			// earlier leaves it null for that lookup.
			mksysbName = PowerCmdUtil.createMksysbSourceName(name);
			ncmd.makesysb(mksysbName,laprname);
			task = createTask("makespot");
			pms.getGeneralService().saveOrUpdate(task);
			ncmd.makespot(PowerCmdUtil.createMksportSourceName(name),mksysbName,laprname);
		} catch (Exception e) {
			Task task = createTask("error");
			task.setResult(e.getMessage());
			pms.getGeneralService().saveOrUpdate(task);
			e.printStackTrace();
			VImage image = pms.getGeneralService().findByProperty(VImage.class, "providerId", provider.getElementId(), "name", mksysbName);
			if(image!=null){
				log.info(String.format("clone fail start to update state:%s", image.getName()));
				image.setStatus(VImage.Status.FIALED.toString());
				pms.getGeneralService().saveOrUpdate(image);
			}
			return;
		}finally{
			CloneTaskCache.remove(provider.getElementId(), laprname);
		}
		
		Task task = createTask("success");
		pms.getGeneralService().saveOrUpdate(task);
	}
	
	/**
	 * Each call builds a new Task that shares taskId, name and target partition with the others;
	 * only the state and a fresh start time differ.
	 */
	public Task createTask(String state){
		Task task = new Task();
		task.setName(name);
		task.setState(state);
		task.setStartTime(new Date());
		task.setTargetInstId(laprname);
		task.setType(Task.TaskNameType.PowerVm_colne.toString());
		task.setTaskId(taskId);
		task.setProviderId(provider.getElementId());
		return task;
	}

}
