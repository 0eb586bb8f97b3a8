/*
 * Empty subclass that inherits all of its behaviour from PowerMgmtService.
 */
package com.talravo.manager.powervm.service;

public class HMCLparMgmtService extends PowerMgmtService{
}
