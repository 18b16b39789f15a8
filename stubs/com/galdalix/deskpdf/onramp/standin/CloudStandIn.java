// Stand-in for the OnRamp cloud host (the maker's server, https://cloud.example), for local tests
// only: a tiny HTTP server on localhost. Point the client at it with
//   -Ddeskpdf.onramp.url=http://localhost:<port>
// It answers the upload the client sends (multipart POST /rest/zen-file/put with format, public
// and file) with the JSON fields OnRamp reads, and serves the admin page the client opens.
// Run: java -cp <classes> com.galdalix.deskpdf.onramp.standin.CloudStandIn [port]
package com.galdalix.deskpdf.onramp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudStandIn {

	private static int uploads;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/zen-file/put", exchange -> {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
			String reply;
			if ("POST".equals(exchange.getRequestMethod()) && body.contains("name=\"file\"") && body.contains("%PDF")
					&& body.contains("name=\"format\"") && body.contains("name=\"public\"")) {
				uploads++;
				reply = "{\"result\":\"success\",\"sharedFileId\":\"shared" + uploads + "\",\"deleteId\":\"delete" + uploads + "\"}";
			} else {
				reply = "{\"result\":\"fail\",\"message\":\"no PDF file in the request\"}";
			}
			System.out.println("CloudStandIn: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
			send(exchange, "application/json", reply);
		});
		server.createContext("/admin/", exchange -> send(exchange, "text/html",
				"<html><body>Stand-in admin page for " + exchange.getRequestURI() + "</body></html>"));
		server.start();
		return server;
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
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("CloudStandIn listening on http://localhost:" + server.getAddress().getPort());
	}
}
