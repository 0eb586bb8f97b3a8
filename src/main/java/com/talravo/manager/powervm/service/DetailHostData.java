/*
 * Collects parsed host-level performance text one row at a time. parseTime takes a row's second
 * token, the inherited parseParam can fill datas from key/value rows, and cparseToCdatas groups
 * comma-separated "time=value,a/b/c=value" rows into cdatas under the middle path segment. The
 * constants name fields expected in that text. Both maps exist from construction and are replaced
 * only through the setters.
 */
package com.talravo.manager.powervm.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DetailHostData extends TopasData {
	public static final String Mem="Mem";
	public static final String online="online";
	public static final String unmonitored="unmonitored";
	public static final String avail="avail";
	public static final String unalloc="unalloc";
	public static final String consumed="consumed";
	public static final String Lpars="Lpars";
	public static final String shared="shared";
	public static final String dedicated="dedicated";
	public static final String capped="capped";
	public static final String uncapped="uncapped";
	public static final String donate="donate";
	public static final String donate_proc="donate_proc";
	public static final String stolen_proc="stolen_proc";
	public static final String hardware_id="hardware_id";
	public static final String donate_cpu="donate_cpu";
	public static final String nvios="nvios";
	public static final String nvioc="nvioc";
	public static final String CPU="CPU";
	public static final String monitored="monitored";
	public static final String app="app";
	public static final String poolsize="poolsize";
	public static final String shr_physb="shr_physb";
	public static final String ded_physb="ded_physb";
	public static final String vcsw="vcsw";
	public static final String phint="phint";
	private String time;
	/**
	 * Flat field-to-value map; getDatas returns this same map, so a caller's writes land here.
	 */
	private Map<String,String>  datas=new HashMap<String,String>();
	/**
	 * One map per middle path segment, each holding field values plus the latest time pair.
	 */
	private Map<String,Map<String,String>>  cdatas=new HashMap<String,Map<String,String>>();


	public String getTime() {
		return time;
	}



	public void setTime(String time) {
		this.time = time;
	}



	public Map<String, String> getDatas() {
		return datas;
	}



	public void setDatas(Map<String, String> datas) {
		this.datas = datas;
	}







	/**
	 * Splits on whitespace, so "Time: 12:00:01" gives "12:00:01"; a row with fewer than two tokens
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String parseTime(String row){
		return StringUtils.split(row)[1];
	}




	/**
	 * Example: "t=10:00,host/cpu/user=5" puts t→10:00 and user→5 into cdatas["cpu"], and the first
	 * path segment is discarded. Rows without exactly two columns, exactly one '=' in the second
	 * column, or three slash segments are ignored, while a first column without '=' throws when
	 * time[1] is read.
	 */
	public void cparseToCdatas(String row){
		String[] cols=row.split(",");
		if(cols.length==2){
			String[] time=cols[0].split("=");
			String[] kv=  cols[1].split("=");
			if(kv.length==2){
				String[] keys=kv[0].split("/");
				if(keys.length==3){
					String key=keys[1];
					Map<String,String> data=cdatas.get(key);
					if(data==null){
						data =new HashMap<String,String>();
						cdatas.put(key, data);
					}
					String key_=keys[2];
					data.put(time[0], time[1]);
					data.put(key_, kv[1]);
				}

			}
		}
	}



	public Map<String, Map<String, String>> getCdatas() {
		return cdatas;
	}



	public void setCdatas(Map<String, Map<String, String>> cdatas) {
		this.cdatas = cdatas;
	}


}
