// Stand-in for the maker's update host (http://www.vendor.example/updates/<edition>/2012/ and
// https://www.vendor.example/download/), for local runs and tests only: a small HTTP server on
// 127.0.0.1 that serves the files of a folder, the URL path being the path under the folder
// (404 for anything else). Point the program at it with
//   -Ddeskpdf.update.url=http://127.0.0.1:<port>/updates/%s/2012
//   -Ddeskpdf.download.url=http://127.0.0.1:<port>/download
// so <folder>/updates/reader/2012/version.txt ("<version>" or "<version>:<promo version>"),
// .../promo.zip and .../save_promo.zip (promos.json + images) and <folder>/download/<installer>
// are what the Updater reads. Each request is logged on standard output.
// Run: java -cp <classes> com.galdalix.update.standin.UpdateStandIn <folder> [port]
package com.galdalix.update.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateStandIn {

	public static HttpServer start(final Path folder, int port) throws IOException {
		final Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file);
			byte[] bytes = found ? Files.readAllBytes(file) : "not found".getBytes();
			System.out.println("UpdateStandIn: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " -> " + (found ? "200, " + bytes.length + " bytes" : "404"));
			send(exchange, found ? 200 : 404, bytes);
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("UpdateStandIn serving " + Path.of(args[0]).toAbsolutePath() + " on http://127.0.0.1:"
				+ server.getAddress().getPort() + "/");
	}
}
