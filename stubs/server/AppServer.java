package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app server, which can't be had here. It serves a data folder: GET /path is the
 * file at that path (the app's description is apps/{id}.json); POST /device and /push append the
 * form to devices.log and push.log; POST /auth answers {"auth":true} when every field that
 * auth/{id}.properties holds (user, pwd, code) equals the one sent.
 * By hand: java stubs/server/AppServer.java [folder], on the port of the app's baseurl.
 */
public class AppServer implements HttpHandler {

	public static final int PORT = 38080;

	private final HttpServer server;
	private final File folder;

	public AppServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		if (exchange.getRequestMethod().equals("POST")) {
			String form = new String(read(exchange.getRequestBody()), "UTF-8");
			if (path.equals("/auth"))
				reply = ("{\"auth\":" + authorized(form) + "}").getBytes("UTF-8");
			else if (path.equals("/device") || path.equals("/push")) {
				FileWriter log = new FileWriter(new File(folder, path.equals("/device") ? "devices.log" : "push.log"), true);
				log.write(form + "\n");
				log.close();
				reply = new byte[0];
			} else
				reply = null;
		} else {
			File file = new File(folder, path);
			reply = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		if (reply != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		exchange.close();
	}

	private boolean authorized(String form) throws IOException {
		Map<String, String> sent = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			sent.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		File file = new File(folder, "auth/" + sent.get("id") + ".properties");
		if (!file.isFile())
			return false;
		Properties fields = new Properties();
		InputStream in = new FileInputStream(file);
		fields.load(in);
		in.close();
		for (String name : fields.stringPropertyNames())
			if (!fields.getProperty(name).equals(sent.get(name)))
				return false;
		return true;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/data");
		new AppServer(PORT, folder);
		System.out.println("Serving " + folder + " at http://localhost:" + PORT);
	}
}
