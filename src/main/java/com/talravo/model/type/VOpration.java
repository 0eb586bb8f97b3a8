/*
 * Delete and resize operations that a TOprationLog row records.
 */
package com.talravo.model.type;

public enum VOpration {
	vm_delete, vm_addMem, vm_reduceMem, vm_addCpu, vm_reduceCpu, vm_expandStorage, vm_reduceStorage
}
