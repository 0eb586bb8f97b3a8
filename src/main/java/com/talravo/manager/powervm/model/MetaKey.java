/*
 * Holds the element names feed, entry, link, generator, id, updated, author and name as public
 * static String fields, which are not final and can be reassigned.
 */
package com.talravo.manager.powervm.model;

public class MetaKey {

	public static String  root ="feed";
	public static String  root_entry ="entry";
	public static String  root_link ="link";
	public static String  root_generator ="generator";
	public static String  root_id ="id";
	public static String  root_updated ="updated";
	public static String  root_entry_0_author ="author";
	public static String  root_entry_0_author_name ="name";
}
