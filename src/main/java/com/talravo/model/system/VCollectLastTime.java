/*
 * Time of the last collection for one provider, type and object id; lastTime is the only field
 * with a getter, and every field is null until set.
 */
package com.talravo.model.system;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VCollectLastTime extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private Date lastTime;
	private Long providerId;
	private String type;
	private Long objectId;

	public Date getLastTime() {
		return lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
}
