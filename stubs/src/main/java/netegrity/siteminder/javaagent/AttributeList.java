// Stand-in for the vendor's Java Agent API and its policy server (stubs/, see README.md): not the vendor's code.
package netegrity.siteminder.javaagent;

import java.util.Enumeration;
import java.util.Vector;

public class AttributeList {
	private final Vector<Attribute> list = new Vector<Attribute>();

	public Enumeration attributes() {
		return list.elements();
	}

	public void addAttribute(int id, int ttl, int flags, String oid, byte[] value) {
		list.add(new Attribute(id, value));
	}

	public void removeAllAttributes() {
		list.clear();
	}
}
