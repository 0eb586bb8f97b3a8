/*
 * Contract shared by the REST and SSH managed-system services. A caller sets the provider session,
 * then lists managed systems, builds VHosts from the feed, and fetches aggregated metrics for a
 * host uuid and window, or console information.
 */
package com.talravo.manager.powervm.managedsystem;

import com.talravo.model.config.Provider;
import com.talravo.model.vm.VHost;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public interface ManagerdSystemServiceInter {

    /**
     * 设置当前会话session
     */
    void setSessionId(Provider provider);

    /**
     * 获取受管系统列表
     *
     * @return JSONObject
     */
    JSONObject getManagerSystems();

    List<VHost> getVHostAll820(Date systemTime);

    /**
     * 获得指定主机在时间段内的聚合性能数据
     *
     * @return JSONObject
     */
    JSONObject aggregatedMetrics(String uuid, Calendar startTime, Calendar endTime);

    /**
     * HMC管理控制台信息
     *
     * @throws Exception
     * @return JSONObject
     */
    JSONObject getSystem() throws Exception;


}
