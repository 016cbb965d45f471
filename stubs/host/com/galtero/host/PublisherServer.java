/* Stand-in for the publisher's server (not part of the app): serves the issue list, advertisers and
   subscriptions from the data files in stubs/data and takes subscription imports. */
package com.galtero.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * GET /issues, /advertisers?issue=N, /subscriptions[?issue=N] answer the files issues.xml,
 * advertisers-N.xml, subscriptions[-N].xml of the data folder. POST /subscription_import checks the
 * request's pass (SHA-512 of the login, the issue_id text and the salt), records the subscriber and
 * answers an import_response; a bad pass or a malformed request gets an error.
 */
public class PublisherServer {
	public static final int PORT = 18765;
	private static final String SALT = "SHA512_SALT_PLACEHOLDER";

	private final HttpServer mServer;
	private final File mDataDir;
	private final List<String> mImports = new ArrayList<String>();

	public PublisherServer(int port, File dataDir) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::serveFile);
		mServer.createContext("/subscription_import", this::importSubscription);
	}

	public static void main(String[] args) throws IOException {
		PublisherServer server = new PublisherServer(PORT, new File(args.length > 0 ? args[0] : "stubs/data"));
		server.start();
		System.out.println("publisher stand-in on http://127.0.0.1:" + PORT + "/ (Ctrl-C stops it)");
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * The request of each subscriber imported so far.
	 */
	public synchronized List<String> getImports() {
		return new ArrayList<String>(mImports);
	}

	private void serveFile(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String name = ex.getRequestURI().getPath().substring(1) + (query == null ? "" : "-" + query.substring(query.indexOf('=') + 1));
		File f = new File(mDataDir, name + ".xml");
		if (!name.matches("[a-z_]+(-[0-9]+)?") || !f.isFile()) {
			answer(ex, 404, "<error>not found</error>");
		} else {
			answer(ex, 200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
	}

	private void importSubscription(HttpExchange ex) throws IOException {
		String response;
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(body))).getDocumentElement();
			String issueId = text(root, "issue_id");
			String login = text(root, "login");
			if (login == null) login = text(root, "email");
			if (login == null) login = "";
			if (!root.getTagName().equals("subscription_import") || issueId == null) {
				response = "<error>Your request was malformed</error>";
			} else if (!sha512(login + issueId + SALT).equals(root.getAttribute("pass"))) {
				response = "<error>pass does not match</error>";
			} else {
				response = answerImport(root, body, login, issueId);
			}
		} catch (Exception e) {
			response = "<error>Your request was malformed</error>";
		}
		answer(ex, 200, response);
	}

	private String answerImport(Element request, String body, String login, String issueId) throws Exception {
		String subscriptionId = request.getAttribute("subscription_id");
		Element subscription = findSubscription(subscriptionId);
		if (subscription == null) return "<error>unknown subscription</error>";
		int subscriberId;
		synchronized (this) {
			mImports.add(body);
			subscriberId = mImports.size();
		}
		System.out.println("subscriber " + subscriberId + " imported: " + login + ", subscription " + subscriptionId + ", issue " + issueId);
		String autoLogin;
		if ("true".equals(subscription.getAttribute("receipt"))) {
			String receipt = text(request, "receipt_id");
			autoLogin = "&receipt_id=" + (receipt != null ? receipt : "R" + subscriberId);
		} else {
			String password = text(request, "password");
			autoLogin = "&reader_login=" + login + "&reader_password=" + (password != null ? password : login);
		}
		String days = subscription.getAttribute("days");
		LocalDate start = LocalDate.now();
		return "<import_response><subscriber><email>" + escape(login) + "</email><subscriber_id>" + subscriberId
				+ "</subscriber_id><start_date>" + start + "</start_date><end_date>"
				+ start.plusDays(days.isEmpty() ? 0 : Integer.parseInt(days)) + "</end_date><auto_login_post_string>"
				+ escape(autoLogin) + "</auto_login_post_string><import_status>inserted</import_status></subscriber></import_response>";
	}

	private Element findSubscription(String id) throws Exception {
		for (File f : mDataDir.listFiles()) {
			if (!f.getName().startsWith("subscriptions")) continue;
			NodeList subs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("subscription");
			for (int i = 0; i < subs.getLength(); i++) {
				if (((Element) subs.item(i)).getAttribute("id").equals(id)) return (Element) subs.item(i);
			}
		}
		return null;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String sha512(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.US_ASCII))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
