// Stand-in for the vendor's Java Agent API and its policy server (stubs/, see README.md): not the vendor's code.
package netegrity.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

public class InitDef {
	String agentName;
	String sharedSecret;
	final List<ServerDef> servers = new ArrayList<ServerDef>();

	public InitDef() {
	}

	public InitDef(String agentName, String sharedSecret, boolean failover, ServerDef server) {
		this.agentName = agentName;
		this.sharedSecret = sharedSecret;
		addServerDef(server);
	}

	public void addServerDef(ServerDef server) {
		servers.add(server);
	}
}
