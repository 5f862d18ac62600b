// Stand-in for the vendor's Java Agent API and its policy server (stubs/, see README.md): not the vendor's code.
// It plays the policy server in-process from the policy store policystore.properties on the class path.
package netegrity.siteminder.javaagent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AgentAPI {
	public static final int SUCCESS = 0;
	public static final int YES = 1;
	public static final int NO = 2;
	public static final int FAILURE = -1;

	private static final int ATTR_SESSION_ID = 205;
	private static final int ATTR_SESSION_SPEC = 209;
	private static final int ATTR_USER_DN = 218;
	private static final int ATTR_RESPONSE = 224;

	private final Properties store = new Properties();
	private boolean initialized = false;

	public AgentAPI() {
		try (InputStream in = AgentAPI.class.getResourceAsStream("/policystore.properties")) {
			store.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("policy store policystore.properties not readable", e);
		}
	}

	/** Reads the host configuration file: policyserver="ip,accounting,authentication,authorization" and sharedsecret="...". */
	public int getConfig(InitDef initDef, String agentName, String path) {
		try {
			initDef.agentName = agentName;
			for (String line : Files.readAllLines(Paths.get(path))) {
				int eq = line.indexOf('=');
				if (line.trim().startsWith("#") || eq < 0) {
					continue;
				}
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim().replace("\"", "");
				if (key.equalsIgnoreCase("policyserver")) {
					String[] fields = value.split(",");
					ServerDef server = new ServerDef();
					server.serverIpAddress = fields[0].trim();
					server.accountingPort = Integer.parseInt(fields[1].trim());
					server.authenticationPort = Integer.parseInt(fields[2].trim());
					server.authorizationPort = Integer.parseInt(fields[3].trim());
					initDef.addServerDef(server);
				} else if (key.equalsIgnoreCase("sharedsecret")) {
					initDef.sharedSecret = value;
				}
			}
			return SUCCESS;
		} catch (Exception e) {
			return FAILURE;
		}
	}

	public int init(InitDef initDef) {
		String secret = store.getProperty("agent." + initDef.agentName);
		// This only compares the store's agent.NAME entry with the shared secret and checks that a
		// server is listed; it opens no connection, whereas the vendor's init connects to the
		// configured policy servers.
		initialized = secret != null && secret.equals(initDef.sharedSecret) && !initDef.servers.isEmpty();
		return initialized ? SUCCESS : FAILURE;
	}

	public int unInit() {
		initialized = false;
		return SUCCESS;
	}

	public int isProtected(String clientIP, ResourceContextDef resource, RealmDef realm) {
		if (!initialized) {
			return FAILURE;
		}
		return realmOf(resource.resource) != null ? YES : NO;
	}

	public int login(String clientIP, ResourceContextDef resource, RealmDef realm, UserCredentials credentials,
			SessionDef session, AttributeList attributes) {
		if (!initialized) {
			return FAILURE;
		}
		String password = store.getProperty("user." + credentials.name + ".password");
		if (password == null || !password.equals(credentials.password)) {
			return NO;
		}
		session.id = UUID.randomUUID().toString();
		session.spec = credentials.name + ":" + sign(session.id + ":" + credentials.name);
		attributes.addAttribute(ATTR_USER_DN, 0, 0, "", bytes(store.getProperty("user." + credentials.name + ".dn", "")));
		return YES;
	}

	/** Appends a self-contained token: session id, spec and the attributes, Base64 (URL-safe), then its HMAC. */
	public int createSSOToken(SessionDef session, AttributeList attributes, StringBuffer token) {
		if (!initialized || session.id == null || session.spec == null) {
			return FAILURE;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeUTF(session.id);
			out.writeUTF(session.spec);
			for (Object element : Collections.list(attributes.attributes())) {
				Attribute attribute = (Attribute) element;
				out.writeInt(attribute.id);
				out.writeInt(attribute.value.length);
				out.write(attribute.value);
			}
		} catch (Exception e) {
			return FAILURE;
		}
		String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
		token.append(payload).append('.').append(sign(payload));
		return SUCCESS;
	}

	public int decodeSSOToken(String token, TokenDescriptor descriptor, AttributeList attributes, boolean updateToken,
			StringBuffer updatedToken) {
		if (!initialized) {
			return FAILURE;
		}
		try {
			int dot = token.lastIndexOf('.');
			String payload = token.substring(0, dot);
			if (!signed(payload, token.substring(dot + 1))) {
				return FAILURE;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(payload)));
			attributes.addAttribute(ATTR_SESSION_ID, 0, 0, "", bytes(in.readUTF()));
			attributes.addAttribute(ATTR_SESSION_SPEC, 0, 0, "", bytes(in.readUTF()));
			while (in.available() > 0) {
				int id = in.readInt();
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				attributes.addAttribute(id, 0, 0, "", value);
			}
			if (updateToken) {
				updatedToken.append(token);
			}
			return SUCCESS;
		} catch (Exception e) {
			return FAILURE;
		}
	}

	/** YES when the session's user is allowed in the realm that holds the resource, with the user's responses. */
	public int authorize(String clientIP, String transactionId, ResourceContextDef resource, RealmDef realm,
			SessionDef session, AttributeList attributes) {
		if (!initialized) {
			return FAILURE;
		}
		String realmName = realmOf(resource.resource);
		String user = userOf(session);
		if (realmName == null || user == null
				|| !Arrays.asList(store.getProperty(realmName + ".users", "").split(",")).contains(user)) {
			return NO;
		}
		for (String response : store.getProperty("user." + user + ".responses", "").split(";")) {
			if (!response.isEmpty()) {
				attributes.addAttribute(ATTR_RESPONSE, 0, 0, "", bytes(response));
			}
		}
		return YES;
	}

	/** No agent commands are ever pending. */
	public int doManagement(ManagementContextDef context, AttributeList attributes) {
		return initialized ? YES : FAILURE;
	}

	/** The realm (realm.NAME) whose resource filter holds the resource, the longest filter first; a filter ending in * is a prefix. */
	private String realmOf(String resource) {
		String found = null;
		int length = -1;
		for (String key : store.stringPropertyNames()) {
			String filter = store.getProperty(key);
			if (!key.startsWith("realm.") || !key.endsWith(".resource") || filter.length() <= length || resource == null) {
				continue;
			}
			boolean prefix = filter.endsWith("*");
			if (prefix ? resource.startsWith(filter.substring(0, filter.length() - 1)) : resource.equals(filter)) {
				found = key.substring(0, key.length() - ".resource".length());
				length = filter.length();
			}
		}
		return found;
	}

	/** The user of a session spec made by login, or null when it is empty or was not signed by this store. */
	private String userOf(SessionDef session) {
		int colon = session.spec == null ? -1 : session.spec.lastIndexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = session.spec.substring(0, colon);
		return signed(session.id + ":" + user, session.spec.substring(colon + 1)) ? user : null;
	}

	private boolean signed(String data, String signature) {
		return MessageDigest.isEqual(bytes(sign(data)), bytes(signature));
	}

	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(bytes(store.getProperty("token.key")), "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(bytes(data)));
		} catch (Exception e) {
			throw new IllegalStateException("policy store has no usable token.key", e);
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
