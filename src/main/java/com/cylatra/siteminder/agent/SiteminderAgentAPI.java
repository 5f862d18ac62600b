/*
 * Wraps the SiteMinder Java agent API so servlet code can guard HTTP requests. An instance first
 * sets up its AgentAPI through one of the two initAgent overloads, either from a host
 * configuration file or from an explicit list of policy server addresses. A request is then
 * checked in this order: isIgnored skips listed extensions and paths, isProtected asks the policy
 * server about the resource, getSMSESSION reads the token cookie, isAuthorized decodes and
 * authorizes it, and setReponseInformation copies the response attributes into the request. These
 * steps pass data through instance fields: isProtected fills resctxdef and realmdef for
 * isAuthorized, which fills attrList for setReponseInformation, so they must run in that order on
 * the same instance. getSMMakeCookieUrl builds the redirect target used when no session is
 * present.
 */
package com.cylatra.siteminder.agent;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.TokenDescriptor;

public class SiteminderAgentAPI {
	
	private static final String SMSESSION = "SMSESSION";
	private static final String SM_PERSONALIZATION = "SM_PERSONALIZATION";
	
	/**
	 * Holds the status code of the latest agent call; each init, isProtected, decode and authorize
	 * call overwrites it.
	 */
	int retcode = 0;
	private InitDef initdef = null;
	private AgentAPI agentapi = null;
	private ServerDef serverdef = null;
	private RealmDef realmdef = null;
	private ResourceContextDef resctxdef = null;
	private AttributeList attrList = null;
	
	/**
	 * Leaves agentapi null, so one of the initAgent overloads must run before any request method
	 * is used.
	 */
	public SiteminderAgentAPI(){}
	
	public SiteminderAgentAPI(String SMHOST_CONF_PATH, String AGENT_NAME){
		initAgent(SMHOST_CONF_PATH, AGENT_NAME);
	}
	
	public SiteminderAgentAPI(String[] POLICY_SERVER_IP, int POLICY_SERVER_PORT_ACCOUNTING, int POLICY_SERVER_PORT_AUTHORIZATION, 
			                  int POLICY_SERVER_PORT_AUTHENTICATION, int POLICY_SERVER_CONNCTION_MININUM, int POLICY_SERVER_CONNCTION_MAXIMUM, 
			                  int POLICY_SERVER_CONNCTION_STEP, int POLICY_SERVER_CONNCTION_TIMEOUT, String AGENT_NAME, String AGENT_SECRET){
		initAgent(POLICY_SERVER_IP, POLICY_SERVER_PORT_ACCOUNTING, POLICY_SERVER_PORT_AUTHORIZATION, 
                  POLICY_SERVER_PORT_AUTHENTICATION, POLICY_SERVER_CONNCTION_MININUM, POLICY_SERVER_CONNCTION_MAXIMUM, 
                  POLICY_SERVER_CONNCTION_STEP, POLICY_SERVER_CONNCTION_TIMEOUT, AGENT_NAME, AGENT_SECRET);
	}
	
	public void initAgent(String SMHOST_CONF_PATH, String AGENT_NAME) {
		//Initialize the Siteminder Agent.
		
		//Create an AgentAPI object before you call the getConfig or init methods.
		this.agentapi = new AgentAPI();  
		
		//--------------------------Method 1----------------------------------------//
		// Create an InitDef object and fill it from the Agent name and the path    //
		// to the host configuration file.                                          // 
		//---------------------------------------------------------------------------//
		this.initdef = new InitDef();
		
		//Prepare to initialize the API.
		this.retcode = this.agentapi.getConfig(this.initdef, AGENT_NAME, SMHOST_CONF_PATH);  
		// The getConfig result is only logged; init is attempted whatever it returned.
		Logger.debug("initAgent() getConfig retcode : " + this.retcode);
		
		// Initialize the agent.  
		this.retcode = this.agentapi.init(this.initdef);
		Logger.debug("initAgent() retcode : " + this.retcode);
		// A failed init is only printed, with no exception, so the object stays usable and later
		// agent calls return their own error codes.
		if (this.retcode != AgentAPI.SUCCESS){
		  System.out.println("Failed trying to connect to the Policy Server. Ensure that the Agent Name and Shared Secret in smjsdkexample.properties matches that of a pre-existing agent in the Policy Store.");
		}
	}

	public void initAgent(String[] POLICY_SERVER_IP, int POLICY_SERVER_PORT_ACCOUNTING, int POLICY_SERVER_PORT_AUTHORIZATION, 
			              int POLICY_SERVER_PORT_AUTHENTICATION, int POLICY_SERVER_CONNCTION_MININUM, int POLICY_SERVER_CONNCTION_MAXIMUM, 
			              int POLICY_SERVER_CONNCTION_STEP, int POLICY_SERVER_CONNCTION_TIMEOUT, String AGENT_NAME, String AGENT_SECRET) {
		
		//------------------------------Method 2---------------------------------------//
        // Create a ServerDef object with all the appropriate fields and supply it    //
        // to the InitDef constructor, which specifies the Agent name, shared secret, //
        // failover mode (true or false), and the ServerDef object.                   //
        //----------------------------------------------------------------------------//        
        this.agentapi = new AgentAPI();
        
        this.serverdef = new ServerDef();
        // The first address becomes the primary server; the array must hold at least one entry or
        // this line throws, and nothing here catches it.
        this.serverdef.serverIpAddress = POLICY_SERVER_IP[0];
        this.serverdef.connectionMin = POLICY_SERVER_CONNCTION_MININUM;
        this.serverdef.connectionMax = POLICY_SERVER_CONNCTION_MAXIMUM;
        this.serverdef.connectionStep = POLICY_SERVER_CONNCTION_STEP;
        this.serverdef.timeout = POLICY_SERVER_CONNCTION_TIMEOUT;
        this.serverdef.authenticationPort = POLICY_SERVER_PORT_AUTHENTICATION;
        this.serverdef.authorizationPort = POLICY_SERVER_PORT_AUTHORIZATION;
        this.serverdef.accountingPort = POLICY_SERVER_PORT_ACCOUNTING;
        
        // The third InitDef argument is false when several addresses are given and true for a
        // single one.
        if(POLICY_SERVER_IP.length > 1){
        	this.initdef = new InitDef(AGENT_NAME,AGENT_SECRET,false,this.serverdef);          
        } else {
        	this.initdef = new InitDef(AGENT_NAME,AGENT_SECRET,true,this.serverdef);  
        }
                     
        // Each further address gets its own ServerDef with the same ports, pool sizes and timeout,
        // added after the primary; when the loop ends, serverdef refers to the last one.
        for(int i = 1; i < POLICY_SERVER_IP.length; i++){
        	this.serverdef = new ServerDef();
            this.serverdef.serverIpAddress = POLICY_SERVER_IP[i];
            this.serverdef.connectionMin = POLICY_SERVER_CONNCTION_MININUM;
            this.serverdef.connectionMax = POLICY_SERVER_CONNCTION_MAXIMUM;
            this.serverdef.connectionStep = POLICY_SERVER_CONNCTION_STEP;
            this.serverdef.timeout = POLICY_SERVER_CONNCTION_TIMEOUT;
            this.serverdef.authenticationPort = POLICY_SERVER_PORT_AUTHENTICATION;
            this.serverdef.authorizationPort = POLICY_SERVER_PORT_AUTHORIZATION;
            this.serverdef.accountingPort = POLICY_SERVER_PORT_ACCOUNTING;
            
            this.initdef.addServerDef(this.serverdef); 
        }
        
        //Initialize the agent.  
  		this.retcode = this.agentapi.init(this.initdef);
  		Logger.debug("initAgent() retcode : " + this.retcode);
  		if (this.retcode != AgentAPI.SUCCESS){
  		  System.out.println("Failed trying to connect to the Policy Server. Ensure that the Agent Name and Shared Secret in smjsdkexample.properties matches that of a pre-existing agent in the Policy Store.");
  		}
	}
	
	/**
	 * Stores the resource context and realm in fields for the later isAuthorized call. Returns
	 * false only when the agent answers NO; any other code, and any exception, leaves the default
	 * of true, so errors are handled as protected.
	 */
	public boolean isProtected(HttpServletRequest request, HttpServletResponse response, String agentName, String agentIP) {
		  boolean isProtected = true;
		  try{
		  // Get the HTTP method type and the resource URI.
		  String method = request.getMethod();
	      String resourceURI = request.getRequestURI();
	      Logger.debug("isProtected() method : " + method);
	      Logger.debug("isProtected() resourceURI : " + resourceURI);
	      Logger.debug("isProtected() agentIP : " + agentIP);
          
	      // Create a ResourceContextDef object with the agent name, server, resource, and method.
	      this.resctxdef = new ResourceContextDef(agentName,  "", resourceURI, method);
	      // Passed empty and filled by the agent call; isAuthorized reuses it as the realm of this
	      // resource.
	      this.realmdef = new RealmDef();
	      
	      this.retcode = this.agentapi.isProtected(agentIP, this.resctxdef, this.realmdef);
	      Logger.debug("isProtected() retcode : " + this.retcode);
	      if(AgentAPI.NO != this.retcode){
	    	  isProtected = true;
	      } else {
	    	  isProtected = false;
	      }    
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
	      return isProtected;
	}
	
	/**
	 * Inside this method SMSESSION is the parameter, which hides the cookie-name constant. It
	 * decodes the token, writes back a refreshed token as a new cookie, reads the session id and
	 * spec from the decoded attributes and authorizes against the context from the last
	 * isProtected call. Returns true only on YES; an exception gives false.
	 */
	public boolean isAuthorized(HttpServletRequest request, HttpServletResponse response, String SMSESSION, String AGENT_IP){
		boolean isAuthorized = false;
		try{
		// Decode the session token.
        SessionDef sessionDef = new SessionDef();
        AttributeList ssoRespAttrs = new AttributeList();
        TokenDescriptor tokendesc = new TokenDescriptor(0,false);
        boolean updateToken = true;
        StringBuffer updatedSSOToken = new StringBuffer();
        Logger.debug("isAuthorized() SMSESSION present : " + (SMSESSION != null));
        this.retcode = this.agentapi.decodeSSOToken(SMSESSION,tokendesc,ssoRespAttrs,updateToken,updatedSSOToken);
        Logger.debug("isAuthorized() retcode : " + this.retcode);
        Logger.debug("isAuthorized() SMSESSION present : " + (SMSESSION != null));
        Logger.debug("isAuthorized() updatedSSOToken length : " + updatedSSOToken.length());
        // A new cookie is written only when the agent returned a non-empty token that differs from
        // the one sent.
        if (updateToken && updatedSSOToken.length() > 0 && !SMSESSION.equals(updatedSSOToken.toString())){
        	//Update the session token and its cookie
        	SMSESSION = updatedSSOToken.toString();
        	setSMSESSION(request, response, SMSESSION);
        }
        
        String sessionDef_id = "";
        String sessionDef_spec = "";
        // When decoding fails, the session id and spec stay empty strings and authorization is
        // still tried with them.
        if(this.retcode == AgentAPI.SUCCESS){
        	Enumeration enumeration = ssoRespAttrs.attributes();
	        while(enumeration.hasMoreElements()){
		        Attribute attr = (Attribute)enumeration.nextElement();
		        
		        // Attribute 209 carries the session spec, 205 the session id.
		        if(attr.id == 209){
		        	sessionDef_spec = new String(attr.value);
		        }
		        
		        if(attr.id == 205){
		        	sessionDef_id = new String(attr.value);
		        }
	        }
        }
        
        sessionDef.id = sessionDef_id.trim();
        sessionDef.spec = sessionDef_spec.trim();
        Logger.debug("isAuthorized() sessionDef.id : " + sessionDef.id);
        Logger.debug("isAuthorized() sessionDef.spec : " + sessionDef.spec);
        
        // Method and resource are only logged; authorization uses the context stored by
        // isProtected.
        String method = request.getMethod();
        String resource = request.getRequestURI();
        Logger.debug("isAuthorized() method : " + method);
        Logger.debug("isAuthorized() resource : " + resource);
        String transID = "TranCode1";
        
		// Perform the authorization.
        this.attrList = new AttributeList();
        this.retcode = this.agentapi.authorize("", transID, this.resctxdef, this.realmdef, sessionDef, this.attrList);
        if(AgentAPI.YES == this.retcode){
	    	  isAuthorized = true;
	    } else {
	    	  isAuthorized = false;
	    }   
        
		}catch(Exception ex){
			  ex.printStackTrace();
		}
        
        return isAuthorized;
	}
	
	/**
	 * Returns LOGIN_URL as given and only logs it.
	 */
	public String getLoginUrl(HttpServletRequest request, HttpServletResponse response, String LOGIN_URL, String AGENT_NAME, String ENCODING) {
		String loginUrl = LOGIN_URL;
		Logger.debug("getLoginUrl() loginUrl : " + loginUrl);
		return loginUrl;
	}
	
    public String getSMMakeCookieUrl(HttpServletRequest request, HttpServletResponse response, String SM_MAKE_COOKIE_URL, String ENCODING) {
    	String SMMakeCookieUrl = null;
    	try{
    	String sTargetURL = request.getRequestURL().toString();
    	String queryString = request.getQueryString();
    	Logger.debug("getSMMakeCookieUrl() sTargetURL : " + sTargetURL);
    	Logger.debug("getSMMakeCookieUrl() queryString : " + queryString);
    	SMMakeCookieUrl = SM_MAKE_COOKIE_URL;
    	
    	SMMakeCookieUrl = SMMakeCookieUrl + "?SMSESSION=QUERY&PERSIST=0&TARGET=$SM$";
    	SMMakeCookieUrl = SMMakeCookieUrl + URLEncoder.encode(sTargetURL,ENCODING);
    	
    	// With query string "a=1" the tail becomes the encoded URL, a literal "?" and "a%3D1",
    	// then "&a=1" from the parameter loop, because getParameterNames also lists query-string
    	// parameters.
    	if(queryString != null){
    		SMMakeCookieUrl = SMMakeCookieUrl + "?";
    	  	SMMakeCookieUrl = SMMakeCookieUrl + URLEncoder.encode(queryString,ENCODING);
    	}
    	
    	Enumeration enumeration = request.getParameterNames();
    	boolean isFirst = true;
        while(enumeration.hasMoreElements()){
        	String paramName = (String)enumeration.nextElement();  
        	String paramValue = request.getParameter(paramName);
        	
        	// Without a query string the first parameter adds a "?" before its "&", so a POST
        	// field b=2 yields "...?&b=2".
        	if(isFirst && queryString == null){
        		SMMakeCookieUrl = SMMakeCookieUrl + "?";
        		isFirst = false;
        	}
        	SMMakeCookieUrl = SMMakeCookieUrl + "&";
        	SMMakeCookieUrl = SMMakeCookieUrl + URLEncoder.encode(paramName,ENCODING);
        	SMMakeCookieUrl = SMMakeCookieUrl + "=";
        	SMMakeCookieUrl = SMMakeCookieUrl + URLEncoder.encode(paramValue,ENCODING);
        }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	Logger.debug("getSMMakeCookieUrl() SMMakeCookieUrl : " + SMMakeCookieUrl);
    	return SMMakeCookieUrl;
    }
    
    /**
     * Each attribute value is split at its first '=' only, so "k=a=b" stores key "k" with value
     * "a=b"; values without '=' are dropped and a repeated key keeps its last value. Needs
     * isAuthorized first, since attrList is null until then and the exception is only printed.
     */
    public void setReponseInformation(HttpServletRequest request, HttpServletResponse response){
    	try{
    		Enumeration enumeration = this.attrList.attributes();
    		HashMap<String,String> smPersonalization = new HashMap<String,String>();
	        while(enumeration.hasMoreElements()){
		        Attribute attr = (Attribute)enumeration.nextElement();
		        String strResponse = new String(attr.value);
		        
		        if(strResponse != null){
		        	String[] arrayResponse  = strResponse.split("=", 2);
		        	if(arrayResponse.length == 2){
		        		smPersonalization.put(arrayResponse[0], arrayResponse[1]);
		        		Logger.debug("setReponseInformation() key : " + arrayResponse[0] + " = value : " + arrayResponse[1]);
		        	}
		        }
	        }
	        
	        // Store in request.
	        request.setAttribute(SM_PERSONALIZATION, smPersonalization);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    public boolean isIgnored(HttpServletRequest request, HttpServletResponse response, String[] IGNORE_EXTENSION, String[] IGNORE_URLS){
		boolean isIgnored = false;
		try{
			// The path comes from the container's mapped parts, not the raw request URI.
			String uri = getRequestPath(request);
			// Paths of three characters or fewer skip the extension test.
			if(uri.length() > 3 && uri != null){
				for(int i = 0; i < IGNORE_EXTENSION.length;i++){
					// Takes a suffix as long as the extension: for "/app/logo.png" and ".png" it
					// reads from index 9 and gets ".png". Math.max keeps the start at zero when
					// the extension is longer than the path.
					String ext = uri.substring(Math.max(0, uri.length()-IGNORE_EXTENSION[i].length()),uri.length());
					Logger.debug("isIgnored() - ext : " + ext + " == IGNORE_EXTENSION[i] : " + IGNORE_EXTENSION[i]);
					if(ext.equals(IGNORE_EXTENSION[i])){
						isIgnored = true;
						break;
					}
				}
			}
			
			// The URL list is used only if its first entry has more than one character; an empty
			// or one-character first entry turns off the whole list.
			if(uri != null && isIgnored == false && IGNORE_URLS.length >= 1 && IGNORE_URLS[0].length()>1){
				for(int i = 0; i < IGNORE_URLS.length;i++){
					Logger.debug("isIgnored() - uri : " + uri + " == IGNORE_URLS[i] : " + IGNORE_URLS[i]);
					// Matches anywhere in the path, so an entry "/health" also ignores
					// "/app/health/x".
					if(uri.indexOf(IGNORE_URLS[i]) >= 0){
						isIgnored = true;
						break;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		Logger.debug("isIgnored : " + isIgnored);
		return isIgnored;
	}

	/**
	 * Skips each null part, so the result is never null and may be empty.
	 */
	private String getRequestPath(HttpServletRequest request){
		// Decoded, normalized path as mapped by the container, without path parameters.
		String contextPath = request.getContextPath();
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		StringBuilder path = new StringBuilder();
		if(contextPath != null){
			path.append(contextPath);
		}
		if(servletPath != null){
			path.append(servletPath);
		}
		if(pathInfo != null){
			path.append(pathInfo);
		}
		return path.toString();
	}
	
	/**
	 * Returns the value of the first cookie named SMSESSION, or null when there are no cookies or
	 * none with that name.
	 */
	public String getSMSESSION(HttpServletRequest request, HttpServletResponse response){
		String ssoToken = null;
		try{
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
			    for (int i = 0; i < cookies.length; i++) {
			        if (SMSESSION.equals(cookies[i].getName())) {
			        	ssoToken = cookies[i].getValue();
			        	break;
			        }
			    }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		Logger.debug("getSMSESSION() ssoToken found : " + (ssoToken != null));
		return ssoToken;
	}
	
	public void setSMSESSION(HttpServletRequest request, HttpServletResponse response, String SSOToken){
		try{
			String cookieDomain = null;
		    String hostString = request.getServerName();
		    StringTokenizer stValue = new StringTokenizer(hostString, ".");
		    int i = 0;
		    StringBuffer sbNumberCheck = new StringBuffer();
		    StringBuffer sbDomainCheck = new StringBuffer();
		    // For host "a.b.c" the loop collects "abc" in the number buffer and ".b.c" in the
		    // domain buffer, leaving i at 3.
		    while (stValue.hasMoreElements()) {
			    String sValue = stValue.nextToken();
			    sbNumberCheck.append(sValue);
			        
			    if (i > 0) {
			        sbDomainCheck.append(".");
			        sbDomainCheck.append(sValue);
			    }
			    i++;
		    }
			
			// A host made only of digits is an IP address and is used as the cookie domain as is, and so
			// is a two-label host, whose parent would be only the top-level domain.
			boolean isNumber = false;
			try {
			    if (sbNumberCheck.length() > 6) {
			        String sbNumberCheck1 = sbNumberCheck.substring(0, 6);
			        String sbNumberCheck2 = sbNumberCheck.substring(6);

			        Long.valueOf(sbNumberCheck1);
			        Long.valueOf(sbNumberCheck2);
			    } else {
			        Long.valueOf(sbNumberCheck.toString());
			    }
			    isNumber = true;
			} catch (Exception e) {
			}

			// With a single label, such as a host with no dots that is not all digits, i is 1 and
			// the domain buffer is empty, so the cookie domain is set to an empty string.
			if (isNumber || i == 2) {
			    cookieDomain = hostString;
			} else {
			    cookieDomain = sbDomainCheck.toString();
			}
			
			Logger.debug("setSMSESSION() SMSESSION present : " + (SSOToken != null));
			Logger.debug("setSMSESSION() sAutoCookie : " + cookieDomain);
			// Add the cookie
		    Cookie cookie = new Cookie(SMSESSION, SSOToken);
		    cookie.setDomain(cookieDomain);
		    // No max age is set, so the cookie keeps the servlet default of lasting only for the
		    // browser session.
		    cookie.setPath("/");
		    response.addCookie(cookie);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
