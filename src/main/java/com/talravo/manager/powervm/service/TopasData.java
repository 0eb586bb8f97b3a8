/*
 * Holds shared row parsers: parseParam turns alternating keys and values into map entries, and
 * parseToLpar stores a row's remaining tokens under its first token.
 */
package com.talravo.manager.powervm.service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class  TopasData {
	final String midle="  :  ";
	public void parseParam(Map<String,String>datas_,String row){
		if(row.startsWith("Partition")){
			return ;
		}
		// Colons are removed everywhere, so "Mem : 8 CPU : 4" gives Mem→8 and CPU→4, a trailing
		// key with no value is dropped, and values containing colons lose them.
		row=StringUtils.replace(row, ":", "");
		String[] sa=	StringUtils.split(row);
		String key=null;
		for (int i = 0; i < sa.length; i++) {
			if(i%2==0){
				key=sa[i];
			}else {
				datas_.put(key, sa[i]);
			}
		}
	}

	public void parseToLpar(Map<String,String[]> data_,String row){
		String[] sa=StringUtils.split(row);
		String[] target= new String[sa.length-1];
		for (int i = 0; i < target.length; i++) {
			target[i]=sa[i+1];
		}
		if(sa.length>1){
			data_.put(sa[0], target);
		}

	}

}
