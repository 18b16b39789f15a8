// Stand-in for the maker's activation server (http://www.activation-host.example/auth/p_ng.asp),
// for local runs and tests only: a small HTTP server on 127.0.0.1. Point the program at it with
//   -Ddeskpdf.activation.url=http://127.0.0.1:<port>/auth/p_ng.asp?
// It reads the request Activation.getLicenseDataFromServer sends (GET actcode, serial, pid, bld,
// ddtype, vmaj, vmin) and always refuses it with an "*error*<reason>*" answer: it holds no issued
// codes and cannot sign licence data, so it never makes a licence. Each request and answer is
// logged on standard output.
// Run: java -cp <classes> com.galdalix.activation.standin.ActivationStandIn [port]
package com.galdalix.activation.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivationStandIn {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/auth/p_ng.asp", ActivationStandIn::answer);
		server.start();
		return server;
	}

	/** Parses a query string (name=value&...) into its decoded fields. */
	static Map<String, String> parseQuery(String query) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				if (!name.isEmpty()) {
					fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> fields = parseQuery(exchange.getRequestURI().getRawQuery());
		String reason;
		if (!"GET".equals(exchange.getRequestMethod())) {
			reason = "Activation requests must use GET.";
		} else if (fields.getOrDefault("actcode", "").trim().isEmpty()) {
			reason = "No activation code was sent.";
		} else if (fields.getOrDefault("serial", "").trim().isEmpty()) {
			reason = "No machine ID was sent.";
		} else if (fields.getOrDefault("ddtype", "").trim().isEmpty()) {
			reason = "No product type was sent.";
		} else {
			// No code was ever issued here, so every code is unknown.
			reason = "The activation code " + fields.get("actcode").trim() + " is not valid for product type "
					+ fields.get("ddtype") + " version " + fields.get("vmaj") + "." + fields.get("vmin") + ".";
		}
		// '*' delimits the answer, so none may appear inside it.
		String reply = "*error*" + reason.replace('*', ' ') + "*";
		System.out.println("ActivationStandIn: " + exchange.getRequestMethod() + " " + fields + " -> " + reply);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("ActivationStandIn listening on http://127.0.0.1:" + server.getAddress().getPort() + "/auth/p_ng.asp?");
	}
}
