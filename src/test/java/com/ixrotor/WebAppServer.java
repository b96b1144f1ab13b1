/*
 * Starts the real web app once per JVM in embedded Jetty, from a fresh temporary copy of
 * src/main/webapp on an OS-chosen port. Tests use it to post form data to servlets, to
 * Base64-encode values as pages do, and to fill the usual FastReportServlet, PivotServlet and
 * DataAnalysisServlet parameters. It also pulls cell values out of grid replies and builds a proxy
 * request and session for calling page methods directly. Server, port and the last session cookie
 * are static, so every post in a JVM runs in one servlet session. post() calls start() itself.
 */
package com.ixrotor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试用：在 Jetty 中以真实的 web.xml 启动应用（web 目录为 src/main/webapp 的临时副本），并以 HTTP 调用 servlet。
 */
public final class WebAppServer {
	/**
	 * Null until the first start(); read and set only inside the synchronized start().
	 */
	private static Server server;
	private static int port;
	/**
	 * name=value of the last Set-Cookie received; sent with every later post.
	 */
	private static String cookie;

	private WebAppServer() {
	}

	/** 启动（每个 JVM 一次），返回应用的物理路径 */
	public static synchronized String start() throws Exception {
		// Only the first call copies files and starts Jetty; later calls just return the path.
		if (server == null) {
			Path root = Files.createTempDirectory("webapp");
			Path src = Paths.get("src/main/webapp");
			try (Stream<Path> files = Files.walk(src)) {
				// Files.walk visits a directory before its contents, so createDirectories always
				// runs before files are copied into it.
				for (Path p : (Iterable<Path>) files::iterator) {
					Path t = root.resolve(src.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(t);
					} else {
						Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			// Port 0 lets the OS pick a free port; the real port is read after start.
			server = new Server(0);
			WebAppContext ctx = new WebAppContext(root.toString(), "/");
			// Parent-first class loading makes the web app and the tests share the same classes
			// and static state, which the direct AloneUtils calls rely on.
			ctx.setParentLoaderPriority(true);
			server.setHandler(ctx);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		// The path comes from the app.phyPath system property, not from root.
		return System.getProperty("app.phyPath");
	}

	/** 以 POST 调用 servlet，参数为 名称、值 交替；同一 JVM 内共用一个会话 */
	public static String post(String servlet, String... params) throws Exception {
		start();
		StringBuilder body = new StringBuilder();
		// Stops at i + 1 < length, so a trailing name without a value is dropped; only values are
		// URL-encoded.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + servlet).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// If several Set-Cookie headers arrive, HttpURLConnection returns the last one; split
		// keeps only name=value and drops the attributes.
		String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			cookie = set.split(";")[0];
		}
		// For status 400 and above the error body is read and returned, instead of getInputStream
		// throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString("UTF-8");
		}
	}

	/** 以 POST 调用 servlet，参数为 head 之后接 more */
	public static String post(String servlet, String[] head, String... more) throws Exception {
		// Builds one array with head first and more after it, in order.
		String[] all = Arrays.copyOf(head, head.length + more.length);
		System.arraycopy(more, 0, all, head.length, more.length);
		return post(servlet, all);
	}

	/** 页面所传的 Base64（UTF-8，URL 安全） */
	public static String b64(String s) {
		// Uses the URL-safe alphabet ('-' and '_') and keeps the "=" padding.
		return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** FastReportServlet：FastRID、reportDefineId 都为 id 的 Base64 */
	public static String fast(String id, String action, String... more) throws Exception {
		return post("FastReportServlet", new String[] { "action", action, "FastRID", b64(id), "reportDefineId", b64(id) }, more);
	}

	/** PivotServlet：pivotId、reportDefineId 都为 id 的 Base64 */
	public static String pivot(String id, String action, String... more) throws Exception {
		return post("PivotServlet", new String[] { "action", action, "pivotId", b64(id), "reportDefineId", b64(id) }, more);
	}

	/** 为报表 id 选样本数据集 demo.sales（DataAnalysisServlet getSelectDataSet），返回回复；FastRID、pivotId、reportDefineId 为 id 的 Base64，dataAnalyseId 为 id */
	public static String selectSample(String id, String resType) throws Exception {
		return post("DataAnalysisServlet", "action", "getSelectDataSet", "resType", resType, "FastRID", b64(id), "pivotId", b64(id),
				"reportDefineId", b64(id), "dataAnalyseId", id, "dataSetJson", b64("{\"resID\":\"1\",\"resServerPath\":\"demo.sales.xml\"}"));
	}

	/** 应用后网格第一页（FastReportServlet 21 / PivotServlet 27）的单元格值；id 参数同 selectSample */
	public static List<String> grid(boolean pivot, String id) throws Exception {
		// Asks for page 0,0 with at most 50 rows and 20 columns; the path parameter is filePath
		// for pivots and reportPath for group reports.
		return va(post(pivot ? "PivotServlet" : "FastReportServlet", "action", pivot ? "27" : "21", "resType", pivot ? "14" : "12", "FastRID", b64(id),
				"pivotId", b64(id), "reportDefineId", b64(id), "dataAnalyseId", id, "hp", "0", "vp", "0", "rowcount", "50", "colcount", "20",
				pivot ? "filePath" : "reportPath", b64("/x/")));
	}

	/** 表格回复中单元格的值 va，依次 */
	public static List<String> va(String text) {
		List<String> list = new ArrayList<String>();
		// Collects every "va" string value in reply order.
		for (Matcher m = Pattern.compile("\"va\":\"([^\"]*)\"").matcher(text); m.find();) {
			list.add(m.group(1));
		}
		return list;
	}

	/** 请求替身（页面直接调用的方法用）：参数取自 params，会话属性存取于 session，上下文路径为 "" */
	public static HttpServletRequest request(Map<String, String> params, Map<String, Object> session) {
		ClassLoader cl = WebAppServer.class.getClassLoader();
		// Session getAttribute and setAttribute read and write the given map; every other session
		// method returns null. session may be null when the code never reads the session, as in
		// Base64UtilTest.
		HttpSession s = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] { HttpSession.class },
				(o, m, a) -> "getAttribute".equals(m.getName()) ? session.get(a[0]) : "setAttribute".equals(m.getName()) ? session.put((String) a[0], a[1]) : null);
		// Only getParameter, getSession and getContextPath are answered; every other request
		// method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] { HttpServletRequest.class }, (o, m, a) ->
				"getParameter".equals(m.getName()) ? params.get(a[0]) : "getSession".equals(m.getName()) ? s : "getContextPath".equals(m.getName()) ? "" : null);
	}
}
