// Stand-in for the vendor's Java Agent API and its policy server (stubs/, see README.md): not the vendor's code.
package netegrity.siteminder.javaagent;

public class ResourceContextDef {
	String resource;

	public ResourceContextDef(String agent, String server, String resource, String action) {
		this.resource = resource;
	}
}
