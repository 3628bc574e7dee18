// Stand-in server: the HTTPS side of its proxy. Each CONNECT is answered and its bytes are relayed to the stand-in's own HTTPS listener.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

final class Tunnel {

	private final ServerSocket listener;
	private final int target;
	private final ExecutorService executor;

	/** Listens on 127.0.0.1:port (0 = any free port) and relays each tunnel to 127.0.0.1:target. */
	Tunnel(int port, int target, ExecutorService executor) throws IOException {
		this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.target = target;
		this.executor = executor;
		executor.execute(this::accept);
	}

	void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket client = listener.accept();
				executor.execute(() -> relay(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try (Socket c = client; Socket server = new Socket(InetAddress.getByName("127.0.0.1"), target)) {
			InputStream in = c.getInputStream();
			// The CONNECT request's head ends with an empty line; the bytes after it are the client's TLS.
			int matched = 0;
			while (matched < 4) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			executor.execute(() -> copy(server, c));
			copy(c, server);
		} catch (IOException e) {
			// The client or the listener went away.
		}
	}

	/** Copies until either side ends, then closes both, so the other direction ends too. */
	private static void copy(Socket from, Socket to) {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// Closed from the other direction.
		} finally {
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
