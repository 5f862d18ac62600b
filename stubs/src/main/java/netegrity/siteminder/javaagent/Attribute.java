// Stand-in for the vendor's Java Agent API and its policy server (stubs/, see README.md): not the vendor's code.
package netegrity.siteminder.javaagent;

public class Attribute {
	public int id;
	public byte[] value;

	Attribute(int id, byte[] value) {
		this.id = id;
		this.value = value;
	}
}
