/*
 * Gathers inventory from a virtualisation management console over the SSH session that VMService
 * provides, and stores it through the general service. collectHMC records the console as a
 * VmCenter keyed by the session host, then passes its id to collectPowerHost. collectPowerHost
 * walks each managed system and, for each one, runs the partition, adapter, switch and Ethernet
 * collectors in a fixed order. Each collector runs listing commands and parses every returned line
 * into a PowerData map. It then finds an existing record by name, MAC or property, or creates one,
 * and saves it. Each non-empty collector catches and prints its own exceptions, so a failure ends
 * only that collector's loop.
 */
package com.talravo.manager.powervm.service;

import static com.talravo.manager.powervm.service.command.PowerCommand.shellQuote;

import com.talravo.manager.powervm.service.remote.IPowerMonitorService;
import com.talravo.model.vm.VHost;
import com.talravo.model.vm.VHostSwitch;
import com.talravo.model.vm.VHostVirtualEthernet;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.VmCenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PowerMonitorService extends VMService implements
		IPowerMonitorService {
	
	/**
	 * Runs one full collection and then logs out; collectHMC catches its own exceptions, so logout
	 * is reached after it in normal use.
	 */
	public static void main(String[] args) {
		PowerMonitorService hms = new PowerMonitorService();
		try {
			hms.collectHMC();
			
			hms.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void collectConfiguration() {

	}

	@Override
	public void collectPerformance() {

	}

	/**
	 * Upserts the console record for the current session host, fills in its version and host name,
	 * then starts the host-level collection with the record's id.
	 */
	public void collectHMC() {
		String cmd = "lshmc -n";
		try {
			VmCenter vc = this.getGeneralService().findByProperty(
					VmCenter.class, "serverUrl", getSession().getHost());
			if (vc == null) {
				vc = new VmCenter();
				vc.setServerUrl(getSession().getHost());
				vc.setVmType("powervm");
			}
			vc.setPort(22);
			vc.setApiType("ssh");
			// Only the first returned line is used, and the text between its first and second '='
			// becomes the version; for example, base_version=V9 gives V9, and a line with no '='
			// leaves the version unchanged.
			List<String> rtns = getSession().execute("lshmc -V | grep base");
			if (rtns.size() > 0) {
				String[] vss = rtns.get(0).split("=");
				if (vss.length > 1) {
					vc.setVersion(vss[1]);
				}
			}
			rtns = getSession().execute(cmd);
			if (rtns.size() > 0) {
				String rtn = rtns.get(0);
				// The host name is taken only from the first line of the output, and only when
				// that line has a hostname key.
				PowerData data = PowerData.fromString(rtn);
				if (data.has("hostname"))
					vc.setServerName(data.get("hostname"));
			}
			vc.setUpdateTime(Calendar.getInstance().getTime());
			this.getGeneralService().saveOrUpdate(vc);
			// The result of saveOrUpdate is not assigned here, so a center that still has no id is
			// reloaded by server URL to get the id that collectPowerHost stores on each host.
			if (vc.getElementId() == null) {
				vc = this.getGeneralService().findByProperty(VmCenter.class, "serverUrl", getSession().getHost());
			}
			this.collectPowerHost(vc.getElementId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line of the system listing is one managed system; a host record is matched by name
	 * alone, refreshed with memory and processor figures, saved, and then used as the parent for
	 * the per-host collectors.
	 */
	public void collectPowerHost(Long vcId) {
		String cmd = "lssyscfg -r sys";
		String memCmd = "lshwres -r  mem  -m  %s --level sys";
		String cpuCmd = "lshwres -r  proc  -m %s --level sys";
		try {
			ArrayList<String> rtns = getSession().execute(cmd);
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				data.printData();
				String name = data.get("name");
				VHost h = this.getGeneralService().findByName(VHost.class, name);
				if (h == null) {
					h = new VHost();
					h.name = name;
					// New hosts start with zero usage, so the record has values even before the
					// figures below are computed.
					h.setMemoryUsed(0l);
					h.setCpuUsed(0);
				}
				h.vendor = "IBM";
				h.vmType = "powervm";
				h.model = data.get("type_model");
				h.mgmtIp = data.get("ipaddr");
				h.vcElementId = vcId;
				
				// execCmd returns one string rather than a list, so the memory and processor
				// queries are each parsed as a single PowerData line.
				String mrtn = getSession().execCmd(String.format(memCmd, shellQuote(name)));
				PowerData mdata = PowerData.fromString(mrtn);
				h.memory = mdata.getLong("installed_sys_mem");
				// Used memory is installed minus currently available; for example, 65536 installed
				// and 16384 available gives 49152.
				h.memoryUsed = (h.memory - mdata.getLong("curr_avail_sys_mem"));
				
				String prtn = getSession().execCmd(String.format(cpuCmd, shellQuote(name)));
				PowerData pdata = PowerData.fromString(prtn);
				// The configurable processor units are truncated to an int, while usage keeps the
				// fraction; for example, 7.5 configurable gives cpuNum 7, and 2.5 available then
				// gives cpuUsed 4.5.
				h.cpuNum = pdata.getFloat("configurable_sys_proc_units").intValue();
				h.cpuUsed = h.cpuNum - pdata.getFloat("curr_avail_sys_proc_units");
				h.updateTime = Calendar.getInstance().getTime();
				h = this.getGeneralService().saveOrUpdate(h);
				// If the saved host comes back without an id, it is reloaded by name so that the
				// child records below get a parent id.
				if (h.elementId == null) {
					h = this.getGeneralService().findByProperty(VHost.class, "name", name);
				}
				
				// This order matters: collectPowerVNet looks up switches and partitions by name,
				// so those records must be saved first. One try wraps the whole loop, so an
				// exception on one system skips all remaining systems.
				this.collectPowerLpar( name, h.elementId, h.vcElementId);
				this.collectPowerVHBA( name, h.elementId);
				this.collectPowerVSwitch( name, h.elementId);
				this.collectPowerVNet(name, h.elementId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void collectPowerLpar( String hostName, Long hostId, Long vcId) {
		String cmd = "lssyscfg -r lpar -m " + shellQuote(hostName);
		String cmdProc = "lshwres -r proc  -m %s --level lpar ";
		String cmdMem = "lshwres -r mem  -m %s --level lpar ";
		try {
			HashMap<String, VMachine> vms = new HashMap<String, VMachine>();
			ArrayList<String> rtns = getSession().execute(cmd);
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String vmname = data.get("name");
				// The lookup uses the name alone, so a same-named machine recorded under another
				// host is reused and its host and center ids are overwritten here.
				VMachine vm = this.getGeneralService()
						.findByName(VMachine.class, vmname);
				if (vm == null) {
					vm = new VMachine();
					vm.name = vmname;
				}
				vm.vcElementId = vcId;
				vm.hostElementId = hostId;
				vm.osType = data.get("os_version");
				vm.vmType = "powervm";
				vm.isTemplate = false;
				vm.powerStatus = data.get("state");
				vm.instId = data.get("lpar_id");
				vm.fullPathName = data.get("curr_profile");
				vm.updateTime = Calendar.getInstance().getTime();
				vm = this.getGeneralService().saveOrUpdate(vm);
				vms.put(vmname, vm);
			}
			
			rtns = getSession().execute(String.format( cmdProc, shellQuote(hostName)));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				data.printData();
				String vmname = data.get("lpar_name");
				// Processor and memory lines for partitions that did not appear in the first
				// listing are ignored.
				if ( vms.containsKey(vmname)) {
					VMachine vm = vms.get(vmname);
					vm.cpuNum = data.getInt("curr_procs");
				}
			}
			
			rtns = getSession().execute(String.format( cmdMem, shellQuote(hostName)));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				data.printData();
				String vmname = data.get("lpar_name");
				if ( vms.containsKey(vmname)) {
					VMachine vm = vms.get(vmname);
					vm.memory = data.getInt("curr_mem");
				}
			}
			
			Iterator<Entry<String, VMachine>> it = vms.entrySet().iterator();
			while( it.hasNext()) {
				Map.Entry<String, VMachine> entry  = it.next();
				this.getGeneralService().saveOrUpdate(entry.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void collectPowerHBA( String hostName, Long hostId) {

	}

	/**
	 * Only parses and prints the virtual Fibre Channel adapter lines; nothing is stored.
	 */
	public void collectPowerVHBA(String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype fc -m %s  --level lpar";

		try {
			ArrayList<String> rtns = getSession().execute(
					String.format(cmd, shellQuote(hostName)));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				data.printData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a slash-joined line per virtual SCSI adapter and prints it only for server adapters
	 * with no backing devices; collectPowerHost does not call this method.
	 */
	public void collectPowerVScsi( String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio -m %s --rsubtype scsi --level lpar";

		try {
			ArrayList<String> rtns = getSession().execute(
					String.format(cmd, shellQuote(hostName)));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				StringBuffer sb = new StringBuffer();
				sb.append(data.get("slot_num")).append("/");
				sb.append(data.get("adapter_type")).append("/");
				String val = data.get("remote_lpar_id");
				// "any" means no fixed remote partition or slot, so the field is left empty; for
				// example, slot 5, server, remote id any, name lp1, remote slot any, required 1
				// gives 5/server//lp1//1.
				if ( val != null && !val.equalsIgnoreCase("any"))
					sb.append(val).append("/");
				else
					sb.append("/");
				val = data.get("remote_lpar_name");
				if ( val != null)
					sb.append( val).append("/");
				else
					sb.append("/");
				val = data.get("remote_slot_num");
				if ( val!=null && !val.equalsIgnoreCase("any"))
					sb.append(val).append("/");
				else
					sb.append("/");

				if ( data.get("is_required") != null)
					sb.append(data.get("is_required"));
				
				String type = data.get("adapter_type");
				String back = data.get("backing_devices");
				if (type.equalsIgnoreCase("server")&& back.equalsIgnoreCase("none"))
					System.out.println(sb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Parses switch lines by hand instead of through PowerData, because the VLAN list after the
	 * first comma itself contains commas.
	 */
	public void collectPowerVSwitch( String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype vswitch -m %s";

		try {
			ArrayList<String> rtns = getSession().execute(
					String.format(cmd, shellQuote(hostName)));
			for (String rtn : rtns) {
				// first field is the switch name, the rest holds the VLAN ids
				Integer inx = rtn.indexOf(",");
				String swstr = rtn.substring(0, rtn.indexOf(","));
				rtn = rtn.substring(inx + 1);
				String sws[] = swstr.split("=");
				// The name is the value before the first comma, with any parenthesised word
				// removed; for example, vswitch=ETHERNET0(Default),vlan_ids="1,2,3" gives the name
				// ETHERNET0 and the VLAN ids 1,2,3.
				String name = sws[1].replaceAll("\\(\\w*\\)", "");
				
				String idstr = rtn.replaceAll("\"", "");
				String[] ids = idstr.split("=");
				// Switches are matched by name within this host, so same-named switches on
				// different hosts stay separate records.
				VHostSwitch vsw = getGeneralService().findByNameAndParentId(VHostSwitch.class, name, "hostElementId", hostId);
				if (vsw == null) {
					vsw = new VHostSwitch();
					vsw.name = name;
					vsw.hostElementId = hostId;				
				}
				vsw.vlanIds = ids[1];
				vsw.updateTime = Calendar.getInstance().getTime();
				vsw = getGeneralService().saveOrUpdate(vsw);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts one record per virtual Ethernet adapter on the host and links it to the switch and
	 * partition records that were saved earlier for this host.
	 */
	public void collectPowerVNet( String hostName, Long hostId) {
		String cmd = "lshwres -r virtualio --rsubtype eth -m %s  --level lpar";

		try {
			ArrayList<String> rtns = getSession().execute(
					String.format(cmd, shellQuote(hostName)));
			for (String rtn : rtns) {
				PowerData data = PowerData.fromString(rtn);
				String mac = data.get("mac_addr");
				// Adapters are matched by MAC address across all hosts; an existing record keeps
				// the host id it was first saved with.
				VHostVirtualEthernet net = (VHostVirtualEthernet) this
						.getGeneralService().findByProperty(VHostVirtualEthernet.class, "macAddress", mac);
				if (net == null) {
					net = new VHostVirtualEthernet();
					net.hostElementId = hostId;
					net.macAddress = mac;
				}
				
				net.vmName = data.get("lpar_name");
				net.vmId = data.getInt("lpar_id");
				net.slotNum = data.getInt("slot_num");
				net.ieeeVirtuaLEth = data.getInt("ieee_virtual_eth");
				net.vswitch = data.get("vswitch");
				System.out.println(net.vmName);
				VHostSwitch vsw = this.getGeneralService().findByNameAndParentId(VHostSwitch.class, net.vswitch, "hostElementId", hostId);
				net.vswitchId = vsw.elementId;
				VMachine vm = this.getGeneralService().findByName(VMachine.class, net.vmName);
				net.vmElementId = vm.elementId;
				// The display name joins slot, IEEE flag, port VLAN, extra VLANs, trunk priority,
				// required flag and switch; for example, 2, 0, 1, none, none, 1, ETHERNET0 gives
				// 2/0/1///1/ETHERNET0.
				StringBuffer sb = new StringBuffer();
				sb.append(data.get("slot_num")).append("/");
				sb.append(data.get("ieee_virtual_eth")).append("/");
				sb.append(data.get("port_vlan_id")).append("/");
				String val = data.get("addl_vlan_ids");
				if ( val != null)
					sb.append(val).append("/");
				else
					sb.append("/");
				val = data.get("trunk_priority");
				if ( val!=null)
					sb.append( val).append("/");
				else
					sb.append("/");

				val = data.get("is_required");
				if ( val != null )
					sb.append(val).append("/");
				else
					sb.append("/");
				
				val = data.get("vswitch");
				if ( val != null )
					sb.append(val);
				net.name = sb.toString();
				net.updateTime = Calendar.getInstance().getTime();
				net.trunkPriority = data.getInt("trunk_priority");
				// Only an is_required value of exactly 1 marks the adapter as required; a missing
				// or any other value gives false.
				if( data.getInt("is_required")!= null && 
						data.getInt("is_required")== 1)
					net.required = true;
				else 
					net.required =false;
				net = this.getGeneralService().saveOrUpdate(net);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
