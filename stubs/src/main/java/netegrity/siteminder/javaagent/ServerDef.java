// Stand-in for the vendor's Java Agent API and its policy server (stubs/, see README.md): not the vendor's code.
package netegrity.siteminder.javaagent;

public class ServerDef {
	public String serverIpAddress;
	public int connectionMin;
	public int connectionMax;
	public int connectionStep;
	public int timeout;
	public int authenticationPort;
	public int authorizationPort;
	public int accountingPort;
}
