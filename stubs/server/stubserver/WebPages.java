// Part of the backend stand-in (see StubServer).
package stubserver;

public class WebPages {
	static void register(StubServer server) throws Exception {
	}
}
