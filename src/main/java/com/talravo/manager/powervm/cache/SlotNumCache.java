/*
 * An empty class that declares no fields, methods or state.
 */
package com.talravo.manager.powervm.cache;

public class SlotNumCache {
}
