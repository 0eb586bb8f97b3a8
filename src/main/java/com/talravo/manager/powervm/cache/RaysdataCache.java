/*
 * Provides a static, non-instantiable string cache. Keys combine a provider id, a CacheType and a
 * sign, and get, remove and is all build the key the same way. Entries live in one Ehcache of 100
 * heap entries with a 60-minute time-to-idle.
 */
package com.talravo.manager.powervm.cache;

import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;

public class RaysdataCache {
	
	public enum CacheType {host,vm,storage,other,vmclone}
	final static String underline="_";
	private final static Cache<String, String> myCache;
	/**
	 * Alias under which the cache is created in its own manager.
	 */
	private static String cachename="raysdata_agent_cache";
	static {
		// Runs once when the class loads, so every static method shares this single cache.
		myCache= CacheManagerBuilder.newCacheManagerBuilder()
				.build(true).createCache(cachename, CacheConfigurationBuilder
					    .newCacheConfigurationBuilder(String.class, String.class, ResourcePoolsBuilder.heap(100))
					    .withExpiry(Expirations.timeToIdleExpiration(Duration.of(60, TimeUnit.MINUTES)))
					    .build());
				
	} 
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private RaysdataCache(){
	}
	static String buildKey(Long providerId,CacheType cacheType,String sign){
		// No separator goes between type and sign: 7, host and "SN1" give "7_hostSN1".
		return new StringBuilder(providerId.toString()).append(underline).append(cacheType.toString()).append(sign).toString();
	}
	public static String get(Long providerId,CacheType cacheType,String sign){
		return myCache.get(buildKey(providerId, cacheType, sign));	
	}
	public static void remove(Long providerId,CacheType cacheType,String machine_sn){
		myCache.remove(buildKey(providerId, cacheType, machine_sn));
	}
	public static boolean is(Long providerId,CacheType cacheType,String machine_sn){
		return myCache.containsKey(buildKey(providerId, cacheType, machine_sn));
	}
}
