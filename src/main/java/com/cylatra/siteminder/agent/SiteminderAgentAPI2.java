/*
 * Wraps a SiteMinder Java agent so an application can log users in, check access to a URI and
 * manage the SMSESSION cookie. Connection settings for one or more policy servers are read into
 * static fields when the class loads, and initAgent copies them into the agent; initAgent must
 * succeed before doAuthentication or doAuthorization can reach the agent. doAuthentication logs a
 * user in and writes a new SSO token into the caller's buffer. doAuthorization decodes such a
 * token, rebuilds the session from it and authorizes the resource, filling the caller's attribute
 * list, which getReponseInformation then searches for key=value entries. The cookie helpers read
 * and write SMSESSION with a domain derived from the request host.
 */
package com.cylatra.siteminder.agent;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.ManagementContextDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.TokenDescriptor;
import netegrity.siteminder.javaagent.UserCredentials;

/**
 * The class SiteminderAgentAPI provide methods related with Siteminder
 * 
 * 
 */

public class SiteminderAgentAPI2 {

	/**
	 * Loaded once by the static block and also read later by displayAttributes, so the bundle must
	 * hold AGENTAPI_NONE as well as the PS_ and AGENT_ keys.
	 */
	private static ResourceBundle bundle = null;
	private static String BUNDLE_NAME = "smjsdksample";
	
	public static final String AUTHORIZED = "AUTHORIZED";
	public static final String AUTHENTICATED = "AUTHENTICATED";
	
	private static final String SMSESSION = "SMSESSION";
	
	/**
	 * When true, most steps print their parameters and return codes to standard output; the agent
	 * secret is printed only as a mask.
	 */
	private static boolean debug = false;
	
	/**
	 * Holds one entry per comma-separated PS_IP value. The first becomes the primary server, and
	 * every other entry is added to the same InitDef with identical connection settings.
	 */
	private static String[] serverIpAddress;
	private static int connectionMin = 0;
	private static int connectionMax = 0;
	private static int connectionStep = 0;
	private static int timeout = 0;
	private static int authenticationPort = 0;
	private static int authorizationPort = 0;
	private static int accountingPort = 0;
	private static String agentIP = null;
	private static String agentName = null;
	private static String agentSecret = "";
	
	/**
	 * Per-instance agent state set by initAgent. agentapi stays null until then, so calls made
	 * before it fail inside their catch blocks and come back as error strings.
	 */
	private InitDef initdef = null;
	private AgentAPI agentapi = null;
	private ServerDef serverdef = null;
	
	
	/**
	 * Runs once per class load. A missing bundle is rethrown, and a missing key or a non-numeric
	 * port or connection value also throws, so the class fails to initialize and no instance can
	 * be created.
	 */
	static
	{
		try {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (Exception e) {
			System.out.println("bundle load error");
			e.printStackTrace();
			throw e;
		}
		// parseBoolean yields false for any value other than true, ignoring case, so an unexpected
		// value turns debug output off.
		debug = Boolean.parseBoolean(bundle.getString("PS_DEBUG"));
		serverIpAddress = bundle.getString("PS_IP").split(",");
		
		connectionMin = Integer.parseInt(bundle.getString("PS_CONMIN"));  
		connectionMax = Integer.parseInt(bundle.getString("PS_CONMAX"));
		connectionStep = Integer.parseInt(bundle.getString("PS_CONSTEP"));
		timeout = Integer.parseInt(bundle.getString("PS_TIMEOUT"));
		
		authenticationPort = Integer.parseInt(bundle.getString("PS_AUPORT"));
		authorizationPort = Integer.parseInt(bundle.getString("PS_AZPORT"));
		accountingPort = Integer.parseInt(bundle.getString("PS_ACPORT"));
		
		agentIP = bundle.getString("AGENT_IP");
		agentName = bundle.getString("AGENT_NAME");
		agentSecret = bundle.getString("AGENT_SECRET");
	}	

	/**
	 * initAgent : Valid initialization of Agent by LIST[]
	 *
	 * @param : 
	 * @return : init result (true / false)
	 */	
	public boolean initAgent()
	{
		// Returns true only when init returns SUCCESS and the second doManagement call returns
		// YES; on any other outcome the agent is uninitialized before false is returned. The
		// primary ServerDef is built first because InitDef takes it in its constructor, and the
		// extra servers are added to that InitDef afterwards.
		int retcode = 0;
		boolean result = false;
		
		agentapi = new  AgentAPI();
		serverdef = new ServerDef();
		
		//------------------------------
		// first server info (required)
		//------------------------------
		serverdef.serverIpAddress = serverIpAddress[0];
		serverdef.connectionMin = connectionMin;
		serverdef.connectionMax = connectionMax;
		serverdef.connectionStep = connectionStep;
		serverdef.timeout = timeout; 
		serverdef.authenticationPort = authenticationPort;
		serverdef.authorizationPort = authorizationPort;
		serverdef.accountingPort = accountingPort;
		if(debug)
		{
			System.out.println("==============================================");
			System.out.println("SiteminderAgentAPI2.initAgent() serverIpAddress : "+ serverdef.serverIpAddress);
			System.out.println("SiteminderAgentAPI2.initAgent() connectionMin : "+ serverdef.connectionMin);
			System.out.println("SiteminderAgentAPI2.initAgent() connectionMax : "+ serverdef.connectionMax);
			System.out.println("SiteminderAgentAPI2.initAgent() connectionStep : "+ serverdef.connectionStep);
			System.out.println("SiteminderAgentAPI2.initAgent() timeout : "+ serverdef.timeout);
			System.out.println("SiteminderAgentAPI2.initAgent() authenticationPort : "+ serverdef.authenticationPort);
			System.out.println("SiteminderAgentAPI2.initAgent() authorizationPort : "+ serverdef.authorizationPort);
			System.out.println("SiteminderAgentAPI2.initAgent() accountingPort : "+ serverdef.accountingPort);
			System.out.println("==============================================");
			System.out.println("SiteminderAgentAPI2.initAgent() serverIpAddress.length : "+ serverIpAddress.length);
		}
		if (serverIpAddress.length <= 1 ) {
			initdef = new InitDef(agentName, agentSecret, false, serverdef);
		}else{
			// two or more servers
			initdef = new InitDef(agentName, agentSecret, true, serverdef);
		}
		
		if(debug)
		{
			System.out.println("SiteminderAgentAPI2.initAgent() agentName : "+ agentName);
			System.out.println("SiteminderAgentAPI2.initAgent() agentSecret : "+ "****");
			System.out.println("SiteminderAgentAPI2.initAgent() serverdef : "+ serverdef);
		}
		
		//------------------------------
		// after the first server list info (optional)
		//------------------------------
		for ( int num = 1 ; num < serverIpAddress.length ; num++ ) {
			// Each extra address gets its own ServerDef with the same settings as the primary, and
			// the serverdef field ends up holding the last one added.
			serverdef = new ServerDef();
			serverdef.serverIpAddress = serverIpAddress[num];
			serverdef.connectionMin = connectionMin;
			serverdef.connectionMax = connectionMax;
			serverdef.connectionStep = connectionStep;
			serverdef.timeout = timeout; 
			serverdef.authenticationPort = authenticationPort;
			serverdef.authorizationPort = authorizationPort;
			serverdef.accountingPort = accountingPort;
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.initAgent() serverIpAddress : "+ serverdef.serverIpAddress);
				System.out.println("SiteminderAgentAPI2.initAgent() connectionMin : "+ serverdef.connectionMin);
				System.out.println("SiteminderAgentAPI2.initAgent() connectionMax : "+ serverdef.connectionMax);
				System.out.println("SiteminderAgentAPI2.initAgent() connectionStep : "+ serverdef.connectionStep);
				System.out.println("SiteminderAgentAPI2.initAgent() timeout : "+ serverdef.timeout);
				System.out.println("SiteminderAgentAPI2.initAgent() authenticationPort : "+ serverdef.authenticationPort);
				System.out.println("SiteminderAgentAPI2.initAgent() authorizationPort : "+ serverdef.authorizationPort);
				System.out.println("SiteminderAgentAPI2.initAgent() accountingPort : "+ serverdef.accountingPort);
			}
			initdef.addServerDef(serverdef);
		}
		// Init runs only after every ServerDef has been attached, so all configured addresses are
		// in initdef when it is passed.
		retcode = agentapi.init(initdef);
		if(debug)
		{
			System.out.println("SiteminderAgentAPI2.initAgent() agentapi.init retcode : "+ retcode + ", AgentAPI.SUCCESS : "+ agentapi.SUCCESS);
		}
		
		if (retcode == agentapi.SUCCESS) {
	        //-------------------------
			// set basic agent info
			//-------------------------
			ManagementContextDef mgtCtxDef = new ManagementContextDef(3, "Product=sdk,Platform=WinNT/Solaris,Version=4,Update=0,Label=160");
			AttributeList attrList = new AttributeList();
			// The return code of this first call, logged as setting agent info, is only printed
			// and does not decide the result.
			retcode = agentapi.doManagement(mgtCtxDef, attrList);
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.initAgent() agentapi.doManagement MANAGEMENT_SET_AGENT_INFO retcode : "+ retcode + ", AgentAPI.SUCCESS : "+ agentapi.YES);
			}

	        //-------------------------
			// get basic agent info
			//-------------------------
			mgtCtxDef = new ManagementContextDef(1, "");
			// The same list is cleared and reused so that the second call, logged as getting agent
			// commands, starts without attributes left from the first.
			attrList.removeAllAttributes();
	        	retcode = agentapi.doManagement(mgtCtxDef, attrList);
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.initAgent() agentapi.doManagement MANAGEMENT_GET_AGENT_COMMANDS retcode : "+ retcode + ", AgentAPI.SUCCESS : "+ agentapi.YES);
			}

			// Unlike the init check, this one compares against YES rather than SUCCESS.
			if (retcode == agentapi.YES) {
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.initAgent() SUCCESS CONNECTED");
				}
				result = true;
			} else {
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.initAgent() FAIL TO AGENT CONFIG");
				}
				result = false;
		        	// Both failure branches uninitialize the agent, leaving agentapi set but not
		        	// initialized.
		        	agentapi.unInit();
			}
		} else {
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.initAgent() FAIL TO INIT");
			}
			result = false;
	        agentapi.unInit();
		}
		
		return result;
	}
	
	/**
	 * doAuthentication : do authentication parameter
	 *
	 * @param : String method, String uri, String USER_ID, String USER_PW, StringBuffer ssoToken
	 * @return : AUTHENTICATED / ERROR_NOT_PROTECTED / ERROR_FAIL_AUTHENTICATION / ERROR_FAIL_CREATE_TOKEN / ERROR_DOAUTHEN
	 */
	public String doAuthentication(String method, String uri, String USER_ID, String USER_PW, StringBuffer ssoToken) 
	{
		// Returns AUTHENTICATED or one of the ERROR_ strings listed above. Any exception, such as
		// agentapi still being null before initAgent, is printed and turned into ERROR_DOAUTHEN.
		// On success the new token is left in ssoToken, which is how main later passes it to
		// doAuthorization.
		int retcode = 0;
		try {
			//--------------------------
			// get Resource
			//--------------------------
			if(debug)
			{	
				System.out.println("SiteminderAgentAPI2.doAuthentication() method : "+ method);
				System.out.println("SiteminderAgentAPI2.doAuthentication() uri : "+ uri);
			}
			// The resource is given only by URI and method; the first two arguments are empty
			// strings.
			ResourceContextDef resctxdef = new ResourceContextDef("", "", uri, method);
			RealmDef realmdef = new RealmDef();
			// isProtected fills realmdef, which login then takes, so this call has to come first.
			retcode = agentapi.isProtected(agentIP, resctxdef, realmdef);
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.doAuthentication() agentapi.isProtected retcode : "+ retcode + ", AgentAPI.YES : "+ agentapi.YES);
			}
			
			// Only an explicit NO stops here; any other code from isProtected still goes on to
			// login.
			if(retcode == agentapi.NO)
			{
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.doAuthentication() Resource is not protected");
				}
				return "ERROR_NOT_PROTECTED";
			}
			
			//retrieve the user credentials
			SessionDef sessionDef = new SessionDef();
			AttributeList attrList = new AttributeList();
			UserCredentials usercreds = new UserCredentials(USER_ID , USER_PW );	
			// On success login fills sessionDef and attrList, and the session is reused below to
			// create the token.
			retcode = agentapi.login(agentIP, resctxdef, realmdef, usercreds, sessionDef, attrList);
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.doAuthentication() agentapi.login retcode : "+ retcode + ", AgentAPI.YES : "+ agentapi.YES);
			}
			
			if(retcode == agentapi.YES)
			{
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.doAuthentication() Authenticate SUCCESS!");
				}
				Enumeration attrListEnum = attrList.attributes();
				// Starts as a one-byte array and keeps that value if login returns no attribute
				// 218; when several attributes match, the last one wins.
				byte [] bDNval = new byte[1];
		        while (attrListEnum.hasMoreElements())
		        {
		        	Attribute attr = (Attribute) attrListEnum.nextElement();
		            if (attr.id == 218)    //user DN
		            	bDNval = attr.value;
				}

				//***************************************
		        // Create Token(cookie)
		        //***************************************
		        AttributeList ssoAttrs = new AttributeList();
				// getBytes uses the platform default charset, so the name bytes in the token
				// depend on the JVM running it.
				byte[] bUNval = USER_ID.getBytes();
                ssoAttrs.addAttribute(210, 0, 0, "", bUNval);   //user name
                ssoAttrs.addAttribute(218, 0, 0, "", bDNval);   //user DN
				byte[] bIPval = agentIP.getBytes();
				ssoAttrs.addAttribute(208, 0, 0, "", bIPval);   //client IP
				// The token is written into the caller's buffer, and this return code alone
				// decides between AUTHENTICATED and ERROR_FAIL_CREATE_TOKEN.
				retcode = agentapi.createSSOToken(sessionDef, ssoAttrs, ssoToken);
				if(debug) {
					System.out.println("SiteminderAgentAPI2.doAuthentication() agentapi.createSSOToken retcode : "+ retcode + ", AgentAPI.SUCCESS : "+ agentapi.SUCCESS);
				}
				if(retcode == agentapi.SUCCESS)
				{
					if(debug)
					{
						System.out.println("SiteminderAgentAPI2.doAuthentication() create Token SUCCESS!");
					}
					return AUTHENTICATED;
				}
				else
				{
					if(debug)
					{
						System.out.println("SiteminderAgentAPI2.doAuthentication() create Token FAIL!");
					}
					return "ERROR_FAIL_CREATE_TOKEN";
				}
			}
			else
			{
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.doAuthentication() Authenticate FAIL!");
				}
				return "ERROR_FAIL_AUTHENTICATION";
			}
		} catch(Exception e) {
			e.printStackTrace();
			return "ERROR_DOAUTHEN";
		}
	}
	
	/**
	 * doAuthorization : do authorization parameter
	 *
	 * @param : String method, String uri, String SMSession, AttributeList attributeList
	 * @return : AUTHORIZED / ERROR_DECODE_FAIL / ERROR_NOT_PROTECTED / ERROR_NOT_AUTHORIZED
	 */
	public String doAuthorization(String method, String uri, String SMSession, AttributeList attributeList) 
	{
		// The steps run in a fixed order: decode the token, rebuild the session from its
		// attributes, check that the resource is protected, then authorize. Each failure returns
		// its own error string. An exception, including one from a null SMSession or an
		// uninitialized agent, returns "ERROR_EXCEPTION : " followed by the exception message. On
		// AUTHORIZED the response attributes are in the caller's attributeList.
		int retcode = 0;
		try {
			SessionDef sessionDef = new SessionDef();
			AttributeList ssoRespAttrs = new AttributeList();
			TokenDescriptor tokendesc = new TokenDescriptor(0, false);
			
			//********************
			// decode Token(cookie)
			//********************
			boolean updateToken = true;
			// decodeSSOToken is asked for a refreshed token, which it writes into updatedSSOToken.
			StringBuffer updatedSSOToken = new StringBuffer();
			retcode = agentapi.decodeSSOToken(SMSession.toString(), tokendesc, ssoRespAttrs, updateToken, updatedSSOToken);
			if(debug)
			{
				System.out.println("SiteminderAgentAPI2.doAuthorization() agentapi.decodeSSOToken retcode : "+ retcode + ", AgentAPI.SUCCESS : "+ agentapi.SUCCESS);
			}
			if(retcode == agentapi.SUCCESS)
			{
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.doAuthorization() decodeSSOToken SUCCESS!");
				}
				String sessionDef_id = "";
				String sessionDef_spec = "";
				if (updateToken) {
					SMSession = updatedSSOToken.toString();
				}
				Enumeration enumeration = ssoRespAttrs.attributes();
				while(enumeration.hasMoreElements())
				{
					Attribute attr = (Attribute) enumeration.nextElement();
					if (attr.id == 209)    //session spec
						sessionDef_spec =  new String(attr.value);
					if (attr.id == 205)    //session id
						sessionDef_id =  new String(attr.value);
				}
					
				// authorize needs the session id and spec from the token; if either attribute is
				// absent, its field is set to an empty string.
				sessionDef.id = sessionDef_id.trim();
				sessionDef.spec = sessionDef_spec.trim();

				//--------------------------
				// get Resource
				//--------------------------
				ResourceContextDef resctxdef = new ResourceContextDef("", "", uri, method);
				RealmDef realmdef = new RealmDef();
				// Unlike doAuthentication, any code other than YES is reported here as not
				// protected.
				retcode = agentapi.isProtected(agentIP, resctxdef, realmdef);
				if(debug)
				{
					System.out.println("SiteminderAgentAPI2.doAuthorization() agentapi.isProtected retcode : "+ retcode + ", AgentAPI.YES : "+ agentapi.YES);
				}
				
				//return values are compared with agentapi.YES 
				if(retcode == agentapi.YES)
				{
					//----------------------------------------------------------
					//Authorization code
					//----------------------------------------------------------
					String transID = "TranCode1";
					// authorize fills attributeList with response attributes, which debug mode
					// prints through displayAttributes.
					retcode = agentapi.authorize("", transID, resctxdef, realmdef, sessionDef, attributeList);
					if(debug) {
						System.out.println("SiteminderAgentAPI2.doAuthorization() agentapi.authorize retcode : "+ retcode + ", AgentAPI.YES : "+ agentapi.YES);
						displayAttributes(attributeList);
					}
					if(retcode == agentapi.YES)
					{
						if(debug) {
							System.out.println("SiteminderAgentAPI2.doAuthorization() agentapi.authorize SUCCESS!");
						}
						return AUTHORIZED;
					}
					else
					{
						if(debug) {
							System.out.println("SiteminderAgentAPI2.doAuthorization() agentapi.authorize FAIL!");
						}
						return "ERROR_NOT_AUTHORIZED";
					}
				}
				else
				{
					if(debug)
					{
						System.out.println("SiteminderAgentAPI2.doAuthorization() Resource is not protected");
					}
					return "ERROR_NOT_PROTECTED";
				}
			}
			else
			{
				if(debug)
				{
					System.out.println("dSiteminderAgentAPI2.doAuthorization() ecodeSSOToken FAIL!");
				}
				return "ERROR_DECODE_FAIL";
			}						
		} catch(Exception e) {
			e.printStackTrace();
			return "ERROR_EXCEPTION : " + e.getMessage();
		}
	}
	
	/**
	 * cleanupAgent : agent cleanup
	 *
	 * @param : 
	 * @return : 
	 */
	public void cleanupAgent()
	{
		// Calls unInit only if initAgent has created the agent, and it does not reset agentapi.
		if (agentapi != null) {
	       	agentapi.unInit();
		}
	}
	
	/**
	 * doLogoff : logoff cookie parameter
	 *
	 * @param : HttpServletRequest request, HttpServletResponse response
	 * @return : 
	 */
	public void doLogoff(HttpServletRequest request, HttpServletResponse response)
	{
		// Overwrites SMSESSION with the value LOGOFF, using the same domain and path rules as
		// setCookie; no expiry is set.
		setCookie(request,response,SMSESSION,"LOGOFF");
	}
	
	/**
	 * getSMSESSION : get cookie parameter
	 *
	 * @param : HttpServletRequest request, HttpServletResponse response
	 * @return : String -> get cookie value
	 */
	public String getSMSESSION(HttpServletRequest request, HttpServletResponse response)
	{
		// Returns an empty string, not null, when the request carries no SMSESSION cookie.
		return getCookie(request,response,SMSESSION);
	}
	
	/**
	 * displayAttributes : show AttributeList parameter
	 *
	 * @param : AttributeList attributeList
	 * @return : 
	 */	
	public void displayAttributes(AttributeList attributeList)
	{
		// Prints each attribute id and its value decoded with the default charset, with a tab-only
		// line between entries; an empty list prints the bundle's AGENTAPI_NONE text instead.
		boolean isFirstElem = true;

		Enumeration enumer = attributeList.attributes();
		if (!enumer.hasMoreElements())
			System.out.println(bundle.getString("AGENTAPI_NONE"));
		while (enumer.hasMoreElements()) 
		{
			Attribute attr = (Attribute) enumer.nextElement();
			if(!isFirstElem)
				System.out.println("\t\t\t\t\t");
			System.out.println(attr.id + "\t" +new String(attr.value));
			isFirstElem = false;
		}
	}

	/**
	 * getCookie : get cookie parameter
	 *
	 * @param : HttpServletRequest request, HttpServletResponse response, String cookieName
	 * @return : String cookieValue 
	 */	
	private String getCookie(HttpServletRequest request, HttpServletResponse response,String cookieName)
	{
		String cookieValue = "";
		try {
			// getCookies returns null when the request has no cookies, which leaves the empty
			// default.
			Cookie[] cookies = request.getCookies();
			if (cookies != null) 
			{
				for (int i=0; i < cookies.length; i++) 
				{
					 // Names are compared case-sensitively, and the first match wins.
					 if (cookieName.equals(cookies[i].getName()))
					 {
						cookieValue = cookies[i].getValue();
						break;
					 }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cookieValue;
	}
	
	/**
	 * setCookie : set cookie value
	 *
	 * @param : HttpServletRequest request, HttpServletResponse response, String cookieName, String cookieValue
	 * @return : 
	 */	
	public void setCookie(HttpServletRequest request, HttpServletResponse response, String cookieName, String cookieValue) 
	{
		try {
			String cookieDomain = null;
			String hostString = request.getServerName();
			
			// For host a.b.c, sbNumberCheck becomes "abc" and sbDomainCheck ".b.c". The first
			// label is dropped and the leading dot is kept. A single-label host yields an empty
			// domain, and a two-label host is used as the domain itself, as its parent would be
			// only the top-level domain.
			StringTokenizer stValue = new StringTokenizer( hostString , "." );
			
			StringBuffer sbNumberCheck = new StringBuffer();
			StringBuffer sbDomainCheck = new StringBuffer();
			// Counts the host labels; the count is checked again below to spot a two-label host.
			int i = 0;
			while(stValue.hasMoreElements())
			{
				String sValue = stValue.nextToken();
				sbNumberCheck.append(sValue);
				
				if(i > 0)
				{
					sbDomainCheck.append(".");
					sbDomainCheck.append(sValue);
				}
				
				i++;
			}
			
			// a host made only of digits is an IP address, which is used as the domain itself
			boolean isNumber = false;
			try
			{
				if(sbNumberCheck.length() > 6)
				{
					String sbNumberCheck1 = sbNumberCheck.substring(0, 6);
					String sbNumberCheck2 = sbNumberCheck.substring(6);
					
					// Only a thrown exception matters here; a non-digit label such as www makes
					// parsing fail and leaves isNumber false.
					Long.valueOf(sbNumberCheck1);
					Long.valueOf(sbNumberCheck2);
				}
				else
				{
					Long.valueOf(sbNumberCheck.toString());
				}
				isNumber = true;
			}
			catch (Exception e) {}
			
			if(isNumber || i == 2)
			{
				cookieDomain = hostString;
			}
			else
			{
				cookieDomain = sbDomainCheck.toString();
			}
			
			if(debug)
			{
				System.out.println("SiteminderAgentAPI.setCookie() cookieName : "+ cookieName);
				System.out.println("SiteminderAgentAPI.setCookie() cookieName : "+ cookieValue);
				System.out.println("SiteminderAgentAPI.setCookie() sAutoCookie : "+ cookieDomain);
			}
			
			Cookie cookie = new Cookie(cookieName, cookieValue);
			cookie.setDomain(cookieDomain);
			cookie.setPath("/");
			// Secure follows the request scheme, so a cookie set over plain HTTP is also sent back
			// over HTTP; HttpOnly is always set, and the path covers the whole site.
			cookie.setSecure(request.isSecure());
			cookie.setHttpOnly(true);
			response.addCookie(cookie);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * getReponseInformation : get the value for key from the key=value response attributes
	 *
	 * @param : AttributeList attributeList,String key
	 * @return : String value 
	 */	
	public String getReponseInformation(AttributeList attributeList,String key) 
	{
		// Each attribute value is read as key=value with a case-insensitive key, and the method
		// returns null when nothing matches. The split is on the first "=", so "A=b=c" returns
		// "b=c" and "UID=" returns "". A bare "UID" has no value and is skipped.
		String value = null;
		// A null list, or any other exception, is printed, and the method then returns null, as it
		// does when no key matches.
		try {
			Enumeration enumeration = attributeList.attributes();
			while (enumeration.hasMoreElements())
			{
				Attribute attr = (Attribute) enumeration.nextElement();
				// The value bytes are decoded with the platform default charset before splitting.
				String strResponse = new String(attr.value);
				if(strResponse != null)
				{
					String[] arrayResponse = strResponse.split("=", 2);
					if(arrayResponse.length == 2 && arrayResponse[0].equalsIgnoreCase(key))
					{
						value = arrayResponse[1];
						break;
					}
				}
			}						
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Runs the sample flow: initialize, log in a test user, authorize the same URI with the
	 * returned token, then read UID from the authorization response. Each step runs only if the
	 * one before it succeeded.
	 */
	public static void main(String[] args) 
	{
		try {
			SiteminderAgentAPI2 agent = new SiteminderAgentAPI2();
			
			boolean init = agent.initAgent();
			System.out.println("init : " + init) ;
			
			if(init)
			{
				// if does not have a cookie
				StringBuffer ssoToken = new StringBuffer();
				String result = agent.doAuthentication("GET", "/", "tuser01", "<PASSWORD>", ssoToken);
				System.out.println("authentication : " + result);
				
				if(result.equals(AUTHENTICATED))
				{
					AttributeList attributeList = new AttributeList();
					// The token written by doAuthentication is passed as the session string, and
					// the empty list collects the response attributes that getReponseInformation
					// reads next.
					result = agent.doAuthorization("GET", "/", ssoToken.toString(), attributeList);
					System.out.println("authorization : " + result);
					
					if(result.equals(AUTHORIZED))
					{
						String UID = agent.getReponseInformation(attributeList, "UID");
						System.out.println("UID : " + UID);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
}
