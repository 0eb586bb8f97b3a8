/*
 * Records which provider/sign pairs are being cloned, using a static Ehcache. put stores the
 * Cloning status under the pair's key, is checks for it, get reads it, and remove clears it.
 * Entries expire after 60 idle minutes.
 */
package com.talravo.manager.powervm.cache;

import com.talravo.manager.powervm.logicalpartition.LparStatus;

import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;

/** 
* description:clone隔离，记录正在clone的分区
*/

public class CloneTaskCache {
	public static final String statu=LparStatus.Cloning.toString();
	final static String underline="_";
	/**
	 * Holds at most 100 heap entries, so a marker can be evicted or expire, and then is returns
	 * false even if the clone is still running.
	 */
	static final Cache<String, String> myCache = CacheManagerBuilder.newCacheManagerBuilder()
			.build(true)
			.createCache("myCache", CacheConfigurationBuilder
				    .newCacheConfigurationBuilder(String.class, String.class, ResourcePoolsBuilder.heap(100))
				    .withExpiry(Expirations.timeToIdleExpiration(Duration.of(60, TimeUnit.MINUTES)))
				    .build());
	final RaysdataCache.CacheType type=RaysdataCache.CacheType.vmclone;
	/**
	 * For example, providerId 7 and sign "lpar1" give "7_lpar1". A null providerId throws
	 * NullPointerException.
	 */
	static String buildKey(Long providerId,String sign){
		return new StringBuilder(providerId.toString()).append(underline).append(sign).toString();
	}
	public static void put(Long providerId,String sign){
		myCache.put(buildKey(providerId, sign), statu);
	}
	/**
	 * Returns the Cloning status string, or null when the key is absent or expired.
	 */
	public static String get(Long providerId,String sign){
		return myCache.get(buildKey(providerId, sign));	
	}
	public static void remove(Long providerId,String sign){
		myCache.remove(buildKey(providerId, sign));
	}
	public static boolean is(Long providerId,String sign){
		return myCache.containsKey(buildKey(providerId, sign));
	}
}
