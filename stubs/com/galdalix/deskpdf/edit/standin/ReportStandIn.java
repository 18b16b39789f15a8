// Stand-in for the maker's error report host (https://reports.example/err.asp), for local runs and
// tests only: a small HTTP server on 127.0.0.1. Point the program at it with
//   -Ddeskpdf.report.url=http://127.0.0.1:<port>/err.asp
// It takes the form LoggingHandler posts (unm, mnm, app, ddtype, rmaj, rmin, build, pid, actcode,
// serial, msg), keeps each accepted report as report-<n>.txt (one "field: value" block each) in
// its folder, answers "OK", and answers "*error*<reason>*" when the form lacks app, ddtype or msg.
// Each request is logged on standard output.
// Run: java -cp <classes> com.galdalix.deskpdf.edit.standin.ReportStandIn <folder> [port]
package com.galdalix.deskpdf.edit.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportStandIn {

	private static int reports;

	public static HttpServer start(final Path folder, int port) throws IOException {
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/err.asp", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> fields = new LinkedHashMap<>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String reply;
			String missing = null;
			for (String name : new String[] {"app", "ddtype", "msg"}) {
				if (missing == null && fields.getOrDefault(name, "").isEmpty()) {
					missing = name;
				}
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply = "*error*reports must be posted*";
			} else if (missing != null) {
				reply = "*error*the report has no " + missing + "*";
			} else {
				StringBuilder text = new StringBuilder("user-agent: " + exchange.getRequestHeaders().getFirst("User-Agent") + "\n");
				for (Map.Entry<String, String> field : fields.entrySet()) {
					text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
				}
				Path file;
				synchronized (ReportStandIn.class) {
					file = folder.resolve("report-" + (++reports) + ".txt");
				}
				Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
				reply = "OK";
			}
			System.out.println("ReportStandIn: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " fields "
					+ fields.keySet() + " (app=" + fields.get("app") + ", serial=" + fields.get("serial") + ", msg "
					+ fields.getOrDefault("msg", "").length() + " chars) -> " + reply);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("ReportStandIn keeping reports in " + Path.of(args[0]).toAbsolutePath() + ", listening on http://127.0.0.1:"
				+ server.getAddress().getPort() + "/err.asp");
	}
}
