/*
 * Log row of an operation on a target, made through build; the before and after measures are
 * filled later by their setters.
 */
package com.talravo.model.system;

import com.talravo.commons.entity.BaseEntity;
import com.talravo.model.type.VOpration;

public class TOprationLog extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String targetUuid;
	private String targetName;
	private VOpration opration;
	private Double oprationMeasure;
	private Double beforeOprationMesure;
	private Double afterOprationTotalMeasure;

	public static TOprationLog build(String targetUuid, String targetName, VOpration opration, double oprationMeasure) {
		TOprationLog log = new TOprationLog();
		log.targetUuid = targetUuid;
		log.targetName = targetName;
		log.opration = opration;
		// The double argument is boxed, so build never leaves oprationMeasure null: 2 becomes 2.0,
		// while the before and after measures stay null until set.
		log.oprationMeasure = oprationMeasure;
		return log;
	}

	public String getTargetUuid() {
		return targetUuid;
	}

	public void setBeforeOprationMesure(Double beforeOprationMesure) {
		this.beforeOprationMesure = beforeOprationMesure;
	}

	public void setAfterOprationTotalMeasure(Double afterOprationTotalMeasure) {
		this.afterOprationTotalMeasure = afterOprationTotalMeasure;
	}
}
