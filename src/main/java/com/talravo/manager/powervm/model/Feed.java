/*
 * Empty type with no fields, annotations or behaviour.
 */
package com.talravo.manager.powervm.model;

public class Feed {

}
