/*
 * Tests ServletAgent as a servlet filter, using mocked FilterConfig, request, response and
 * FilterChain objects. Each filter is initialised from the init params in web.xml, with one
 * parameter overridden. The redirect helper runs one GET request through doFilter and reports one
 * of two outcomes: the single redirect URL, or null when the request was passed down the chain.
 * Session tokens come from SiteminderAgentAPI2Test.token, and altered tokens stand for tampering.
 * The personalization helper reads the map the filter stores in the SM_PERSONALIZATION request
 * attribute.
 */
package com.cylatra.siteminder.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ServletAgentTest {

	/**
	 * The redirect the tests expect whenever the filter refuses a request instead of sending it to
	 * the make-cookie URL.
	 */
	private static final String LOGIN_URL = "http://localhost:8080/login";

	/**
	 * JUnit 5 creates a new test instance for each test method by default, so every test gets a
	 * token from a newly initialised agent.
	 */
	private final String token = SiteminderAgentAPI2Test.token(new SiteminderAgentAPI2());

	/** The filter, initialised with the init params of web.xml, the one named set to value. */
	private static ServletAgent filter(String name, String value) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The path is resolved against the working directory, so the tests must run from the
		// project root.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("init-param");
		// Only the first param-name and param-value of each init-param are read; a repeated name
		// keeps its last value.
		for (int i = 0; i < nodes.getLength(); i++) {
			Element param = (Element) nodes.item(i);
			params.put(param.getElementsByTagName("param-name").item(0).getTextContent(),
					param.getElementsByTagName("param-value").item(0).getTextContent());
		}
		// This is put last so it replaces the web.xml value, for example SERVLET_AGENT_VERSION 5
		// or a wrong AGENT_SECRET; a name missing from web.xml is simply added.
		params.put(name, value);
		FilterConfig config = mock(FilterConfig.class);
		// Every init parameter lookup is answered from the map, so a name that is not present
		// gives null.
		when(config.getInitParameter(any())).thenAnswer(call -> params.get(call.getArgument(0)));
		ServletAgent filter = new ServletAgent();
		filter.init(config);
		return filter;
	}

	/**
	 * The context path is empty, so the servlet path and the URI are the same string, and the URL
	 * is that URI under localhost:8080. The parameter argument is returned for the SMSESSION
	 * request parameter. The cookie argument becomes a single SMSESSION cookie, or null means
	 * getCookies returns null.
	 */
	private static HttpServletRequest request(String uri, String query, String parameter, String cookie) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn("GET");
		when(request.getContextPath()).thenReturn("");
		when(request.getServletPath()).thenReturn(uri);
		when(request.getRequestURI()).thenReturn(uri);
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080" + uri));
		when(request.getServerName()).thenReturn("localhost");
		when(request.getQueryString()).thenReturn(query);
		// Any non-null query makes "a" the only parameter name, whatever the query text holds.
		// thenReturn hands back the same Enumeration on every call, so only the first pass over it
		// sees any name.
		when(request.getParameterNames()).thenReturn(Collections.enumeration(query == null ? Collections.emptyList() : Collections.singletonList("a")));
		when(request.getParameter("a")).thenReturn("b");
		when(request.getParameter("SMSESSION")).thenReturn(parameter);
		when(request.getCookies()).thenReturn(cookie == null ? null : new Cookie[] { new Cookie("SMSESSION", cookie) });
		return request;
	}

	/** Runs the request through the filter: the redirect it sends, or null when it passed the request on. */
	private static String redirect(ServletAgent filter, HttpServletRequest request, HttpServletResponse response) throws Exception {
		FilterChain chain = mock(FilterChain.class);
		filter.doFilter(request, response, chain);
		ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
		// atMost(1) fails the test if the filter redirects twice; the captor records the location
		// when it redirects once.
		verify(response, atMost(1)).sendRedirect(location.capture());
		// ArgumentCaptor.getValue throws when nothing was captured, so the empty check is what
		// turns a pass-through into null.
		String sent = location.getAllValues().isEmpty() ? null : location.getValue();
		// Exactly one outcome must happen: a pass-through calls the chain once with the same
		// request and response, and a redirect never calls it.
		verify(chain, sent == null ? times(1) : never()).doFilter(request, response);
		return sent;
	}

	private static String redirect(ServletAgent filter, HttpServletRequest request) throws Exception {
		return redirect(filter, request, mock(HttpServletResponse.class));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> personalization(HttpServletRequest request) {
		ArgumentCaptor<Object> map = ArgumentCaptor.forClass(Object.class);
		// verify defaults to times(1), so the filter must set this attribute exactly once; calling
		// this helper again on the same request checks the same call again.
		verify(request).setAttribute(eq("SM_PERSONALIZATION"), map.capture());
		// The cast is unchecked, so a value that is not a map only fails where an entry is read.
		return (Map<String, String>) map.getValue();
	}

	@Test
	void ignoredAndUnprotectedUrisArePassedOn() throws Exception {
		ServletAgent filter = filter("SERVLET_AGENT_VERSION", "4");
		// A stylesheet under /protected, a path under /protected/public, and a path outside
		// /protected all pass without any session.
		assertEquals(null, redirect(filter, request("/protected/style.css", null, null, null)));
		assertEquals(null, redirect(filter, request("/protected/public/page.html", null, null, null)));
		assertEquals(null, redirect(filter, request("/open/page.html", null, null, null)));
	}

	@Test
	void withoutSessionRedirectsToMakeCookieOrLogin() throws Exception {
		ServletAgent filter = filter("SERVLET_AGENT_VERSION", "4");
		// The TARGET is $SM$ followed by the full request URL, percent-encoded.
		String makeCookie = "http://localhost:8080/smmakecookie?SMSESSION=QUERY&PERSIST=0&TARGET=$SM$http%3A%2F%2Flocalhost%3A8080%2Fprotected%2Findex.jsp";
		assertEquals(makeCookie, redirect(filter, request("/protected/index.jsp", null, null, null)));
		// With query a=b, the expected URL adds "?" and the encoded query "a%3Db", then "&a=b"
		// taken from the parameter names.
		assertEquals(makeCookie + "?a%3Db&a=b", redirect(filter, request("/protected/index.jsp", "a=b", null, null)));
		// An SMSESSION parameter of NO leads straight to login instead of the make-cookie URL.
		assertEquals(LOGIN_URL, redirect(filter, request("/protected/index.jsp", null, "NO", null)));
		HttpServletRequest form = request("/protected/index.jsp", null, null, null);
		when(form.getParameterNames()).thenReturn(Collections.enumeration(Arrays.asList("a", "c")));
		when(form.getParameter("c")).thenReturn("d e");
		// With no query, nothing follows the "?", and each of the two parameters is appended as
		// &name=value; the space in "d e" is form-encoded as "+".
		assertEquals(makeCookie + "?&a=b&c=d+e", redirect(filter, form));
	}

	@Test
	void sessionParameterSetsTheCookie() throws Exception {
		ServletAgent filter = filter("SERVLET_AGENT_VERSION", "4");
		// The parameter carries the token behind a $SM$ prefix, as the make-cookie TARGET does.
		HttpServletRequest request = request("/protected/index.jsp", null, "$SM$" + token, null);
		HttpServletResponse response = mock(HttpServletResponse.class);
		assertEquals(null, redirect(filter, request, response));
		assertEquals("tuser01", personalization(request).get("UID"));
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(response).addCookie(cookie.capture());
		// The cookie the test expects holds the bare token, without the $SM$ prefix.
		assertEquals(token, cookie.getValue().getValue());
		// A token with one character changed must be refused, even though it arrives as a
		// parameter.
		assertEquals(LOGIN_URL, redirect(filter, request("/protected/index.jsp", null, "$SM$" + SiteminderAgentAPI2Test.altered(token), null)));
	}

	@Test
	void sessionCookieIsAuthorized() throws Exception {
		ServletAgent filter = filter("SERVLET_AGENT_VERSION", "4");
		HttpServletRequest request = request("/protected/index.jsp", null, null, token);
		assertEquals(null, redirect(filter, request));
		// The filter is expected to publish the agent's mail and dn responses under the upper-case
		// keys MAIL and DN.
		assertEquals("tuser01@cylatra.example", personalization(request).get("MAIL"));
		assertEquals("uid=tuser01,ou=people,o=cylatra", personalization(request).get("DN"));
		assertEquals(LOGIN_URL, redirect(filter, request("/protected/index.jsp", null, null, SiteminderAgentAPI2Test.altered(token))));
		// LOGOFF is the cookie value doLogoff writes in SiteminderAgentAPI2Test, and here it
		// counts as no session.
		assertEquals(LOGIN_URL, redirect(filter, request("/protected/index.jsp", null, null, "LOGOFF")));
		// A valid token is still refused on /admin, where tuser01 is not authorised.
		assertEquals(LOGIN_URL, redirect(filter, request("/admin/index.jsp", null, null, token)));
	}

	@Test
	void agentThatFailedToStartLetsNoOneIn() throws Exception {
		ServletAgent filter = filter("AGENT_SECRET", "wrong-secret");
		// A wrong AGENT_SECRET makes the agent's init fail, and then even a valid token is sent to
		// login.
		assertEquals(LOGIN_URL, redirect(filter, request("/protected/index.jsp", null, null, token)));
	}

	@Test
	void hostConfigurationFileInitialisesTheAgent() throws Exception {
		HttpServletRequest request = request("/protected/index.jsp", null, null, token);
		// With SERVLET_AGENT_VERSION 5, the same valid cookie must still pass and still produce
		// personalization.
		assertEquals(null, redirect(filter("SERVLET_AGENT_VERSION", "5"), request));
		assertEquals("tuser01", personalization(request).get("UID"));
	}
}
