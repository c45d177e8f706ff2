/*
 * Drives the WAF filter end to end over real HTTP. A temporary webapp gets web.xml and the upload
 * policy copied from the source tree, plus a static hello.html, and embedded Tomcat starts once
 * for the whole class on a free port. Each test builds requests with the shared client and checks
 * either the servlet's reply or the JSON error body the filter sends when it refuses. Two tests
 * rewrite the copied policy to change behaviour at runtime and write the saved original back in
 * finally, so the other tests see the unedited policy in any run order.
 */
package com.zoho.waf.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.server.TomcatLauncher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The nine jobs of the web part, through WAFFilter in embedded Tomcat, on a copy of
 * src/main/webapp (its policy file is edited by the reload and learning tests and then restored).
 */
class WAFFilterTest {
	/**
	 * The path the copied policy configures; most tests aim at it with different params, headers
	 * and bodies.
	 */
	private static final String UPLOAD = "/tomcat/multipart/upload";
	/**
	 * Fixed token in the same 36-character layout as the csrf cookie the filter issues, so it can
	 * be sent both as the param and as the cookie.
	 */
	private static final String CSRF = "0123abcd-0000-0000-0000-000000000000";

	@TempDir
	static Path webapp;
	private static Path policyFile;
	/**
	 * The unedited policy text, written back after each test that edits the file.
	 */
	private static String policy;
	private static Tomcat tomcat;
	/**
	 * Pinned to HTTP/1.1 so the client sends plain HTTP/1.1 requests to the connector and never
	 * asks to upgrade.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() throws Exception {
		// The security folder is created first because Files.copy does not create missing parent
		// directories.
		Files.createDirectories(webapp.resolve("WEB-INF/security"));
		Files.copy(Path.of("src/main/webapp/WEB-INF/web.xml"), webapp.resolve("WEB-INF/web.xml"));
		policyFile = webapp.resolve("WEB-INF/security/security-upload.xml");
		Files.copy(Path.of("src/main/webapp/WEB-INF/security/security-upload.xml"), policyFile);
		policy = Files.readString(policyFile);
		Files.writeString(webapp.resolve("hello.html"), "hello");
		// Port 0 lets the server pick a free port; get() reads the real one back from the
		// connector.
		tomcat = TomcatLauncher.start(0, webapp.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), BodyHandlers.ofString());
	}

	private static HttpRequest.Builder get(String pathAndQuery) {
		// Returns only a builder, so callers can still add headers or a POST body before send()
		// builds the request.
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + pathAndQuery));
	}

	private static void assertRefused(HttpResponse<String> response, int status, String errorCode) {
		// The body is passed as the failure message, so a wrong status shows what the filter
		// actually answered.
		assertEquals(status, response.statusCode(), response.body());
		assertEquals(errorCode, new JSONObject(response.body()).getString("ERROR_CODE"));
	}

	/** Waits past the file system's clock step, so the edit is newer than the last load. */
	private static void editPolicy(String content) throws Exception {
		Thread.sleep(50);
		Files.writeString(policyFile, content);
	}

	@Test
	void allowedGetReachesTheServlet() throws Exception {
		// "abc1" fits the param rule and the x-client value "good" passes the header rule, so the
		// request reaches the servlet.
		HttpResponse<String> response = send(get(UPLOAD + "?param=abc1").header("x-client", "good"));
		assertEquals(200, response.statusCode());
		assertEquals("SUCCESS", response.body().trim());
	}

	@Test
	void pathWithoutRuleAnswers404() throws Exception {
		// No request rule covers this path, so the filter answers 404 instead of the 400 used for
		// failed validation.
		assertRefused(send(get("/tomcat/other")), 404, "ERROR_HTTP_REQUESTRULE_NOT_CONFIGURED");
	}

	@Test
	void paramAndHeaderRulesRefuse() throws Exception {
		// In order: "BAD!" fails the param pattern, the undeclared param "extra" is refused even
		// beside a valid one, and an x-client value fails its header rule.
		assertRefused(send(get(UPLOAD + "?param=BAD!")), 400, "ERROR_HTTP_PARAM_VALIDATION_ERROR");
		assertRefused(send(get(UPLOAD + "?param=abc1&extra=1")), 400, "ERROR_HTTP_PARAM_EXTRA_PARAM_FOUND");
		assertRefused(send(get(UPLOAD).header("x-client", "NOT-OK1")), 400, "ERROR_HTTP_HEADER_VALIDATION_ERROR");
	}

	@Test
	void blockedPathIsRefused() throws Exception {
		// Refused with 400 and a blacklist code rather than 404, so this path is matched by a
		// block rule instead of simply having no rule.
		assertRefused(send(get("/tomcat/multipart/admin")), 400, "ERROR_HTTP_REQUEST_BLACKLISTED");
	}

	@Test
	void multipartPngIsStoredAndOtherBytesAreRefused() throws Exception {
		// FileUploadServlet stores under user.home, read per request.
		String userHome = System.getProperty("user.home");
		// The stored file lands under the temp webapp and is deleted with it; the real user.home
		// comes back in finally, so later tests see it unchanged.
		Path home = Files.createDirectories(webapp.resolve("home"));
		System.setProperty("user.home", home.toString());
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A real 4 by 4 PNG encoded by ImageIO, so the file rule's content check sees genuine
			// image bytes.
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
			// The servlet's reply echoes the "param" form field sent beside the file.
			assertEquals("SUCCESS : abc1 IS Length : 0", send(upload("pic.png", png.toByteArray())).body().trim());
			assertArrayEquals(png.toByteArray(), Files.readAllBytes(home.resolve("waf_download/pic.png")));

			// Same extension and declared content type as the good upload, so the refusal can only
			// come from the bytes, and nothing is written to disk.
			assertRefused(send(upload("fake.png", "not a picture".getBytes(StandardCharsets.US_ASCII))), 400, "ERROR_HTTP_FILE_VALIDATION_ERROR");
			assertFalse(Files.exists(home.resolve("waf_download/fake.png")));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	/**
	 * Builds the multipart body by hand: a text part "param" set to abc1, then a file part "image"
	 * with the given name declared as image/png, closed by the final boundary line.
	 */
	private static HttpRequest.Builder upload(String fileName, byte[] content) throws Exception {
		String boundary = "wafboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"param\"\r\n\r\nabc1\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		// POST replaces the default GET of the builder that get() returns; the boundary in the
		// header must match the one written into the body.
		return get(UPLOAD).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofByteArray(body.toByteArray()));
	}

	@Test
	void csrfRuleWantsTheCookieToMatchTheParam() throws Exception {
		String csrfQuery = UPLOAD + "?op=save&csrf=" + CSRF;
		// Three steps: no cookie gives COOKIE_ABSENT, a cookie that differs from the param (every
		// 0 turned to 1) gives INVALID_CSRF, and an equal cookie passes.
		assertRefused(send(get(csrfQuery)), 400, "ERROR_HTTP_CSRF_COOKIE_ABSENT");
		assertRefused(send(get(csrfQuery).header("Cookie", "csrf=" + CSRF.replace('0', '1'))), 400, "ERROR_HTTP_INVALID_CSRF");
		assertEquals("SUCCESS", send(get(csrfQuery).header("Cookie", "csrf=" + CSRF)).body().trim());
		// A plain GET on the upload path is answered with a fresh csrf cookie whose value is 36
		// hex digits and hyphens.
		assertTrue(send(get(UPLOAD)).headers().firstValue("Set-Cookie").orElse("").matches("csrf=[0-9a-f\\-]{36}"));
	}

	@Test
	void responseHeaderRuleIsApplied() throws Exception {
		// The servlet does not set this header; DENY comes from the policy's response rule.
		assertEquals("DENY", send(get(UPLOAD)).headers().firstValue("X-Frame-Options").orElse(null));
	}

	@Test
	void editedPolicyAppliesToTheNextRequest() throws Exception {
		// "abc-1" fails first; the edit widens the class to allow a hyphen, and the very next
		// request passes with no restart, so the filter reloads a changed policy file.
		assertRefused(send(get(UPLOAD + "?param=abc-1")), 400, "ERROR_HTTP_PARAM_VALIDATION_ERROR");
		try {
			// The replace must find this exact regex text in the copied policy, or the file is
			// rewritten unchanged and the SUCCESS check fails.
			editPolicy(policy.replace("regex=\"[a-z0-9]{1,20}\"", "regex=\"[a-z0-9\\-]{1,20}\""));
			assertEquals("SUCCESS", send(get(UPLOAD + "?param=abc-1")).body().trim());
		} finally {
			editPolicy(policy);
		}
	}

	@Test
	void learningModeLetsAnUnconfiguredRequestPassAndLearnsItsRule() throws Exception {
		try {
			// Switching the "control" value to "learning" lets the unconfigured /hello.html
			// request through to the static file instead of being refused.
			editPolicy(policy.replace("value=\"control\"", "value=\"learning\""));
			assertEquals("hello", send(get("/hello.html?lang=en")).body());
			// The learned rule is added by a background task.
			WAFPolicy root = WAFPolicy.getRootConfig("waf");
			// Polls up to 50 times at 100 ms, about five seconds, then falls through to the
			// assertions whether or not the rule appeared.
			for (int i = 0; i < 50 && !root.toXML().contains("path=\"/hello.html\""); i++) {
				Thread.sleep(100);
			}
			// Learned rules are filed under default_learned_policy among the HTTP policies of the
			// root named "waf".
			JSONObject learned = root.toJSON().getJSONObject("POLICIES").getJSONObject("HTTP").getJSONObject("default_learned_policy");
			JSONObject rule = learned.getJSONArray("REQ_RULES").getJSONObject(0);
			assertEquals("/hello.html", rule.getJSONObject("path").getString("value"));
			assertEquals("get", rule.getJSONObject("method").getString("value"));
		} finally {
			editPolicy(policy);
		}
	}
}
