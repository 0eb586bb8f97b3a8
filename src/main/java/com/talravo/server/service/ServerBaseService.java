package com.talravo.server.service;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.entity.BaseEntity;
import com.talravo.model.type.ManageObjectType;
import com.talravo.model.type.PowerStatus;
import com.talravo.model.vm.VMachine;
import com.talravo.server.service.remote.IGeneralService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the agent's services: access to the central server's persistence.
 */
public class ServerBaseService {

	/** The central server's IGeneralService (bean "generalService"). */
	public IGeneralService getGeneralService() {
		// The bean is looked up on every call rather than cached, so callers get whatever the
		// context holds at that moment.
		return (IGeneralService) ContextFactory.getInstance().getBean("generalService");
	}

	/** Deletes the stored records of olds whose elementId is not among news (stale after a collection). */
	public <T extends BaseEntity> void deleteEntity(List<T> olds, List<T> news) {
		if (olds == null) {
			return;
		}
		// A set gives a constant-time membership check for each old record.
		Set<Long> ids = new HashSet<Long>();
		// If news is null or empty, every old record is deleted.
		if (news != null) {
			for (T n : news) {
				ids.add(n.getElementId());
			}
		}
		for (T o : olds) {
			if (!ids.contains(o.getElementId())) {
				deleteEntity(o);
			}
		}
	}

	public void deleteEntity(BaseEntity entity) {
		getGeneralService().delete(entity);
	}

	/** Records the power status of the object of the given type and id (VMachine.powerStatus). */
	public void collectVStatus(Long id, ManageObjectType type, PowerStatus status) {
		// Only VMachine records carry a power status, so other types and a null id are ignored.
		if (type != ManageObjectType.vmachine || id == null) {
			return;
		}
		VMachine vm = getGeneralService().findById(VMachine.class, id);
		// The record is written only when the status string changes, so repeating a status costs
		// no write. status must not be null.
		if (vm != null && !status.toString().equals(vm.powerStatus)) {
			vm.powerStatus = status.toString();
			getGeneralService().saveOrUpdate(vm);
		}
	}
}
