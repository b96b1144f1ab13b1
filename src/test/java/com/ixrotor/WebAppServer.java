package com.ixrotor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 测试用：在 Jetty 中以真实的 web.xml 启动应用（web 目录为 src/main/webapp 的临时副本），并以 HTTP 调用 servlet。
 */
public final class WebAppServer {
	private static Server server;
	private static int port;
	private static String cookie;

	private WebAppServer() {
	}

	/** 启动（每个 JVM 一次），返回应用的物理路径 */
	public static synchronized String start() throws Exception {
		if (server == null) {
			Path root = Files.createTempDirectory("webapp");
			Path src = Paths.get("src/main/webapp");
			try (Stream<Path> files = Files.walk(src)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path t = root.resolve(src.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(t);
					} else {
						Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			server = new Server(0);
			WebAppContext ctx = new WebAppContext(root.toString(), "/");
			ctx.setParentLoaderPriority(true);
			server.setHandler(ctx);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return System.getProperty("app.phyPath");
	}

	/** 以 POST 调用 servlet，参数为 名称、值 交替；同一 JVM 内共用一个会话 */
	public static String post(String servlet, String... params) throws Exception {
		start();
		StringBuilder body = new StringBuilder();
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
		String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			cookie = set.split(";")[0];
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString("UTF-8");
		}
	}
}
