/*
 * Lists objects on a NIM server over SSH and maps them to VImage records for the provider set on
 * the current thread. collectStandalone builds unsaved images for standalone machines.
 * collectImage lists mksysb images and reads each image's attributes and its extracted spot to
 * derive a status. It then saves each image and passes the old and new lists to deleteEntity.
 */
package com.talravo.manager.powervm.job;

import com.talravo.commons.session.SSHSession;
import com.talravo.manager.powervm.service.command.NimCommand;
import com.talravo.manager.powervm.session.SSHSessionFactory;
import com.talravo.model.vm.VImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/** 
 * description: 获取nim信息
 */

@Service("collectNimserverService")
public class CollectNimserverService extends BaseService{
	private Log log = LogFactory.getLog(CollectNimserverService.class);
	
	/**
	 * Splits on one or more spaces.
	 */
	private final String delims="[ ]+";

	
	public List<VImage> collectStandalone(){
		log.info("Start to collect nim standalone");
		try{
			// Returns null when no session is available, which is different from an empty list.
			SSHSession s=SSHSessionFactory.getNimSession(provider.get());
			if(s==null){
				return null;
			}
			List<String> rtns=s.execute("lsnim -t standalone");
			List<VImage>  nowL=new ArrayList<VImage>();
			for(String rtn:rtns){
				// Tabs and double spaces are collapsed, and the split absorbs any remaining runs.
				// Only the first token is used: "mk1 resources mksysb" gives "mk1".
				rtn=rtn.trim().replaceAll("\t"," ").replaceAll("  ", " ");
				String[] tokens=rtn.split(delims,20);
				String imgName=tokens[0];
				// An image found by name under this provider is reused; otherwise a new one is
				// built with AIX/powervm defaults. The status is cleared either way, and nothing
				// is saved here.
				VImage img = getGeneralService().findByNameAndParentId(VImage.class, imgName,"providerId",getProviderId());
				if(img==null){
					img = new VImage();
					img.setName(imgName);
					img.setDisplayName(imgName);
					img.setVmType("powervm");
					img.setOsName("AIX");
					img.setHost(s.getHost());
					img.setProviderId(getProviderId());
				}
				img.setUpdateDate(Calendar.getInstance().getTime());
				img.setStatus("");
				nowL.add(img);
			}
			return nowL;

		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	public void collectImage(){
		log.info("Start to collect nim");
		try{
			SSHSession s=SSHSessionFactory.getNimSession(provider.get());
			if(s==null){
				return;
			}
			NimCommand ncmd=new NimCommand(s);
			List<String> rtns=s.execute("lsnim -t mksysb");
			// Stored images are read before the loop so they can be compared with the freshly
			// listed ones afterwards.
			List<VImage> oldL=getGeneralService().findByParentId(VImage.class, "providerId",getProviderId());
			List<VImage>  nowL=new ArrayList<VImage>();
			for(String rtn:rtns){
				rtn=rtn.trim().replaceAll("\t"," ").replaceAll("  ", " ");
				String[] tokens=rtn.split(delims,20);
				String imgName=tokens[0];
				
				VImage img = getGeneralService().findByNameAndParentId(VImage.class, imgName,"providerId",getProviderId());
				if(img==null){
					img = new VImage();
					img.setName(imgName);
					img.setDisplayName(imgName);
					img.setProviderId(getProviderId());
				}
				img.setOsName("AIX");
				img.setVmType("powervm");
				img.setHost(s.getHost());
				// getNimObject returns the object's attributes, from which oslevel_r and location
				// are copied.
				Map<String,String> mk=ncmd.getNimObject(imgName);
				img.setOsLevel(mk.get("oslevel_r"));
				img.setLocation(mk.get("location"));	
				// A locked image keeps its loaded status. Otherwise: no extracted_spot gives
				// "nospot", a locked spot gives "spotlocked", Rstate_result "success" in any case
				// gives "", another result gives "spotfail", and a missing result gives
				// "spototherfail".
				if(!mk.containsKey("locked")){//镜像没有被锁
					if(mk.containsKey("extracted_spot")){
						Map<String,String> spot=ncmd.getNimObject(mk.get("extracted_spot"));
						// The spot's alloc_count is stored as vmuuid.
						img.setVmuuid(spot.get("alloc_count"));
						if(spot.containsKey("locked")){
							img.setStatus("spotlocked");//spot被锁了			
						}else{
							if(spot.containsKey("Rstate_result")){
								if("success".equalsIgnoreCase(spot.get("Rstate_result"))){
									img.setStatus("");	//没有被锁，且正常可用，状态正常					
								}else{
									img.setStatus("spotfail");//spot状态不是success
								}
							}else{
									img.setStatus("spototherfail");//spot没有Rstate_result
							}
						}
					}else{
						img.setStatus("nospot");//没有spot
					}
				}
				img.setUpdateDate(Calendar.getInstance().getTime());
				// Each image is saved inside the loop, and the returned entity is what goes into
				// nowL.
				img = getGeneralService().saveOrUpdate(img);
				nowL.add(img);
			}
			deleteEntity(oldL,nowL);
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}

}
