// Stand-in for the node directory web server that EchoLinkEngine posts its searches to. It runs
// in-process on 127.0.0.1 and answers from the made-up nodes in nodes.csv beside it.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers a POST to /links.jsp (sel=latlon, lat_deg, lat_min, lat_NS, lon_deg, lon_min, lon_EW)
 * with an HTML table of its nodes, nearest to that centre first.
 */
public class NodeDirectory {
	private final HttpServer server;

	/** Starts on a free port of 127.0.0.1. */
	public NodeDirectory() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/links.jsp", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/links.jsp";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		double lat = degrees(form.get("lat_deg"), form.get("lat_min"), "South".equals(form.get("lat_NS")));
		double lon = degrees(form.get("lon_deg"), form.get("lon_min"), "West".equals(form.get("lon_EW")));

		List<String[]> nodes = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				NodeDirectory.class.getResourceAsStream("nodes.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.startsWith("#")) {
					nodes.add(line.split(",", -1));
				}
			}
		}
		nodes.sort(Comparator.comparingDouble((String[] n) -> miles(lat, lon, n)));

		StringBuilder page = new StringBuilder("<html><body>\n<table>\n<tr><th>Call</th><th>Location</th>"
				+ "<th>Node</th><th>Miles</th><th>Lat</th><th>Lon</th><th>Freq</th><th>PL</th><th>Power</th>"
				+ "<th>HAAT</th><th>Status</th><th>Comment</th></tr>\n");
		for (String[] n : nodes) {
			page.append("<tr><td><a href=\"/map?clat=").append(n[1]).append("&clon=").append(n[2])
					.append("&z=12\">").append(n[0]).append("</a></td>");
			cell(page, n[3]);
			cell(page, n[4]);
			cell(page, String.format("%.1f", miles(lat, lon, n)));
			cell(page, n[1]);
			cell(page, n[2]);
			cell(page, n[5]);
			cell(page, n[6].isEmpty() ? "&nbsp;" : n[6]);
			cell(page, n[7]);
			cell(page, n[8]);
			cell(page, "<font color=\"green\">" + n[9] + "</font>");
			cell(page, n[10]);
			page.append("</tr>\n");
		}
		page.append("</table>\n</body></html>\n");

		byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static double degrees(String deg, String min, boolean negative) {
		double d = Double.parseDouble(deg) + Double.parseDouble(min) / 60.0;
		return negative ? -d : d;
	}

	private static void cell(StringBuilder page, String text) {
		page.append("<td>").append(text).append("</td>");
	}

	/** Great-circle distance in statute miles. */
	private static double miles(double lat, double lon, String[] node) {
		double p1 = Math.toRadians(lat);
		double p2 = Math.toRadians(Double.parseDouble(node[1]));
		double dp = p2 - p1;
		double dl = Math.toRadians(Double.parseDouble(node[2]) - lon);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(a));
	}
}
