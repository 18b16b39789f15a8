// Stand-in for the OnRamp cloud host (the maker's server, https://cloud.example), for local tests
// only: a tiny HTTP server on localhost. Point the client at it with
//   -Ddeskpdf.onramp.url=http://localhost:<port>
// It answers the upload the client sends (multipart POST /rest/zen-file/put with format, public
// and file) with the JSON fields OnRamp reads, stores the uploaded file as <store>/<sharedFileId>.pdf
// (store: the folder given to start, by default a new temp folder) and keeps the name it was sent
// under, and serves the admin page the client opens. It answers the signed upload URL request
// (POST /rest/signed-url/get-extended with public and format) with its upload path, the id of its
// one user, an expiration an hour ahead and a signature (a hash) of these with a secret of its own.
// Run: java -cp <classes> com.galdalix.deskpdf.onramp.standin.CloudStandIn [port [store folder]]
package com.galdalix.deskpdf.onramp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {

	private static int uploads;
	private static File store;
	private static File lastStored;
	private static final Map<File, String> names = new HashMap<>();
	private static final String userId = "user" + UUID.randomUUID().toString().substring(0, 8);
	private static final String secret = UUID.randomUUID().toString();

	/** The file the last successful upload was stored in, or null. */
	public static synchronized File getLastStored() {
		return lastStored;
	}

	/** The name a stored upload was sent under. */
	public static synchronized String getName(File stored) {
		return names.get(stored);
	}

	public static HttpServer start(int port) throws IOException {
		return start(port, Files.createTempDirectory("cloudstandin").toFile());
	}

	public static HttpServer start(int port, File storeDir) throws IOException {
		store = storeDir;
		store.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/zen-file/put", exchange -> {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
			String file = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			String reply;
			if ("POST".equals(exchange.getRequestMethod()) && file != null && file.startsWith("%PDF")
					&& body.contains("name=\"format\"") && body.contains("name=\"public\"")) {
				synchronized (CloudStandIn.class) {
					uploads++;
					lastStored = new File(store, "shared" + uploads + ".pdf");
					Files.write(lastStored.toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
					Matcher name = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(body);
					names.put(lastStored, name.find() ? name.group(1) : null);
					System.out.println("CloudStandIn: stored " + lastStored + " named " + names.get(lastStored));
					reply = "{\"result\":\"success\",\"sharedFileId\":\"shared" + uploads + "\",\"deleteId\":\"delete" + uploads + "\"}";
				}
			} else {
				reply = "{\"result\":\"fail\",\"message\":\"no PDF file in the request\"}";
			}
			System.out.println("CloudStandIn: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
			send(exchange, "application/json", reply);
		});
		server.createContext("/rest/signed-url/get-extended", exchange -> {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
			String reply = "{\"result\":\"fail\",\"message\":\"public and format are required\"}";
			if ("POST".equals(exchange.getRequestMethod()) && body.contains("name=\"format\"") && body.contains("name=\"public\"")) {
				String path = "/rest/zen-file/put";
				String expiration = Long.toString(System.currentTimeMillis() / 1000 + 3600);
				// the signature: an MD5 hash (a name-based UUID) of the others and the secret
				String signature = UUID.nameUUIDFromBytes((path + userId + expiration + secret).getBytes(StandardCharsets.UTF_8)).toString();
				reply = "{\"result\":\"success\",\"url\":\"" + path + "\",\"user_id\":\"" + userId + "\",\"expiration\":\""
						+ expiration + "\",\"signature\":\"" + signature.replace("-", "") + "\"}";
			}
			System.out.println("CloudStandIn: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
			send(exchange, "application/json", reply);
		});
		server.createContext("/admin/", exchange -> send(exchange, "text/html",
				"<html><body>Stand-in admin page for " + exchange.getRequestURI() + "</body></html>"));
		server.start();
		return server;
	}

	/** The content of the multipart part named "file", or null. */
	private static String filePart(String body, String contentType) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
				String content = part.substring(head + 4);
				return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = args.length > 1 ? start(Integer.parseInt(args[0]), new File(args[1]))
				: start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("CloudStandIn listening on http://localhost:" + server.getAddress().getPort() + ", storing in " + store);
	}
}
