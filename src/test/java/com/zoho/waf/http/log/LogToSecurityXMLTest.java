/*
 * Checks the tool that turns access logs into policy: ELFF logs, as one file or a folder of files,
 * or a JSON array are parsed into requests, learned into request rules and printed as policy XML
 * or JSON. Results are read through XPath counts, so element order in the output never matters.
 * Other tests first load existing policy files so learned rules merge into configured ones, feed
 * records straight into WAFLogFilter, and convert between the current format and the older
 * security XML with WAFNGXMLConverter, catching its java.util.logging messages through a temporary
 * handler.
 */
package com.zoho.waf.http.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.http.log.parser.LogParser.LOG_PARSER_TYPE;
import com.zoho.waf.http.log.tool.LogToSecurityXML;
import com.zoho.waf.http.rule.HttpAutoLearnerTask;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.tool.WAFNGXMLConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class LogToSecurityXMLTest {

	/**
	 * The header line names the fields; x-P(all) holds a record's params and cs(all) its headers,
	 * each as a braced list of name: value pairs. The two /search records bring different params
	 * and headers, so the single learned rule must carry the union: q and page, accept and
	 * user-agent.
	 */
	private static final String ELFF_SEARCH = "#Fields: date time cs-method cs-uri-stem x-P(all) cs(all)\n"
			+ "2024-01-01 10:00:00 GET /search {q: shoes} {accept: text/html}\n"
			+ "2024-01-01 10:00:01 GET /search {q: red%20shoes, page: 2} {accept: text/html, user-agent: curl}\n";
	/**
	 * Has its own header line so it can stand alone as a split file; joined to ELFF_SEARCH it is
	 * cut after its first newline, so the file keeps one #Fields line.
	 */
	private static final String ELFF_LOGIN = "#Fields: date time cs-method cs-uri-stem x-P(all) cs(all)\n"
			+ "2024-01-01 10:00:02 POST /login {user: alice} {content-type: text/plain}\n";

	private static File write(Path folder, String name, String content) {
		PolicyFixture.write(folder.resolve(name), content);
		return folder.resolve(name).toFile();
	}

	private static double count(String xml, String xpath) throws Exception {
		// Wraps the path in count() so XPath returns one number as a Double; the int literals in
		// the assertions are widened and compared as doubles.
		return (Double) XPathFactory.newInstance().newXPath().evaluate("count(" + xpath + ")", XMLUtil.parse(xml), XPathConstants.NUMBER);
	}

	/** The learned rules of the /search and /login records above, one rule per path and method. */
	private static void assertLearned(String xml) throws Exception {
		// Each count is exact, so a second rule for the same path and method would give 2 and
		// fail.
		assertEquals(1, count(xml, "//request[@path='/search'][@method='get']"), xml);
		assertEquals(1, count(xml, "//request[@path='/login'][@method='post']"), xml);
		assertEquals(2, count(xml, "//request[@path='/search']/param[@name='q' or @name='page']"), xml);
		assertEquals(2, count(xml, "//request[@path='/search']/header[@name='accept' or @name='user-agent']"), xml);
		assertEquals(1, count(xml, "//request[@path='/login']/param[@name='user']"), xml);
		assertEquals(1, count(xml, "//request[@path='/login']/header[@name='content-type']"), xml);
	}

	/**
	 * The handler is attached only while the action runs and removed in finally, so later logging
	 * is never captured; it keeps the raw message, not a formatted one.
	 */
	private static List<String> messages(Logger logger, Runnable action) {
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { messages.add(record.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		logger.addHandler(handler);
		try {
			action.run();
		} finally {
			logger.removeHandler(handler);
		}
		return messages;
	}

	@Test
	void learnsEachPathAndMethodWithItsParamsAndHeadersFromElffFileFolderAndJson() throws Exception {
		Path folder = Files.createTempDirectory("waf-log");
		// All three ELFF records in one file.
		File elff = write(folder, "access.log", ELFF_SEARCH + ELFF_LOGIN.substring(ELFF_LOGIN.indexOf('\n') + 1));
		Path split = Files.createDirectory(folder.resolve("split"));
		write(split, "a.log", ELFF_SEARCH);
		write(split, "b.log", ELFF_LOGIN);
		// The same three requests as a JSON array; each /search record holds only one param and
		// one header, so learning must merge across records here too.
		File json = write(folder, "access.json", "[{\"request_uri\": \"/search\", \"method\": \"GET\", \"params\": [{\"param_name\": \"q\", \"param_value\": \"shoes\"}],"
				+ " \"request_headers\": [{\"name\": \"accept\", \"value\": \"text/html\"}]},"
				+ "{\"request_uri\": \"/search\", \"method\": \"GET\", \"params\": [{\"param_name\": \"page\", \"param_value\": \"2\"}],"
				+ " \"request_headers\": [{\"name\": \"user-agent\", \"value\": \"curl\"}]},"
				+ "{\"request_uri\": \"/login\", \"method\": \"POST\", \"params\": [{\"param_name\": \"user\", \"param_value\": \"alice\"}],"
				+ " \"request_headers\": [{\"name\": \"content-type\", \"value\": \"text/plain\"}]}]");
		// A slow learner thread: each queued task waits here before adding its rule.
		Handler slow = new Handler() {
			public void publish(LogRecord record) { try { Thread.sleep(150); } catch (InterruptedException e) { } }
			public void flush() { }
			public void close() { }
		};
		// Every log call of the learner then sleeps 150 ms; the counts below still demand every
		// rule, so each conversion must wait for its queued learning before printing.
		HttpAutoLearnerTask.LOGGER.addHandler(slow);
		try {
			assertLearned(LogToSecurityXML.toSecurityXMLAsString(LOG_PARSER_TYPE.ME_ELFF, elff));
			assertLearned(LogToSecurityXML.toSecurityXMLAsString(LOG_PARSER_TYPE.ME_ELFF, split.toFile()));
			assertLearned(LogToSecurityXML.toSecurityXMLAsString(LOG_PARSER_TYPE.ZOHO_JSON, json));
			JSONObject learned = LogToSecurityXML.toSecurityXMLAsJSON(LOG_PARSER_TYPE.ZOHO_JSON, json);
			// The JSON form holds two request rules, one for /search get and one for /login post.
			assertEquals(2, learned.getJSONObject("POLICIES").getJSONObject("HTTP").getJSONObject("default_learned_policy").getJSONArray("REQ_RULES").length());
		} finally {
			HttpAutoLearnerTask.LOGGER.removeHandler(slow);
		}
	}

	@Test
	void keepsPathsConfiguredInInitFilesAndGivesNullForABrokenOne() throws Exception {
		Path folder = Files.createTempDirectory("waf-log");
		File log = write(folder, "access.log", ELFF_SEARCH + ELFF_LOGIN.substring(ELFF_LOGIN.indexOf('\n') + 1));
		File init = write(folder, "security-app.xml", "<waf><policies><protocol-http-policy name=\"app\"><requests>"
				+ "<request path=\"/login\" method=\"post\"><param name=\"user\" type=\"string\" regex=\"[a-z]+\"/></request>"
				+ "</requests></protocol-http-policy></policies></waf>");
		// Ends after <policies>, so it cannot be parsed.
		File broken = write(folder, "security-broken.xml", "<waf><policies>");

		// The init file is loaded first: /login is already configured in "app", so its learned
		// params join that rule instead of making a second /login, while the unconfigured /search
		// goes to default_learned_policy.
		String xml = LogToSecurityXML.toSecurityXMLAsString(List.of(init), LOG_PARSER_TYPE.ME_ELFF, log);
		assertEquals(1, count(xml, "//request[@path='/login']"), xml);
		// The configured regex on "user" survives the merge with the learned param.
		assertEquals(1, count(xml, "//protocol-http-policy[@name='app']/requests/request[@path='/login']/param[@regex='[a-z]+']"), xml);
		assertEquals(1, count(xml, "//protocol-http-policy[@name='default_learned_policy']/requests/request[@path='/search']"), xml);
		// The older-format output writes each request rule as a url element with action allow.
		assertTrue(LogToSecurityXML.toSecurityXMLV1(List.of(init), LOG_PARSER_TYPE.ME_ELFF, log, WAFNGXMLConverter.VERBOSE.NONE).contains("<url action=\"allow\" method=\"post\" path=\"/login\">"));

		List<String> logged = messages(Logger.getLogger(WAFPolicy.class.getName()), () -> {
			try {
				// One unreadable init file makes the whole older-format call give null, even
				// though the good file came first, and the WAFPolicy logger reports it.
				assertNull(LogToSecurityXML.toSecurityXMLV1(List.of(init, broken), LOG_PARSER_TYPE.ME_ELFF, log));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(logged.stream().anyMatch(m -> m.contains("cannot be read")), logged.toString());
		// What the good file loaded before the broken one is not kept for the next call on this log.
		assertEquals(0, count(LogToSecurityXML.toSecurityXMLAsString(LOG_PARSER_TYPE.ME_ELFF, log), "//protocol-http-policy[@name='app']"));
	}

	@Test
	void elffRecordWithEmptyParamsIsReadAndAnAbsentHeaderHasNoValues() throws Exception {
		List<WAFLogRequest> requests = new ArrayList<>();
		// The anonymous subclass overrides feed to collect every parsed request;
		// try-with-resources closes the filter once parse returns.
		try (WAFLogFilter filter = new WAFLogFilter("elff-records") {
			@Override
			public void feed(WAFLogRequest request, WAFLogResponse response) {
				requests.add(request);
			}
		}) {
			// The login record with its params braces left empty.
			filter.parse(LOG_PARSER_TYPE.ME_ELFF, ELFF_LOGIN.replace("{user: alice}", "{}"));
		}
		assertEquals(1, requests.size());
		assertEquals(Map.of(), requests.get(0).getParameterMap());
		assertEquals("text/plain", requests.get(0).getHeader("content-type"));
		// A header the record never had gives an empty enumeration, not null.
		assertFalse(requests.get(0).getHeaders("cookie").hasMoreElements());
	}

	@Test
	void learnsARecordWhoseUriFailsAnInitRule() throws Exception {
		Path folder = Files.createTempDirectory("waf-log");
		// The init rule wants a uri matching /sign followed by letters, which "/login" fails; the
		// record is still learned, and its "user" param lands in the configured "app" rule.
		File init = write(folder, "security-app.xml", "<waf><policies><protocol-http-policy name=\"app\"><requests>"
				+ "<request path=\"/login\" method=\"post\"><uri type=\"string\" regex=\"/sign[a-z]+\"/></request>"
				+ "</requests></protocol-http-policy></policies></waf>");
		String xml = LogToSecurityXML.toSecurityXMLAsString(List.of(init), LOG_PARSER_TYPE.ME_ELFF, write(folder, "access.log", ELFF_LOGIN));
		assertEquals(1, count(xml, "//protocol-http-policy[@name='app']/requests/request[@path='/login']/param[@name='user']"), xml);
	}

	@Test
	void learnedXMLLoadsBackWithTheSameRules() throws Exception {
		Path folder = Files.createTempDirectory("waf-log");
		String xml = LogToSecurityXML.toSecurityXMLAsString(LOG_PARSER_TYPE.ME_ELFF, write(folder, "access.log", ELFF_SEARCH));
		List<String> rules = rules(xml);
		// Four rules: the two params and two headers of the single /search rule.
		assertEquals(4, rules.size(), xml);
		// Loading the learned XML and printing it again must give the same sorted strings, so
		// type, regex and max-len all survive a load.
		assertEquals(rules, rules(PolicyFixture.load("learned-back", xml).toXML()));
	}

	/** Each param and header rule of each request rule, with the attributes that make the rule. */
	private static List<String> rules(String xml) throws Exception {
		// Every child element of every request rule, whatever its tag.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//request/*", XMLUtil.parse(xml), XPathConstants.NODESET);
		List<String> rules = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element rule = (Element) nodes.item(i);
			Element request = (Element) rule.getParentNode();
			// getAttribute gives an empty string for a missing attribute, so rules without a regex
			// or max-len still make comparable strings.
			rules.add(String.join(" ", request.getAttribute("path"), request.getAttribute("method"), rule.getTagName(),
					rule.getAttribute("name"), rule.getAttribute("type"), rule.getAttribute("regex"), rule.getAttribute("max-len")));
		}
		// Sorted so the comparison ignores the order the rules were printed in.
		Collections.sort(rules);
		return rules;
	}

	/**
	 * Converter fixture: one configuration, a named regexp policy, a jsonobject policy, and a post
	 * /login rule with a param that refers to the regexp policy through a regexp-list, an int
	 * param with max-len 4, and a header.
	 */
	private static final String POLICY = "<waf><configurations><configuration name=\"capture.all.errors\" value=\"true\"/></configurations><policies>"
			+ "<regexp-policy name=\"word\" value=\"[a-z]+\"/>"
			+ "<jsonobject-policy name=\"user\"><jsonobject><key name=\"age\" type=\"int\"/></jsonobject></jsonobject-policy>"
			+ "<protocol-http-policy name=\"app\"><requests><request path=\"/login\" method=\"post\">"
			+ "<param name=\"user\" type=\"string\"><regexp-list><regexp policy=\"word\"/></regexp-list></param><param name=\"pin\" type=\"int\" max-len=\"4\"/>"
			+ "<header name=\"accept\" type=\"string\"/></request></requests></protocol-http-policy></policies></waf>";

	@Test
	void convertsToTheOlderFormatAndBackKeepingUrlsParamsAndRegexes() throws Exception {
		Logger logger = Logger.getLogger(WAFNGXMLConverter.class.getName());
		String[] old = new String[1];
		// A lambda cannot assign a local variable, so the converted text leaves through a
		// one-element array.
		List<String> info = messages(logger, () -> old[0] = toOld(WAFNGXMLConverter.VERBOSE.INFO));
		assertEquals(1, count(old[0], "/security/configurations/configuration[@name='capture.all.errors']"), old[0]);
		assertEquals(1, count(old[0], "/security/urls/url[@path='/login'][@method='post']/param[@name='pin'][@type='int'][@max-len='4']"), old[0]);
		assertEquals(2, count(old[0], "/security/urls/url/param"), old[0]);
		assertEquals(1, count(old[0], "/security/regexes/regex[@name='word'][@value='[a-z]+']"), old[0]);
		// The header, the jsonobject policy and the regexp-list have no place in the older format
		// and are left out.
		assertEquals(0, count(old[0], "//header | //jsonobject-policy | //regexp-list"), old[0]);

		// INFO logs both converted and left-out items; WARNING below logs only left-out items;
		// NONE logs nothing at all.
		assertTrue(info.contains("converted: param pin") && info.contains("left out: request/header accept") && info.contains("left out: policies/jsonobject-policy user"), info.toString());
		List<String> warning = messages(logger, () -> toOld(WAFNGXMLConverter.VERBOSE.WARNING));
		assertTrue(warning.contains("left out: request/header accept") && warning.stream().noneMatch(m -> m.startsWith("converted")), warning.toString());
		assertEquals(List.of(), messages(logger, () -> toOld(WAFNGXMLConverter.VERBOSE.NONE)));

		// Converting the older text back and loading it must give a working policy that still
		// holds the int param with its max-len and the "word" regexp policy.
		String back = WAFNGXMLConverter.toWAFNGXML(XMLUtil.parse(old[0]), WAFNGXMLConverter.VERBOSE.NONE);
		String reloaded = PolicyFixture.load("converted-back", back).toXML();
		assertEquals(1, count(reloaded, "//protocol-http-policy/requests/request[@path='/login'][@method='post']/param[@name='pin'][@type='int'][@max-len='4']"), reloaded);
		assertEquals(1, count(reloaded, "//regexp-policy[@name='word'][@value='[a-z]+']"), reloaded);
		// Only the two params come back; the left-out header does not.
		assertEquals(2, count(reloaded, "//request/param"), reloaded);
	}

	/**
	 * Wraps checked exceptions in AssertionError so the call can run inside the Runnable that
	 * messages() takes.
	 */
	private static String toOld(WAFNGXMLConverter.VERBOSE verbose) {
		try {
			return WAFNGXMLConverter.toOldSecurityXML(POLICY, verbose);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void mainPrintsAPolicyFileInTheOlderFormat() throws Exception {
		File policy = write(Files.createTempDirectory("waf-policy"), "security-app.xml", POLICY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped for an auto-flushing buffer and restored in finally, so a failure
		// cannot leave the real stdout redirected.
		System.setOut(new PrintStream(out, true));
		try {
			// The arguments are the policy file path and the verbosity name "none".
			WAFNGXMLConverter.main(new String[] { policy.getPath(), "none" });
		} finally {
			System.setOut(stdout);
		}
		// The printed text must equal the direct conversion and hold none of the newer <waf> root.
		assertEquals(toOld(WAFNGXMLConverter.VERBOSE.NONE).trim(), out.toString().trim());
		assertFalse(out.toString().contains("<waf>"));
	}
}
