/*
 * Stand-in for the article server that the app searches, which no registry serves. It answers,
 * under /core on the port it is given, from the catalogue in articles.tsv beside this file:
 * - XmlRpcServlet: MobileSearch.searchArray and MobileSearch.findSimilar (Apache XML-RPC), in
 *   the app's flat layout of SearchResults.toArray;
 * - image/<id>/small|large: a PNG preview; download/pdf/<id>/<repository id>: a PDF holding the
 *   title; display/<id>: an HTML page with the title and abstract.
 */
package articleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import uk.ac.obdarix.model.ArticleMetadataBase;
import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

public class ArticleServer {

	public static final String PATH = "/core";
	public static final int PAGE_SIZE = 10;
	/**
	 * Words that two articles may share without being similar.
	 */
	private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList(("with from that this these "
			+ "their into using based which after each only more than when where what they them were will there "
			+ "then have also over most both while about through across").split(" ")));

	private final List<ArticleMetadataBase> articles = new ArrayList<ArticleMetadataBase>();
	private final HttpServer http;

	/**
	 * Listens on this machine's loopback address; port 0 takes a free port.
	 */
	public ArticleServer(int port) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ArticleServer.class.getResourceAsStream("articles.tsv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] f = line.split("\t");
				articles.add(new ArticleMetadataBase(Long.parseLong(f[0]), Integer.parseInt(f[1]), f[2], f[4],
						Arrays.asList(f[5].split("; ")), f[3], f[6]));
			}
		}
		final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};
		rpc.setHandlerMapping(name -> request -> call(request));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(PATH + "/XmlRpcServlet", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
					public InputStream newInputStream() {
						return exchange.getRequestBody();
					}

					public OutputStream newOutputStream() {
						return body;
					}

					public void close() {
					}
				});
			} catch (XmlRpcException e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			send(exchange, body.toByteArray());
		});
		http.createContext(PATH + "/image/", exchange -> {
			String[] part = tail(exchange, "/image/");
			ArticleMetadataBase a = part.length == 2 ? find(part[0]) : null;
			if (a == null || !(part[1].equals("small") || part[1].equals("large"))) {
				send(exchange, null);
				return;
			}
			int scale = part[1].equals("small") ? 1 : 3;
			BufferedImage image = new BufferedImage(36 * scale, 48 * scale, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((a.getId() % 12) / 12f, 0.5f, 0.8f);
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, png.toByteArray());
		});
		http.createContext(PATH + "/download/pdf/", exchange -> {
			String[] part = tail(exchange, "/download/pdf/");
			ArticleMetadataBase a = part.length == 2 ? find(part[0]) : null;
			if (a == null || !part[1].equals(String.valueOf(a.getRepositoryId()))) {
				send(exchange, null);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/pdf");
			send(exchange, pdf(a.getTitle()));
		});
		http.createContext(PATH + "/display/", exchange -> {
			String[] part = tail(exchange, "/display/");
			ArticleMetadataBase a = part.length == 1 ? find(part[0]) : null;
			if (a == null) {
				send(exchange, null);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			send(exchange, ("<html><head><title>" + html(a.getTitle()) + "</title></head><body><h1>" + html(a.getTitle())
					+ "</h1><p>" + html(a.getDescription()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		});
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Starts the server on the port given as the first argument, 8080 without one.
	 */
	public static void main(String[] args) throws IOException {
		ArticleServer server = new ArticleServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Article server at http://localhost:" + server.getPort() + PATH);
	}

	private Object call(XmlRpcRequest request) throws XmlRpcException {
		Object[] params = new Object[request.getParameterCount()];
		for (int i = 0; i < params.length; i++)
			params[i] = request.getParameter(i);
		switch (request.getMethodName()) {
			case "MobileSearch.searchArray":
				return searchArray(params).toArray();
			case "MobileSearch.findSimilar":
				return findSimilar(params.length > 0 ? String.valueOf(params[0]) : "").toArray();
			default:
				throw new XmlRpcException("No such method: " + request.getMethodName());
		}
	}

	/**
	 * The params are key/value pairs, optionally followed by an Integer page (1 when missing). An
	 * article matches a pair when its field holds any word of the value; a value without words,
	 * or a key that names no field, constrains nothing. Best matches come first.
	 */
	public ArrayList<String> searchArray(Object[] params) {
		int pairs = params.length;
		int page = 1;
		if (pairs % 2 == 1 && params[pairs - 1] instanceof Integer)
			page = (Integer) params[--pairs];
		List<SearchResult> hits = new ArrayList<SearchResult>();
		for (ArticleMetadataBase a : articles) {
			int score = 0;
			for (int i = 0; i + 1 < pairs && score >= 0; i += 2) {
				Set<String> wanted = words(String.valueOf(params[i + 1]));
				String field = field(a, String.valueOf(params[i]));
				if (field == null || wanted.isEmpty())
					continue;
				wanted.retainAll(words(field));
				score = wanted.isEmpty() ? -1 : score + wanted.size();
			}
			if (score >= 0)
				hits.add(result(a, score));
		}
		return page(hits, page);
	}

	/**
	 * The other articles that share words of their title or abstract with the given one, most
	 * shared words first.
	 */
	public ArrayList<String> findSimilar(String identifier) {
		List<SearchResult> hits = new ArrayList<SearchResult>();
		ArticleMetadataBase article = find(identifier);
		if (article != null) {
			Set<String> own = significantWords(article);
			for (ArticleMetadataBase a : articles) {
				Set<String> shared = significantWords(a);
				shared.retainAll(own);
				if (a != article && !shared.isEmpty())
					hits.add(result(a, shared.size()));
			}
		}
		return page(hits, 1);
	}

	private static ArrayList<String> page(List<SearchResult> hits, int page) {
		hits.sort(Comparator.comparingInt((SearchResult r) -> r.score).reversed());
		SearchResults results = new SearchResults();
		results.resultCount = hits.size();
		int from = (page - 1) * PAGE_SIZE;
		if (from >= 0 && from < hits.size())
			results.results.addAll(hits.subList(from, Math.min(from + PAGE_SIZE, hits.size())));
		return results.toArray();
	}

	private static SearchResult result(ArticleMetadataBase a, int score) {
		SearchResult r = new SearchResult();
		r.loadFromMetadata(a);
		r.score = score;
		return r;
	}

	private static String field(ArticleMetadataBase a, String key) {
		switch (key) {
			case "default":
				return a.getTitle() + " " + a.getAuthorsString() + " " + a.getDescription() + " " + a.getRepository() + " "
						+ a.getDate();
			case "title":
				return a.getTitle();
			case "author":
				return a.getAuthorsString();
			case "publisher":
				return a.getRepository();
			case "date":
				return a.getDate();
			default:
				return null;
		}
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<String>();
		for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				words.add(w);
		return words;
	}

	private static Set<String> significantWords(ArticleMetadataBase a) {
		Set<String> words = words(a.getTitle() + " " + a.getDescription());
		words.removeIf(w -> w.length() < 4 || STOP_WORDS.contains(w));
		return words;
	}

	private ArticleMetadataBase find(String identifier) {
		for (ArticleMetadataBase a : articles)
			if (String.valueOf(a.getId()).equals(identifier))
				return a;
		return null;
	}

	private static String[] tail(HttpExchange exchange, String prefix) {
		return exchange.getRequestURI().getPath().substring((PATH + prefix).length()).split("/");
	}

	/**
	 * Sends the body with 200, or 404 when there is none.
	 */
	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		exchange.close();
	}

	/**
	 * A one-page PDF 1.4 that shows the title in Helvetica.
	 */
	static byte[] pdf(String title) {
		String text = "BT /F1 14 Tf 50 780 Td (" + title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
				+ ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = out.length();
		out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
