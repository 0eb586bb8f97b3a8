package com.talravo.manager.powervm.service.remote;

public interface IPowerMgmtService
{
    void powerOnVm(String _host, String _vmname) throws Exception;
    void powerOffVm(String _host, String _vmname) throws Exception;
    void createVm(String _host, String _storage, Integer _cpus, Integer _mem, Integer _disk) throws Exception;
    void removeVm(String _host, String _vmname) throws Exception;
    void installVm(String _host, String _vmname, String _media, String _gateway, String _netmask) throws Exception;
}
