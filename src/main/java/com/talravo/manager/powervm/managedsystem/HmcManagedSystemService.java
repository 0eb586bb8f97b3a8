/*
 * Reads managed-system data from the HMC REST interface through a per-thread Session. The two
 * VHost methods fetch the managed-system feed and turn each entry into a VHost: the name comes
 * from the SystemName content, the instId from the entry id, and the update time from the
 * feed-level "updated" timestamp. aggregatedMetrics turns a time window into zone-zero text and
 * asks the PCM endpoint for a feed. It then follows the first entry's link href to fetch the
 * metrics JSON itself. setSessionId affects only the calling thread, so it must run on the same
 * thread before the other calls for them to use a provider-specific session.
 */
package com.talravo.manager.powervm.managedsystem;

import com.talravo.commons.utils.TimeTools;
import com.talravo.manager.powervm.model.AP;
import com.talravo.manager.powervm.session.Session;
import com.talravo.manager.powervm.session.SessionFactory;
import com.talravo.model.config.Provider;
import com.talravo.model.vm.VHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service("hmcManagedSystemService")
public class HmcManagedSystemService implements ManagerdSystemServiceInter {

    private Log log = LogFactory.getLog(HmcManagedSystemService.class);

    /**
     * Each thread gets its own Session; setSessionId replaces only the calling thread's value, and
     * other threads keep theirs.
     */
    private ThreadLocal<Session> session = ThreadLocal.withInitial(() -> new Session(null, null, null, null, null));//未设 provider 时取 powervm_hmc_* 配置

    /**
     * 获取系统列表
     */
    final String ms = "/uom/ManagedSystem";

    /**
     * Returns the raw response for the managed-system path; the VHost methods read "feed" from it.
     */
    public JSONObject getManagerSystems() {
        return session.get().get(ms);
    }

    /**
     * Throws a JSONException when "entry" is missing or is not an array.
     */
    public JSONArray getManagerSystems(JSONObject feed) {
        return feed.getJSONArray("entry");
    }

    /**
     * Key under each entry's "content" object that holds the managed-system properties such as
     * SystemName.
     */
    final String managedsystem = "ManagedSystem:ManagedSystem";

    @SuppressWarnings({"unchecked"})
    public List<VHost> getVHostAll() {
        List<VHost> hl = new ArrayList<>();
        JSONObject root = getManagerSystems();
        JSONObject f = root.getJSONObject("feed");
        JSONArray mss = f.getJSONArray("entry");
        JSONObject ms = null;
        JSONObject co = null;
        // Every host built here gets the same feed-level timestamp, parsed with format2, not a
        // per-entry time.
        Date curTime = TimeTools.getCalendar(TimeTools.format2,
                (String) f.get("updated")).getTime();
        // Requires "entry" to be an array; a single-object entry makes getJSONArray throw here.
        for (int i = 0; i < mss.length(); i++) {
            ms = mss.getJSONObject(i);
            co = ms.getJSONObject("content").getJSONObject(managedsystem);
            String name = (String) co.getJSONObject("SystemName").get("content");
            String uuid = (String) ms.get("id");
            VHost h = new VHost();
            h.setName(name);
            h.setInstId(uuid);
            h.setUpdateTime(curTime);
            hl.add(h);
        }
        return hl;
    }

    @SuppressWarnings({"unchecked", "static-access"})
    public List<VHost> getVHostAll820(Date systemTime) {
        List<VHost> hl = new ArrayList<VHost>();
        JSONObject root = getManagerSystems();
        JSONObject f = root.getJSONObject("feed");
        // If "entry" is a single object rather than an array, getJSONArray throws and the catch
        // block builds one VHost from that object instead.
        try {
            JSONArray mss = f.getJSONArray("entry");
            JSONObject ms = null;
            log.info(String.format("host update time is{%s}", f.get("updated")));
                // Reassigning the parameter changes only the local copy; the caller's Date is
                // untouched.
                systemTime = TimeTools.getCalendar(TimeTools.format3,
                    f.getString("updated")).getTime();
            JSONObject co = null;
            // Uses format3 here, whereas getVHostAll parses the same field with format2.
            Date curTime = TimeTools.getCalendar(TimeTools.format3, f.getString("updated")).getTime();
            for (int i = 0; i < mss.length(); i++) {
                ms = mss.getJSONObject(i);
                co = ms.getJSONObject("content").getJSONObject(managedsystem);
                String name = (String) co.getJSONObject("SystemName").get("content");
                String uuid = (String) ms.get("id");
                VHost h = new VHost();
                h.setName(name);
                h.setInstId(uuid);
                h.setUpdateTime(curTime);
                hl.add(h);
            }
            return hl;
        } catch (Exception e) {
            JSONObject ms = f.getJSONObject("entry");
            log.info(f.get("updated"));
            JSONObject co = null;
            Date curTime = TimeTools.getCalendar(TimeTools.format3, f.getString("updated")).getTime();
            co = ms.getJSONObject("content").getJSONObject(managedsystem);
            String name = (String) co.getJSONObject("SystemName").get("content");
            String uuid = (String) ms.get("id");
            VHost h = new VHost();
            h.setName(name);
            h.setInstId(uuid);
            h.setUpdateTime(curTime);
            hl.add(h);
        }
        return hl;
    }

    final String metricA = "/pcm/ManagedSystem/{uuid}/AggregatedMetrics?Feed=byTier&StartTS={StartTS}&EndTS={EndTS}";

    public JSONObject aggregatedMetrics(String uuid, Calendar startTime, Calendar endTime) {
        // 转换成0时区
        startTime = TimeTools.getZeroZoneTime(startTime, AP.getTimeZoneOffset());
        endTime = TimeTools.getZeroZoneTime(endTime, AP.getTimeZoneOffset());
        String StartTS = TimeTools.getText(TimeTools.format4, startTime)
                + AP.getZone();
        String EndTS = TimeTools.getText(TimeTools.format4, endTime) + AP.getZone();
        log.info("start to collect prf: " + StartTS + "--" + EndTS
                + " uuid is :" + uuid);
        // The uuid and the two timestamps are passed in the same order as the template's {uuid},
        // {StartTS} and {EndTS} placeholders.
        JSONObject result = session.get().get(metricA, uuid, StartTS, EndTS);
        // A null response is only logged, and callers receive null instead of an exception.
        if (result == null) {
            log.error(StartTS + "--" + EndTS + " no data :" + result);
            return null;
        }
        String dpath = null;
        // The feed may hold one entry object or an array; with an array only element 0's link is
        // followed. With neither, dpath stays null.
        Object entry = result.getJSONObject("feed").get("entry");
        if (entry instanceof JSONObject) {
            dpath = ((JSONObject) entry).getJSONObject("link").getString("href");
        } else if (entry instanceof JSONArray) {
            dpath = ((JSONArray) entry).getJSONObject(0)
                    .getJSONObject("link").getString("href");
        }
        log.info(dpath);
        return session.get().getFullPathJson(dpath);
    }


    public void setSessionId(Provider provider) {
        // Only the current thread's session changes.
        session.set(SessionFactory.getSession(provider));
    }

    /**
     * Unlike the ms path, this path starts with /rest/api.
     */
    final String ManagementConsole = "/rest/api/uom/ManagementConsole";

    public JSONObject getSystem() {
        return session.get().get(ManagementConsole);
    }

}
