/*
 * Collects parsed partition-level performance text in three maps. tops holds token arrays by
 * Integer and is filled by callers, for example with parseTops output; lparData maps a row's first
 * token to its remaining tokens through the inherited parseToLpar; clparDatas nests
 * comma-separated "time=value,host/a/b/c=value" rows as host, then a, then b, then a field map.
 * Rows are parsed independently and merged into existing entries, so rows sharing a path fill one
 * innermost map.
 */
package com.talravo.manager.powervm.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DetailLparData extends TopasData{
	public static final String LPAR="LPAR";
	public static final String Sys="Sys";
	public static final String osver="osver";
	public static final String shared="shared";
	public static final String capped="capped";
	public static final String smt="smt";
	public static final String pool_entc="pool_entc";
	public static final String max_pool_cap="max_pool_cap";
	public static final String Mem="Mem";
	public static final String onlinemem="onlinemem";
	public static final String inuse="inuse";
	public static final String CPU="CPU";
	public static final String lcpu="lcpu";
	public static final String user="user";
	public static final String kern="kern";
	public static final String wait="wait";
	public static final String idle="idle";
	public static final String physc="physc";
	public static final String entc="entc";
	public static final String ent="ent";
	public static final String vcsw="vcsw";
	public static final String phint="phint";
	public static final String donate="donate";
	public static final String idon="idon";
	public static final String app="app";
	public static final String psize="psize";
	/**
	 * Nothing in this class writes to it; content comes only through setTops or the map returned
	 * by getTops.
	 */
	private Map<Integer,String[]> tops=new HashMap<Integer,String[]>();
	private Map<String,String[]> lparData=new HashMap<String,String[]> ();
	private Map<String,Map<String,Map<String,Map<String,String>>>> clparDatas=new HashMap<String,Map<String,Map<String,Map<String,String>>>>();



	public Map<Integer, String[]> getTops() {
		return tops;
	}



	public void setTops(Map<Integer, String[]> tops) {
		this.tops = tops;
	}



	public Map<String, String[]> getLparData() {
		return lparData;
	}



	public void setLparData(Map<String, String[]> lparData) {
		this.lparData = lparData;
	}



	/**
	 * Removes every "Host" substring, not only a leading word, then splits on whitespace; "Host
	 * cpu  mem" gives ["cpu", "mem"].
	 */
	public String[] parseTops(String row){
		row=row.replace("Host", "");
		return StringUtils.split(row);
	}

	public Map<String, Map<String, Map<String, Map<String, String>>>> getClparDatas() {
		return clparDatas;
	}



	public void setClparDatas(Map<String, Map<String, Map<String, Map<String, String>>>> clparDatas) {
		this.clparDatas = clparDatas;
	}



	/**
	 * Example: "t=10:00,lpar1/cpu/core0/user=5" gives clparDatas["lpar1"]["cpu"]["core0"] =
	 * {user=5, t=10:00}. Only the host segment is trimmed. Rows without exactly two columns,
	 * exactly one '=' in the value part or four path segments are dropped.
	 */
	public void parseToData(String row){
		String[] cols=row.split(",");
		if(cols.length==2){
			String[] time=cols[0].split("=");
			String[] kv=  cols[1].split("=");
			if(kv.length==2){
				String[] keys=kv[0].split("/");
				if(keys.length==4){
					String hostname=keys[0].trim();
					Map<String,Map<String,Map<String,String>>> data=clparDatas.get(hostname);
					if(data==null){
						data =new HashMap<String,Map<String,Map<String,String>>>();
						clparDatas.put(hostname, data);
					}
					String key2=keys[1];
					Map<String,Map<String,String>> key2Data=data.get(key2);
					if(key2Data==null){
						key2Data=new HashMap<String,Map<String,String>>();
						data.put(key2, key2Data);
					}
					String key3=keys[2];
					Map<String,String> key3Data=key2Data.get(key3);
					if(key3Data==null){
						key3Data=new HashMap<String,String>();
						key2Data.put(key3, key3Data);
					}
					String key4=keys[3];
					key3Data.put(key4, kv[1]);
					// The same time key is written into the innermost map each time, so a later
					// row for that path replaces both the field value and the time.
					key3Data.put(time[0], time[1]);
				}
			}
		}
	}

}
