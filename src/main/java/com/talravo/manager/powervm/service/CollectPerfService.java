/*
 * Declares what a performance collector offers: a collection run, host updates for one or several
 * VMachine records, command execution, and updateViosHost by name and host uuid.
 */
package com.talravo.manager.powervm.service;

import com.talravo.model.vm.VMachine;

import java.util.List;

public interface CollectPerfService {
	void collectPerformance();
	void updateHost(VMachine machine) throws Exception;
	void updateSHost(List<VMachine> machines) throws Exception;
	void excuteCmd(String cmd) throws Exception ;
	void updateViosHost(String name,String hostUuid);
}
