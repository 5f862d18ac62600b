/*
 * Tests SiteminderAgentAPI2 against the policy store used by the agent classes on the test class
 * path. The token helper initialises an agent, logs tuser01 in and returns the SSO token. The
 * altered helper tampers with such a token, and ServletAgentTest reuses both helpers. The
 * cookieSet helper captures the one cookie that setCookie or doLogoff adds to a mocked response.
 * Together the tests check main's printed output, the result strings for failed authentication and
 * authorization, that cleanupAgent disables the agent, and the domain, path and flags of session
 * cookies.
 */
package com.cylatra.siteminder.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import netegrity.siteminder.javaagent.AttributeList;

class SiteminderAgentAPI2Test {

	/** A token for tuser01 from a newly initialised agent. */
	static String token(SiteminderAgentAPI2 agent) {
		// The StringBuffer is the output parameter that doAuthentication appends the token to.
		StringBuffer token = new StringBuffer();
		// The assertions fail the calling test, including a ServletAgentTest field initialiser, if
		// the agent cannot start or log in.
		assertTrue(agent.initAgent());
		assertEquals("AUTHENTICATED", agent.doAuthentication("GET", "/protected/", "tuser01", "<PASSWORD>", token));
		return token.toString();
	}

	/** The same token with one character of its payload changed. */
	static String altered(String token) {
		// Character 10 becomes A, or B when it already is A, so the token always changes. For
		// example, "abcdefghijKl" becomes "abcdefghijAl". The tests expect such a token to fail
		// decoding.
		char c = token.charAt(10);
		return token.substring(0, 10) + (c == 'A' ? 'B' : 'A') + token.substring(11);
	}

	@Test
	void mainRunsEndToEnd() {
		// System.out is swapped to capture what main prints, and the finally block restores it
		// even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SiteminderAgentAPI2.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// %n gives the platform line separator, which println also writes.
		assertEquals(String.format("init : true%nauthentication : AUTHENTICATED%nauthorization : AUTHORIZED%nUID : tuser01%n"),
				printed.toString());
	}

	@Test
	void authenticationAndAuthorizationFailures() {
		SiteminderAgentAPI2 agent = new SiteminderAgentAPI2();
		String token = token(agent);
		// A wrong password and a path outside any protected realm fail with different result
		// strings.
		assertEquals("ERROR_FAIL_AUTHENTICATION", agent.doAuthentication("GET", "/protected/", "tuser01", "wrong", new StringBuffer()));
		assertEquals("ERROR_NOT_PROTECTED", agent.doAuthentication("GET", "/open/page", "tuser01", "<PASSWORD>", new StringBuffer()));

		// doAuthorization fills this list, and getReponseInformation then reads the responses back
		// from it by name.
		AttributeList attributes = new AttributeList();
		assertEquals("AUTHORIZED", agent.doAuthorization("GET", "/protected/index.jsp", token, attributes));
		assertEquals("tuser01@cylatra.example", agent.getReponseInformation(attributes, "mail"));
		assertEquals("uid=tuser01,ou=people,o=cylatra", agent.getReponseInformation(attributes, "dn"));
		// A response name the user does not have gives null, not an empty string.
		assertNull(agent.getReponseInformation(attributes, "FAX"));
		// The tampered token must fail at decoding, before any realm check; /admin fails
		// authorization, and /open is not protected.
		assertEquals("ERROR_DECODE_FAIL", agent.doAuthorization("GET", "/protected/", altered(token), new AttributeList()));
		assertEquals("ERROR_NOT_AUTHORIZED", agent.doAuthorization("GET", "/admin/", token, new AttributeList()));
		assertEquals("ERROR_NOT_PROTECTED", agent.doAuthorization("GET", "/open/page", token, new AttributeList()));
	}

	@Test
	void cleanupUninitialisesTheAgent() {
		SiteminderAgentAPI2 agent = new SiteminderAgentAPI2();
		String token = token(agent);
		// After cleanupAgent, the same credentials that just succeeded must fail authentication.
		agent.cleanupAgent();
		assertEquals("ERROR_FAIL_AUTHENTICATION", agent.doAuthentication("GET", "/protected/", "tuser01", "<PASSWORD>", new StringBuffer()));
	}

	private static Cookie cookieSet(String host, boolean secure, String value) {
		SiteminderAgentAPI2 agent = new SiteminderAgentAPI2();
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(request.getServerName()).thenReturn(host);
		when(request.isSecure()).thenReturn(secure);
		// A null value runs doLogoff instead of setCookie; either way, verify requires exactly one
		// addCookie call.
		if (value == null) {
			agent.doLogoff(request, response);
		} else {
			agent.setCookie(request, response, "SMSESSION", value);
		}
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(response).addCookie(cookie.capture());
		return cookie.getValue();
	}

	@Test
	void cookies() {
		Cookie named = cookieSet("www.example.com", true, "token");
		assertEquals(".example.com", named.getDomain());
		assertEquals("/", named.getPath());
		// The secure flag follows request.isSecure, while HttpOnly is expected even over plain
		// HTTP.
		assertTrue(named.isHttpOnly() && named.getSecure());
		assertEquals("example.com", cookieSet("example.com", true, "token").getDomain());
		Cookie ip = cookieSet("127.0.0.1", false, "token");
		assertEquals("127.0.0.1", ip.getDomain());
		assertTrue(!ip.getSecure());
		assertEquals("LOGOFF", cookieSet("www.example.com", false, null).getValue());

		HttpServletRequest request = mock(HttpServletRequest.class);
		// A request with no stubbed cookies gives an empty string rather than null.
		assertEquals("", new SiteminderAgentAPI2().getSMSESSION(request, null));
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("OTHER", "x"), new Cookie("SMSESSION", "token") });
		// Cookies with other names are skipped until the one named SMSESSION.
		assertEquals("token", new SiteminderAgentAPI2().getSMSESSION(request, null));
	}
}
