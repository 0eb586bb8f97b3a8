/*
 * Collects performance samples from a VIOS over SSH by driving the topasrec recorder and the
 * topasout converter, then stores per-LPAR and host figures through the general service.
 * collectPerformance reads the VIOS clock and derives a HHmm window. findTask then locates the
 * recorder and sets topFolder, and getRencentTopFIle keeps only the newest recording. That window
 * of the recording is converted to text and parsed into DetailHostData and DetailLparData,
 * VMachinePerf and VHostPerf rows are saved, and resetTask restarts recording in an emptied
 * folder. topFolder, start and end are instance state shared across these calls, so findTask must
 * run before the file lookup and before resetTask.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.session.SSHSession;
import com.talravo.commons.utils.TimeTools;
import com.talravo.model.vm.VMachine;
import com.talravo.model.vm.prf.VHostPerf;
import com.talravo.model.vm.prf.VMachinePerf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VIOSCollectPerfService extends VIOSService implements CollectPerfService {

	private   Log log=LogFactory.getLog(VIOSCollectPerfService.class);
	   
	private   VMachine  vios=null;
	
	/**
	 * Records in the background every 600 seconds into the cyanway file; findTask recognises this
	 * recorder because its -o path ends with topFilePre, and derives topFolder from that path.
	 */
	private final String  col_cmd="topasrec -C -s 600 -o  /etc/perf/daily/cyanway";

	private  final  String  findTask="ps -ef | grep  topasrec | grep -v grep";

	private  final  String  getdate="date +%Y-%m-%d +' '  +%H:%-M:%-S";
	
	private  final  String  killOther="kill -9 %s";
	
	private  final  String  showFilkCmd="ls -l %s";
	
	private  final  String  removeFileCmd ="rm %s";
	
	/**
	 * The placeholders are the start and end strings from dealDate and the recording path; the
	 * converted text is then read from that path with _01 appended.
	 */
	private  final  String  topasout="topasout -m -b %s -e %s -c  %s";
	
	private  final  String  updateHost="echo '%s %s'>> /etc/hosts";
	
	private  final  String createHostBakCmd="sed '/^$/d'  /etc/hosts > /tmp/host_cyanway";
	/**
	 * The %s goes inside an extended regex group anchored at line start, so a value such as
	 * vios1|vios2 drops every line beginning with either name.
	 */
	private  final  String  grepHostBakCmd="grep -v -E '^(%s)' /etc/hosts > /tmp/host_cyanway";
	
	private  final  String  cpTohost="cp -rf /tmp/host_cyanway /etc/hosts";

	private final  String  catFIle="cat %s";
	
	private final String topFilePre="cyanway";
	
	/**
	 * Set only by findTask from the running recorder's output path, trailing slash included; every
	 * later file path is topFolder followed by a file name.
	 */
	private String  topFolder=null;
	
	private  String  start=null;
	
	private  String  end=null;
	
	
	/**
	 * Length in minutes of the window that dealDate builds.
	 */
	private int intervalMin=6;

	/**
	 * Filled only by dealData; collectPerformance parses into its own local objects instead.
	 */
	private  DetailHostData  hostData;

	private DetailLparData lparData;
	
	
	public VIOSCollectPerfService() {
	}
	
	public  VIOSCollectPerfService(  VMachine vios){
		this.vios = vios;  
	}
	
	/**
	 * Sets the static host and password shared through VIOSService and leaves vios null;
	 * getSession in this class reads vios, so only the VMachine constructor prepares it.
	 */
	public  VIOSCollectPerfService(  String host,String name,String pass){
		
		setHost(host);
		super.setPasswd(pass);
		super.setUname(name);
	}
	
	/**
	 * Moves the caller's calendar back in place, so the object changes: at 10:05 end becomes 1005,
	 * the calendar becomes 09:59 and start becomes 0959.
	 */
	private void  dealDate( Calendar systemTime){
		
		end=	getComplete(systemTime.get(Calendar.HOUR_OF_DAY))+ getComplete(systemTime.get(Calendar.MINUTE));
		
		systemTime.add(Calendar.MINUTE, -intervalMin);
		start=	getComplete(systemTime.get(Calendar.HOUR_OF_DAY))+ getComplete(systemTime.get(Calendar.MINUTE));
	}
	
	/**
	 * Zero-pads to two digits, so 7 becomes 07, while 10 and above are returned unchanged.
	 */
	private String  getComplete(int i){
		
		if(i<10){
			
			return "0"+String.valueOf(i);
			
		}
		return String.valueOf(i);
	}
	
	@Override
	public void collectPerformance() {
		try	{
       
			// Times come from the VIOS clock rather than the JVM's, which keeps the window in the
			// same clock as the recording.
			Calendar systemTime = getVIOSDate();
			
			dealDate(systemTime);
			
			log.info(String.format("系统当前时间：%s",systemTime.getTime()));
       
			if(!findTask())	{
				
				log.info("topasrec  task  is  start");
			}
       
			log.info("-----获取记录文件-----");
       
			// Also deletes every other file in topFolder; null means no cyanway recording exists.
			String recentTopFIle = getRencentTopFIle();
       
			if(recentTopFIle!=null){
       
				log.info(String.format(topasout, start,end,topFolder+recentTopFIle));
       
				getSession().execCmdBack(String.format(topasout, start,end,topFolder+recentTopFIle));
       
				log.info(String.format(catFIle,topFolder+recentTopFIle+"_01"));
       
				List<String> dataL = getSession().getStandardOutput(String.format(catFIle,topFolder+recentTopFIle+"_01"));
				
				DetailHostData  dhd=new DetailHostData();
				
				DetailLparData  dld=new DetailLparData();
				
				for(String data:dataL){
					
					// Lines containing " CEC/" hold host-wide figures; every other line goes to
					// the LPAR parser.
					if(data.contains(" CEC/"))	{
						
						dhd.cparseToCdatas(data);
						
					}	else	{
						
						dld.parseToData(data);
					}
				}
				
				log.info("deal  finish.start  to  save host  data.");
				
              VMachine  vm=null;
				
				for(Map.Entry<String, Map<String, Map<String, Map<String, String>>>> e:dld.getClparDatas().entrySet()){
					
					String  lpar=e.getKey();
					// Matches on the VIOS's hostElementId and the trimmed LPAR name; when nothing
					// matches, the figures are still parsed but no row is saved.
					vm=getGeneralService().findByProperty(VMachine.class, "hostElementId",vios.getHostElementId(),"hostName",lpar.trim());
					
					
					// This local shadows the lparData field and is keyed section, group and
					// metric, for example LPAR, Mem, inuse.
					Map<String, Map<String, Map<String, String>>> lparData=e.getValue();
					
					VMachinePerf vmp=new VMachinePerf();
					
					Double memInUse=Double.parseDouble(lparData.get("LPAR").get("Mem").get("inuse"));
					
					Double memOnline=Double.parseDouble(lparData.get("LPAR").get("Mem").get("onlinemem"));
					
					vmp.setMemoryUsed(memInUse.intValue());
					
					// Integer percentage of truncated values: inuse 3000.7 and onlinemem 8192 give
					// 3000*100/8192 = 36, while an onlinemem below 1 truncates to 0 and the
					// resulting ArithmeticException ends the run in the catch.
					vmp.setMemoryUseage( (memInUse.intValue()*100)/memOnline.intValue() );
					
					Double cpuIdle=Double.parseDouble(lparData.get("LPAR").get("CPU").get("idle"));
					
					// An idle value of 87.9 truncates to 87, giving a CPU use of 13.
					vmp.setCpuUseage(100-cpuIdle.intValue());
					
					if(vm!=null){
						
						vmp.setVmElementId(vm.getElementId());
						vmp.setSampleTime(Calendar.getInstance().getTime());
							// With intervalMin 6 this is 300 seconds.
							vmp.setIntervalLen((intervalMin-1)*60);
						getGeneralService().saveOrUpdate(vmp);
						
					}
				}


				VHostPerf  hostPerf=new VHostPerf();
					
					hostPerf.setSampleTime(Calendar.getInstance().getTime());
				
				Map<String, Map<String, String>> dhddata=dhd.getCdatas();
					
				Double memOnline=Double.parseDouble(dhddata.get("Mem").get("online"));
					
				Double memConsumed=Double.parseDouble(dhddata.get("Mem").get("consumed"));
				
				hostPerf.setMemoryUsed(memConsumed.intValue());
				
				hostPerf.setMemoryUseage(memConsumed.intValue()*100/memOnline.intValue() );
				
				// Both values are scaled by ten: poolsize 4.0 and app 1.5 give cpuUsed 40-15 = 25
				// and cpuUseage 25*100/40 = 62 after the int cast.
				Double  cpuPool=Double.parseDouble(dhddata.get("CPU").get("poolsize"))*10;
				
				Double  cpuApp=Double.parseDouble(dhddata.get("CPU").get("app"))*10;
				
				
				hostPerf.cpuUsed=(int)(cpuPool-cpuApp);
				
				hostPerf.cpuUseage=(int)((cpuPool-cpuApp)*100/cpuPool);

                getGeneralService().saveOrUpdate(hostPerf);

				log.info("deal  finish.start  to  save lapr  data.");
			
			}else{
				log.info("not  found  topasrec file");
				
				// Starts a recorder when no recording file is found; resetTask still runs
				// afterwards.
				getSession().execCmdBack(col_cmd);
		}
			
			// Runs after each pass that gets this far, so every cycle starts a fresh recording;
			// any earlier exception skips it and is only printed.
			resetTask();
       
       }	catch(Exception	e){
       
			e.printStackTrace();    
       
       }
   }
	
   /**
    * Parses a report made of Time: and Host sections into the hostData and lparData fields,
    * replacing both on each call. A Time: row switches to time mode, where every row, the Time:
    * row included, goes to parseParam. A row starting with Host and five spaces stores its columns
    * in tops, keyed by column count, and switches to host mode, where only such rows reach
    * parseToLpar.
    */
   public void  dealData(List<String>  dataL){
	   boolean  isT=false;
	   boolean  isH=false;
	   hostData=new DetailHostData();
	   lparData=new DetailLparData();

	   for(String  row:dataL){
		   if(StringUtils.isBlank(row)||row.startsWith("--------")||row.startsWith("Partition Info"))
			   continue;
		   if(row.startsWith("Time:")) {
			   hostData.setTime(hostData.parseTime(row));
			   isT=true;isH=false;
		   }else if(row.startsWith("Host     ")){
              isH=true;
			  isT=false;
			  String[] top=lparData.parseTops(row);
			  lparData.getTops().put(top.length,top);
		   }


		   if(isT)   hostData.parseParam(hostData.getDatas(),row);
		   if(isH&&row.startsWith("Host     ")) lparData.parseToLpar(lparData.getLparData(),row);

	   }

   }


	private  boolean  isStartNewTopas(){

		Calendar cur=Calendar.getInstance();

		if(cur.get(Calendar.HOUR_OF_DAY)==0&&cur.get(Calendar.MINUTE)<5)  return true;

		return false;

	}



	
	/**
	 * Collapses each ls -l row and keeps rows of exactly nine fields, the ninth being the name, so
	 * the total line is ignored. The first cyanway*.topas file is kept, each later one is compared
	 * with it by isNewer and the older of the pair is deleted, and every other nine-field entry is
	 * deleted. Returns the survivor's bare name, or null.
	 */
	private String  getRencentTopFIle()	throws Exception{
	String  topFile=null;
	
	ArrayList<String> result= getSession().getStandardOutput(String.format(showFilkCmd,topFolder));
	
	for(String  r:result){
	
	 String[]	rows=removeOtherSpace(r).split(" ");
	 
	 // Names containing spaces split into more than nine fields and are left untouched.
	 if(rows.length==9){
		
	     
		 if(rows[8].startsWith(topFilePre) && rows[8].endsWith(".topas") ){
	         
			 if(topFile==null){
				 
				 topFile=rows[8];
				 
				 log.info(String.format("set topfile :%s", rows[8]));
						 
	         }  else  {
	        	 
	        	 
	        	if(isNewer(topFile,rows[8])){
	        		
	        		log.info(String.format("set  topfile :%s  ;delete topfile %s", rows[8],topFile));
	        		getSession().execCmd(String.format(removeFileCmd, topFolder+topFile));
	        		topFile=rows[8];
	        		
	        		}  else  {
	        			
	        			getSession().execCmd(String.format(removeFileCmd, topFolder+rows[8])); 
	        			
	        			log.info(String.format("delete topfile :%s ", rows[8]));
	        			
	        					}
	 			
	 				}
	         
	 		}  else  {
		
					log.info(String.format("delete topfile :%s", rows[8])); 
					
					getSession().execCmd(String.format(removeFileCmd, topFolder+rows[8])); 
	
				}
	         
	        
	 } 
	  
	}
	
	return topFile;
}

// compares the third and fourth "_"-separated parts of the file names; true when newTop is not older than top
private  boolean  isNewer(String top,String  newTop){
	
	// Only the text before the first dot is split, so a name needs at least four underscore parts
	// or an index exception follows.
	String[]	 topsfiles=top.split("\\.")[0].split("_");
	
	String[]	 newfiles=newTop.split("\\.")[0].split("_");
	
	if(Integer.parseInt(topsfiles[2])>Integer.parseInt(newfiles[2])) return false;
	if(Integer.parseInt(topsfiles[2])<Integer.parseInt(newfiles[2])) return true;
	if(Integer.parseInt(topsfiles[3])>Integer.parseInt(newfiles[3])) return false;
	// Equal fourth parts also return true, so in a tie the later listed file is kept.
	return true;
}

public void collectVMPerf() {

	
}

public String getPre() {
	return null;
}

/**
 * Runs date on the VIOS, strips newline characters and parses the text with
 * TimeTools.NORMAL_FORMAT.
 */
public Calendar getVIOSDate() throws Exception{

	String date= getSession().execCmd(getdate);
	
	return TimeTools.getCalendar(TimeTools.NORMAL_FORMAT, replaceBlank(date));
}

/**
 * Kills every topasrec by the PID in the second ps -ef column, deletes all files in topFolder,
 * then starts col_cmd in the background; find is never set, so the result is false in every case.
 */
public boolean resetTask() throws Exception {


ArrayList<String> result=	getSession().getStandardOutput(findTask);

log.info(String.format("find task result '%s'", result.size()));

boolean   find=false;

if(result.size()!=0){
	
for(String  r:result){
		
		String[] rows = StringUtils.split(r);
		
        log.info(String.format("kill  topasrec task pid is:%s", String.format(killOther, rows[1])));
		
		getSession().execCmd(String.format(killOther, rows[1]));
		
	}
}

log.info("rm  all  files");

// Relies on topFolder having been set by findTask; the shell expands the trailing wildcard.
getSession().execCmd(String.format(removeFileCmd, topFolder+"*"));

getSession().execCmdBack(col_cmd);

log.info("end start  new  task ");

return find;

}

/**
 * Until a match is found, it kills every topasrec line that does not split into exactly 14 fields
 * with the 13th ending in cyanway. The first matching line sets topFolder by removing cyanway from
 * that path, so /etc/perf/daily/cyanway gives /etc/perf/daily/, and every later line is killed.
 */
public boolean findTask() throws Exception {
	
	ArrayList<String> result=	getSession().getStandardOutput(findTask);
	
	log.info(String.format("find task result '%s'", result.size()));
	
	boolean   find=false;
	
	if(result.size()!=0){
		
	for(String  r:result){
			
	         String[] rows = StringUtils.split(r);
	         
	         if(find){
	        	 log.info(String.format("kill other  topasrec task pid is:%s", String.format(killOther, rows[1])));
	        		getSession().execCmd(String.format(killOther, rows[1]));

	        	}  else  {

	 	         if(rows.length==14&&rows[12].endsWith(topFilePre)){
	 	         
	 	         log.info(String.format("find  topasrec task pid is:%s", rows[1]));
	 	         
	 	          topFolder= rows[12].replace(topFilePre, "");
	 	         
	 	         find=true;

	 	         }  else  {
	 	        	 
	 	        	log.info(String.format("kill not cyanway  topasrec task pid is:%s", rows[1]));
	 	        	
	 	        	
	 				getSession().execCmd(String.format(killOther, rows[1]));
	 				
	 				}
	         }
			
		}
	}
	
	return find;
}

public String  getPid(String r){
	
	return "";
}

/**
 * Collapses each run of whitespace to one space so that split(" ") yields one token per column.
 */
public String  removeOtherSpace(String s){
	
	return s.replaceAll("\\s+", " ");
}

@Override
public SSHSession getSession() throws Exception  {


// Uses the cached session for this VIOS, keyed by its element id.
return getSession(vios);
}


@Override
public void updateHost(VMachine	vm) {


}


@Override

public void  updateSHost(List<VMachine> vms  ) throws Exception{

 // Builds one echo line per VM with a non-blank IP, each appending "ip hostname" to /etc/hosts,
 // and sends them as one background command; with no such VM an empty command is sent.
 StringBuffer	cmds=new StringBuffer();

 for(VMachine vm:vms){

 if(vm.getIpAddress()!=null&&StringUtils.isNotBlank(vm.getIpAddress())){
	
	cmds.append(String.format(updateHost, vm.getIpAddress(),vm.getHostName()));
	
	cmds.append("\n");
	}
 }
 String cmd=cmds.toString();

 getSession().execCmdBack(cmd);

 log.info(String.format("update vm  hostname to  vios success:%s", cmd));

 }
@Override
public void excuteCmd(String cmd) throws Exception {
	getSession().execCmdBack(cmd);
	log.info(String.format("excute cmd succes in  vios :%s", cmd));
}
@Override
public void updateViosHost(String vioss, String addVmCmd) {
	// The grep writes every hosts line not starting with a name in vioss to /tmp/host_cyanway,
	// addVmCmd runs next so whatever it writes there is included, and the copy then replaces
	// /etc/hosts; errors are printed and swallowed.
	try{
		
		getSession().execCmd(createHostBakCmd);
		
		getSession().execCmd(String.format(grepHostBakCmd, vioss));
		
		
		getSession().execCmd(addVmCmd);
		
		getSession().execute(cpTohost);
		
		
	}catch(Exception e){
		
		e.printStackTrace();
	}
	
}
}
