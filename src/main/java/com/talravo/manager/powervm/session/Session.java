package com.talravo.manager.powervm.session;

import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.utils.TimeTools;
import com.talravo.manager.powervm.model.LogonRequest;
import com.talravo.manager.powervm.model.LogonResponse;
import com.talravo.manager.powervm.util.HttpClientRequestFactory;
import com.talravo.manager.powervm.util.MarshalTool;
import com.talravo.model.vm.VToken;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class Session {
	private Log log = LogFactory.getLog(SessionFactory.class);
	final String property = "config.properties";
	private final String contentTypeDefaul="application/vnd.ibm.powervm.uom+xml";
	private String host; 
	private String port;
	private String name;
	private String pass;
	private String session;
	private RestTemplate rest;
	/**
	 * Values are stored through the setters; a null value makes the matching getter fall back to
	 * config.properties.
	 */
	public Session(Long provierid,String host,String name,String psss,String port){
		setHost(host);
		setName(name);
		setPass(psss);
		setPort(port);
		this.providerId=provierid;
	}
	private Long providerId;
	public Long getProviderId() {
		return providerId;
	}
	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}
	private String restUrl="https://%s/rest/api";
	String url;
	
	/**
	 * Filled by saveSession from the logon response headers; its logoff time decides when
	 * getSession logs in again.
	 */
	private VToken token;
	
	/**
	 * Sends the url exactly as given, without the base URL prefix or host substitution, using the
	 * default uom+xml content type.
	 */
	public <T> ResponseEntity<T> getByFullPath(String url,Class<T> clazz, Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", contentTypeDefaul+";");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(url, HttpMethod.GET, requestEntity, clazz);
	}
	public <T> ResponseEntity<T> deleteByFullPath(String url,Class<T> clazz, Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", contentTypeDefaul+";");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		return getRest().exchange(url, HttpMethod.DELETE, requestEntity, clazz);
	}
	
	public <T> ResponseEntity<T> getByFullPathJson(String url,Class<T> clazz,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/json");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(url.replace("127.0.0.1", getHost()), HttpMethod.GET, requestEntity, clazz, args);
	}
	public <T> ResponseEntity<T> getByFullPathUom(String url,Class<T> clazz,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/vnd.ibm.powervm.uom+xml");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(url.replace("127.0.0.1", getHost()), HttpMethod.GET, requestEntity, clazz, args);
	}
	public <T> ResponseEntity<T> getByContetType(String url,Class<T> clazz,String contentType,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", contentType);
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(url, HttpMethod.GET, requestEntity, clazz);
	}
	
	/**
	 * PUT with the given XML as the body and a JobRequest content type; JobRequest below converts
	 * the reply.
	 */
	private <T> ResponseEntity<T> JobRequest_(String url,Class<T> clazz,String xml,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/vnd.ibm.powervm.web+xml;Type=JobRequest");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		
		HttpEntity<String> requestEntity = new HttpEntity<String>(xml,head);
		return getRest().exchange(url, HttpMethod.PUT, requestEntity, clazz);
	}
	
	public <T> ResponseEntity<T> JobRequestPut_(String url,Class<T> clazz,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/vnd.ibm.powervm.web+xml;Type=JobRequest");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(url, HttpMethod.PUT, requestEntity, clazz);
	}
	
	/**
	 * Returns the reply XML as a JSONObject, or null when the body is null, empty or only
	 * whitespace.
	 */
	public JSONObject JobRequest(String url,String xml,Object... args){
		String body=JobRequest_(url,String.class,xml,args).getBody();
		if(StringUtils.isNotBlank(body)){
			return XML.toJSONObject(body);
		}
		return null;
	}
	
	public <T> ResponseEntity<T> getEntity(String url,Class<T> clazz,String contentType,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", contentType);
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(getUrl()+url, HttpMethod.GET, requestEntity, clazz, args);
	}
	
	public <T> ResponseEntity<T> getEntityLogicalPartitionProfile(String url,Class<T> clazz,Object... args){
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/vnd.ibm.powervm.uom+xml; type=LogicalPartitionProfile");
		head.add("X-API-Session", this.getSession());
		head.add("Accept", "*/*");
		HttpEntity<String> requestEntity = new HttpEntity<String>(head);
		
		return getRest().exchange(getUrl()+url, HttpMethod.GET, requestEntity, clazz, args);
	}
	public JSONObject viosServer(String url,Object... args){
		String xml=getByContetType(url,String.class,"application/vnd.ibm.powervm.uom+xml;type=VirtualIOServer", args).getBody();
		if(StringUtils.isNotBlank(xml)){
			return XML.toJSONObject(xml);
		}
		return null;
	}
	public JSONObject get(String url,Object... args){
		String xml=getEntity(url,String.class,"application/vnd.ibm.powervm.uom+xml", args).getBody();
		if(StringUtils.isNotBlank(xml)){
			// Unlike the other converters, a parse failure here is logged with the raw XML and
			// yields null instead of propagating.
			try {
			return XML.toJSONObject(xml);
			}catch (Exception e) {
				log.error(xml);
				e.printStackTrace();
			}
		}
		return null;
	}
	public String getBody(String url,Object... args){
		return getEntity(url,String.class,"application/vnd.ibm.powervm.uom+xml", args).getBody();
	}
	public JSONObject getFullPathxmlJson(String url,Object... args){
		String xml=getByFullPathJson(url,String.class, args).getBody();
		if(StringUtils.isNotBlank(xml)){
			return XML.toJSONObject(xml);
		}
		return null;
	}
	public JSONObject getFullPathxml(String url,Object... args){
		String xml=getByFullPath(url,String.class, args).getBody();
		if(StringUtils.isNotBlank(xml)){
			return XML.toJSONObject(xml);
		}
		return null;
	}
	public JSONObject deleteFullPathxml(String url,Object... args){
		String xml=deleteByFullPath(url,String.class, args).getBody();
		if(StringUtils.isNotBlank(xml)){
			return XML.toJSONObject(xml);
		}
		return null;
	}
	
	public JSONObject getFullPathUom(String url,Object... args){
		String xml=getByFullPathUom(url,String.class, args).getBody();
		if(StringUtils.isNotBlank(xml)){
			return XML.toJSONObject(xml);
		}
		return null;
	}
	public JSONObject getFullPathJson(String url,Object... args){
		String json=getByFullPathJson(url,String.class,args).getBody();
		// Parses the body as JSON directly; the cast requires the top-level value to be an object.
		JSONTokener jsonTokener = new JSONTokener(json);
		return (JSONObject) jsonTokener.nextValue();
	}
	/**
	 * Sets only the session key and not token, so getSession returns this key without ever
	 * checking an expiry for it.
	 */
	public String login(String uid, String passwd){
		LogonRequest logReq = new LogonRequest();
		logReq.setUserID(uid);
		logReq.setPassword(passwd);
		
		MarshalTool tool = new MarshalTool();
		
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/vnd.ibm.powervm.web+xml");
		HttpEntity<LogonRequest> entity = new HttpEntity<LogonRequest>(logReq, head);
		ResponseEntity<String> response = getRest().exchange(getUrl() + "/web/Logon", HttpMethod.PUT, entity, String.class);
		LogonResponse res = tool.fromXML(response.getBody(), LogonResponse.class);
		setSession(res.getAuthKey());
		
		return res.getAuthKey();
	}
	
	/**
	 * Reads the first Date and the first Expires header value, so both headers must be present;
	 * they become the token's logon and logoff times.
	 */
	public void saveSession(HttpHeaders headers,String saml){
		
		List<String> list=headers.get("Date");
		
		log.info(String.format("lgongtime  :%s", list.get(0)));
		Date logontime=TimeTools.getCalendar(TimeTools.format1, list.get(0)).getTime();
		list=headers.get("Expires");
		Date logonofftime=TimeTools.getCalendar(TimeTools.format1, list.get(0)).getTime();
		// The token is created once per Session, with the host used as both host and id, and is
		// only updated afterwards.
		if(token==null){
			token=new VToken();
			token.setHost(getHost());
			token.setId(getHost());
		}
		token.setLogoffTime(logonofftime);
		token.setLogonTime(logontime);
		token.setSaml(saml);
		token.setUpdateDate(Calendar.getInstance().getTime());
		
	}
	/**
	 * Uses the stored or configured credentials; the response headers go to saveSession before the
	 * key is stored, so token and session hold the same key.
	 */
	public  String login() throws Exception {
		LogonRequest logReq = new LogonRequest();
		logReq.setUserID(getName());
		logReq.setPassword(getPass());
		
		MarshalTool tool = new MarshalTool();
		
		HttpHeaders head = new HttpHeaders();
		head.add("Content-Type", "application/vnd.ibm.powervm.web+xml");
		HttpEntity<LogonRequest> entity = new HttpEntity<LogonRequest>(logReq, head);
		log.info(String.format("login to %s",getUrl() + "/web/Logon"));
		ResponseEntity<String> response = getRest().exchange(getUrl() + "/web/Logon", HttpMethod.PUT, entity, String.class);
		LogonResponse res = tool.fromXML(response.getBody(), LogonResponse.class);
		
		HttpHeaders headers=response.getHeaders();
		saveSession(headers,res.getAuthKey());
		setSession(res.getAuthKey());
		log.info(String.format("get  one  session : %s    %s",getUrl(),this.getName()));
		return res.getAuthKey();
	}
	
	
	
	/**
	 * Falls back to powervm_hmc_host in config.properties and keeps that value; the port, name and
	 * pass getters follow the same pattern with their own keys.
	 */
	public String getHost() {
		if(host==null){
			host = FactoryBuilder.getParam("config.properties", "powervm_hmc_host");
		}
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		if(port==null){
			port=FactoryBuilder.getParam(property, "powervm_hmc_port");
		}
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getName() {
		if(name==null){
			name = FactoryBuilder.getParam(property, "powervm_hmc_u");
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPass() {
		if(pass==null){
			pass = FactoryBuilder.getParam(property, "powervm_hmc_p");
		}
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getSession() {
		// Enters the refresh path when no key is held, or when a token exists and its logoff time
		// has passed.
		if(session==null || (token!=null && Calendar.getInstance().getTime().after(token.getLogoffTime()))){
			if(token!=null){
				Calendar offTime=Calendar.getInstance();
				offTime.setTime(token.getLogoffTime());
				// Re-checks expiry; when session was null but the token is still valid, this skips
				// login and reuses the token's key.
				if(Calendar.getInstance().after(offTime)){
					try {
						login();
					} catch (Exception e) {
						SessionFactory.remove(providerId);
						e.printStackTrace();
					}
				}
				// If login failed, the token still holds the old key, and that old key is what
				// gets stored and returned here.
				this.setSession(token.getSaml());
				return token.getSaml();
			}else{
				// With no token yet, a failed login leaves session null, so null is returned.
				try {
					
				login();
				} catch (Exception e) {
					SessionFactory.remove(providerId);
					e.printStackTrace();
				}
			}
		}
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
	public RestTemplate getRest() {
		// Built once with HttpClientRequestFactory; the marshalling converter is appended after
		// the default converters.
		if(rest==null){
			rest = new RestTemplate(new HttpClientRequestFactory());
			rest.getMessageConverters().add(new MarshallingHttpMessageConverter());
		}
		return rest;
	}

	public void setRest(RestTemplate rest) {
		this.rest = rest;
	}
	
	public String getUrl() {
		// Cached on the first call, so a later setHost does not change the base URL.
		if(url==null){
			url=String.format(restUrl, getHost());
		}
		return url;
	}
}
