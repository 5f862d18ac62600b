/*
 * Runs as a servlet filter that lets each request through or sends it elsewhere, based on checks
 * made by SiteminderAgentAPI. init reads the filter init parameters once. It then builds the API
 * object either from policy server addresses and ports (version 4) or from a host configuration
 * path (version 5). doFilter passes ignored or unprotected requests straight down the chain and
 * checks authorization for requests that carry an SMSESSION. Otherwise it redirects to a
 * cookie-making URL or a login URL, or accepts a session value returned as a request parameter.
 * init writes all the configuration fields and every doFilter call reads them, so init must finish
 * before any request arrives.
 */
package com.cylatra.siteminder.agent;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletAgent implements Filter {
	protected FilterConfig filterConfig = null;

	protected SiteminderAgentAPI agentapi = null;

	private String ENCODING = null;

	private String[] IGNORE_URLS = null;

	private String[] IGNORE_EXTENSION = null;

	private String LOGIN_URL = null;

	private String SM_MAKE_COOKIE_URL = null;

	private String AGENT_IP = null;

	private String AGENT_NAME = null;

	private String AGENT_SECRET = null;

	/**
	 * The default agent version is 4; this value picks which SiteminderAgentAPI constructor init
	 * uses.
	 */
	private int SERVLET_AGENT_VERSION = 4;

	private String SMHOST_CONF_PATH = null;

	private String[] POLICY_SERVER_IP = null;

	/**
	 * These defaults stay in force when the matching init parameter is missing or is not an
	 * integer.
	 */
	private int POLICY_SERVER_PORT_ACCOUNTING = 44441;

	private int POLICY_SERVER_PORT_AUTHENTICATION = 44442;

	private int POLICY_SERVER_PORT_AUTHORIZATION = 44443;

	private int POLICY_SERVER_CONNCTION_MININUM = 1;

	private int POLICY_SERVER_CONNCTION_MAXIMUM = 3;

	private int POLICY_SERVER_CONNCTION_STEP = 1;

	private int POLICY_SERVER_CONNCTION_TIMEOUT = 75;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		Logger.debug("start init()");
		this.filterConfig = filterConfig;

		Logger.setLogLevel(filterConfig.getInitParameter("LOG_LEVEL"));
		this.ENCODING = filterConfig.getInitParameter("ENCODING");
		// IGNORE_URLS and IGNORE_EXTENSION must both be present, because split is called directly
		// on the parameter value; for example, "a,b" gives two entries.
		this.IGNORE_URLS = filterConfig.getInitParameter("IGNORE_URLS").split(",");
		this.IGNORE_EXTENSION = filterConfig.getInitParameter("IGNORE_EXTENSION").split(",");
		this.LOGIN_URL = filterConfig.getInitParameter("LOGIN_URL");
		this.SM_MAKE_COOKIE_URL = filterConfig.getInitParameter("SM_MAKE_COOKIE_URL");
		this.AGENT_IP = filterConfig.getInitParameter("AGENT_IP");
		this.AGENT_NAME = filterConfig.getInitParameter("AGENT_NAME");
		this.AGENT_SECRET = filterConfig.getInitParameter("AGENT_SECRET");
		SERVLET_AGENT_VERSION = setIntValue(SERVLET_AGENT_VERSION, filterConfig.getInitParameter("SERVLET_AGENT_VERSION"));
		
		// agentapi is built only for version 4 or 5. Any other value leaves it null, yet doFilter
		// calls it on every request.
		if( SERVLET_AGENT_VERSION == 4 ){
			
			// In version 4, POLICY_SERVER_IP is required and holds a comma-separated list of
			// servers.
			POLICY_SERVER_IP = filterConfig.getInitParameter("POLICY_SERVER_IP").split(",");
			POLICY_SERVER_PORT_ACCOUNTING = setIntValue(POLICY_SERVER_PORT_ACCOUNTING, filterConfig.getInitParameter("POLICY_SERVER_PORT_ACCOUNTING"));
			POLICY_SERVER_PORT_AUTHORIZATION = setIntValue(POLICY_SERVER_PORT_AUTHORIZATION, filterConfig.getInitParameter("POLICY_SERVER_PORT_AUTHORIZATION"));
			POLICY_SERVER_PORT_AUTHENTICATION = setIntValue(POLICY_SERVER_PORT_AUTHENTICATION, filterConfig.getInitParameter("POLICY_SERVER_PORT_AUTHENTICATION"));
			POLICY_SERVER_CONNCTION_MININUM = setIntValue(POLICY_SERVER_CONNCTION_MININUM, filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_MININUM"));
			POLICY_SERVER_CONNCTION_MAXIMUM = setIntValue(POLICY_SERVER_CONNCTION_MAXIMUM, filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_MAXIMUM"));
			POLICY_SERVER_CONNCTION_STEP = setIntValue(POLICY_SERVER_CONNCTION_STEP, filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_STEP"));
			POLICY_SERVER_CONNCTION_TIMEOUT = setIntValue(POLICY_SERVER_CONNCTION_TIMEOUT, filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_TIMEOUT"));
			
			// These lines log the raw parameter strings, not the parsed fields, so a missing
			// parameter logs null while the default is in use.
			Logger.debug("start init() POLICY_SERVER_PORT_ACCOUNTING : "+ filterConfig.getInitParameter("POLICY_SERVER_PORT_ACCOUNTING"));
			Logger.debug("start init() POLICY_SERVER_PORT_AUTHORIZATION : "+ filterConfig.getInitParameter("POLICY_SERVER_PORT_AUTHORIZATION"));
			Logger.debug("start init() POLICY_SERVER_PORT_AUTHENTICATION : "+ filterConfig.getInitParameter("POLICY_SERVER_PORT_AUTHENTICATION"));
			Logger.debug("start init() POLICY_SERVER_CONNCTION_MININUM : "+ filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_MININUM"));
			Logger.debug("start init() POLICY_SERVER_CONNCTION_MAXIMUM : "+ filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_MAXIMUM"));
			Logger.debug("start init() POLICY_SERVER_CONNCTION_STEP : "+ filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_STEP"));
			Logger.debug("start init() POLICY_SERVER_CONNCTION_TIMEOUT : "+ filterConfig.getInitParameter("POLICY_SERVER_CONNCTION_TIMEOUT"));
			
			agentapi = new SiteminderAgentAPI(POLICY_SERVER_IP, POLICY_SERVER_PORT_ACCOUNTING, POLICY_SERVER_PORT_AUTHORIZATION, POLICY_SERVER_PORT_AUTHENTICATION,
			    POLICY_SERVER_CONNCTION_MININUM, POLICY_SERVER_CONNCTION_MAXIMUM, POLICY_SERVER_CONNCTION_STEP, POLICY_SERVER_CONNCTION_TIMEOUT, AGENT_NAME,
			    AGENT_SECRET);
			
		}else if( SERVLET_AGENT_VERSION == 5 ){
			SMHOST_CONF_PATH = filterConfig.getInitParameter("SMHOST_CONF_PATH");
			Logger.debug("start init() SMHOST_CONF_PATH : "+ filterConfig.getInitParameter("SMHOST_CONF_PATH"));
			
			agentapi = new SiteminderAgentAPI(SMHOST_CONF_PATH, AGENT_NAME);
		}
		Logger.debug("end init()");

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		boolean isIgnored = false;
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// The encoding is set before isIgnored and getParameter read the request, because the
		// servlet API applies it only before parameters are parsed.
		request.setCharacterEncoding(ENCODING);
		// Ignored requests skip every check and go straight to the chain in the final else branch.
		isIgnored = agentapi.isIgnored(httpRequest, httpResponse, IGNORE_EXTENSION, IGNORE_URLS);
		if (!isIgnored) {
			Logger.debug("doFilter() is not ignored");
			boolean isProtected = agentapi.isProtected(httpRequest, httpResponse, AGENT_NAME, AGENT_IP);
			if (!isProtected) {
				Logger.debug("doFilter() is not protected");
				chain.doFilter(request, response);
			} else {
				Logger.debug("doFilter() is protected");
				// A null result means no session was found for this request; the else branch then
				// looks for a session handed back in the SMSESSION request parameter.
				String SMSESSION = agentapi.getSMSESSION(httpRequest, httpResponse);
				if (SMSESSION != null) {
					Logger.debug("doFilter() SMSESSION is exist");
					Logger.debug("doFilter() is authorizied ? ");
					boolean isAuthorized = agentapi.isAuthorized(httpRequest, httpResponse, SMSESSION, AGENT_IP);
					if (isAuthorized) {
						Logger.debug("doFilter() is authorizied");
						agentapi.setReponseInformation(httpRequest, httpResponse);
						chain.doFilter(request, response);
					} else {
						// This redirect uses LOGIN_URL as configured, while the other login
						// redirects build their URL through getLoginUrl.
						httpResponse.sendRedirect(LOGIN_URL);
					}
				} else {
					Logger.debug("doFilter() SMSESSION is not exist");
					String SMMAKECOOKIE = httpRequest.getParameter("SMSESSION");
					SMMAKECOOKIE = SMMAKECOOKIE == null ? "" : SMMAKECOOKIE;
					// Form decoding turns '+' into a space, so this puts the '+' characters back.
					SMMAKECOOKIE = SMMAKECOOKIE.replaceAll(" ", "+");
					// Values longer than 10 characters lose their first four characters; for
					// example, a 14-character value keeps characters 5 through 14. Shorter values
					// such as "NO" are kept whole.
					if (!"".equals(SMMAKECOOKIE) && SMMAKECOOKIE.length() > 10) {
						SMMAKECOOKIE = SMMAKECOOKIE.substring(4, SMMAKECOOKIE.length());
					}
					// An empty value means no session and no handoff, so the client is sent to the
					// cookie-making URL to obtain one.
					if (SMMAKECOOKIE.equals("")) {
						String redirectUrl = agentapi.getSMMakeCookieUrl(httpRequest, httpResponse, SM_MAKE_COOKIE_URL, ENCODING);
						Logger.debug("doFilter() redirect to redirectUrl : " + redirectUrl);
						httpResponse.sendRedirect(redirectUrl);
					} else if (SMMAKECOOKIE.equals("NO")) {
						Logger.debug("doFilter() is not authenticated : redirect to LOGIN_URL : " + LOGIN_URL);
						String loginUrl = agentapi.getLoginUrl(httpRequest, httpResponse, LOGIN_URL, AGENT_NAME, ENCODING);
						Logger.debug("doFilter() is not authenticated : LOGIN_URL : " + loginUrl);
						httpResponse.sendRedirect(loginUrl);
					} else {
						// Any other value is used as the session token. It must pass isAuthorized,
						// and it is passed to setSMSESSION before the chain runs.
						SMSESSION = SMMAKECOOKIE;
						Logger.debug("doFilter() is authenticated");
						boolean isAuthorized = agentapi.isAuthorized(httpRequest, httpResponse, SMSESSION, AGENT_IP);
						if (isAuthorized) {
							Logger.debug("doFilter() is authorized");
							agentapi.setReponseInformation(httpRequest, httpResponse);
							agentapi.setSMSESSION(httpRequest, httpResponse, SMSESSION);
							chain.doFilter(request, response);
						} else {
							Logger.debug("doFilter() is not authorized");
							String loginUrl = agentapi.getLoginUrl(httpRequest, httpResponse, LOGIN_URL, AGENT_NAME, ENCODING);
							Logger.debug("doFilter() is not authorized : LOGIN_URL : " + loginUrl);
							httpResponse.sendRedirect(loginUrl);
						}

					}
				}
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {

		filterConfig = null;
		ENCODING = null;
		IGNORE_URLS = null;
		IGNORE_EXTENSION = null;
		LOGIN_URL = null;
		SM_MAKE_COOKIE_URL = null;
		AGENT_IP = null;
		AGENT_NAME = null;
		AGENT_SECRET = null;
		// Version 0 matches neither init branch, so the fields stay unusable until init runs
		// again.
		SERVLET_AGENT_VERSION = 0;
		SMHOST_CONF_PATH = null;
		POLICY_SERVER_IP = null;
		POLICY_SERVER_PORT_ACCOUNTING = 44441;
		POLICY_SERVER_PORT_AUTHORIZATION = 44442;
		POLICY_SERVER_PORT_AUTHENTICATION = 44443;
		POLICY_SERVER_CONNCTION_MININUM = 1;
		POLICY_SERVER_CONNCTION_MAXIMUM = 3;
		POLICY_SERVER_CONNCTION_STEP = 1;
		POLICY_SERVER_CONNCTION_TIMEOUT = 75;
	}
	
	
	/**
	 * Parses value as a decimal int. A null or non-numeric value throws, and the exception is
	 * caught, its stack trace printed and the default returned. For example, "5" gives 5, while
	 * null or "abc" with default 4 gives 4.
	 */
	private int setIntValue( int defaultValue , String value){
		try {
			defaultValue = Integer.parseInt(value);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		return defaultValue;
	}
}
