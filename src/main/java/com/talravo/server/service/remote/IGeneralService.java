package com.talravo.server.service.remote;

import java.util.List;

/**
 * The central server's generic persistence (RMI service "remoteGeneralService").
 * Every record is found by matching property values; ids ("elementId") are
 * assigned on first save.
 */
public interface IGeneralService {
	<T> T findById(Class<T> type, Long id);

	<T> T findByName(Class<T> type, String name);

	<T> T findByProperty(Class<T> type, String property, Object value);

	<T> T findByProperty(Class<T> type, String property, Object value, String property2, Object value2);

	<T> List<T> findByProperties(Class<T> type, String[] properties, Object[] values);

	/** The record named name whose property parentProperty equals parentId. */
	<T> T findByNameAndParentId(Class<T> type, String name, String parentProperty, Object parentId);

	<T> List<T> findByParentId(Class<T> type, String parentProperty, Object parentId);

	<T> List<T> findByParentId(Class<T> type, String parentProperty, Object parentId, String property2, Object value2);

	/** Stores the record (assigning its id if new) and returns the stored state. */
	<T> T saveOrUpdate(T entity);

	/**
	 * save returns nothing. Callers that need the assigned elementId use the result of
	 * saveOrUpdate.
	 */
	void save(Object entity);

	/**
	 * Callers pass records read back from the store or returned by saveOrUpdate, so the record
	 * carries its elementId.
	 */
	void delete(Object entity);

	void batchUpdate(List<?> entities);
}
