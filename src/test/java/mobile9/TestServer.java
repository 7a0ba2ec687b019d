package mobile9;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the local server of stubs/server as its own process (once per test JVM) unless one already answers on
 * 127.0.0.1:443. The surefire configuration passes its folder, keystore and class path as system properties.
 */
public final class TestServer {
	private static Process process;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (isUp()) {
			return;
		}
		String dir = System.getProperty("local.server.dir");
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("local.server.classpath"), new File(dir, "LocalServer.java").getPath(),
				System.getProperty("local.server.keystore"));
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "local-server.log"));
		process = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(TestServer::stop));
		for (int i = 0; i < 300 && !isUp(); i++) {
			Thread.sleep(100);
		}
		if (!isUp()) {
			throw new IllegalStateException("the local server did not start; see local-server.log in java.io.tmpdir");
		}
	}

	/** Stops the server this JVM started (for the "server down" runs); start() brings it back. */
	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}

	private static boolean isUp() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
