/*
 * One statistic of one partition for one sample time: hostId names the host, objectId the
 * partition id, tag the metric, and avg, min and max hold its values. LparAdapterMetrics extends
 * it with adapter fields, and the tests find rows by hostId, objectId and tag.
 */
package com.talravo.model.vm.prf;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class LparMetrics extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private Long hostId;
	private Integer objectId;
	private Long providerId;
	private Date sampleTime;
	private DeviceType deviceType;
	private String tag;
	private Double avg;
	private Double min;
	private Double max;

	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setAvg(Double avg) {
		this.avg = avg;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public void setMax(Double max) {
		this.max = max;
	}
}
