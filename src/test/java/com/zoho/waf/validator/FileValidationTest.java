/*
 * Builds a one-request HTTP policy with three file rules and checks uploaded parts against them
 * through Validator.validateObject. load runs once before all tests and fills the shared files
 * map, keyed by file field name. part builds a disk-backed commons-fileupload item and wraps it as
 * a WAFApplicationPart. refused looks the rule up by the part's own field name, so the field
 * passed to part picks the rule that applies. Each test passes one good part and then shows which
 * error code each kind of mismatch raises.
 */
package com.zoho.waf.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.http.rule.HTTPPolicy;
import com.zoho.waf.rule.FileRule;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.Part;
import com.zoho.waf.util.WAFApplicationPart;
import com.zoho.waf.util.error.ErrorCode;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileValidationTest {

	/**
	 * Bytes uploaded as the avatar image; the tests expect the avatar rule's media-type check to
	 * accept them as image/png, whatever type the part declares.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R' };
	/**
	 * Set once in load and read by every test; it holds the file rules of the only request rule,
	 * keyed by field name.
	 */
	private static Map<String, FileRule> files;

	@BeforeAll
	static void load() throws Exception {
		// The bare file rule has no name child, so a part checked against it fails at the name
		// step with a rule error rather than an input error.
		HTTPPolicy app = (HTTPPolicy) PolicyFixture.load("file", "<waf><policies><protocol-http-policy name=\"app\"><requests><request path=\"/upload\" method=\"post\">"
				+ "<file name=\"avatar\"><name type=\"string\" regex=\"[a-z]+\\.png\"/><media-type type=\"string\" value=\"image/png\"/></file>"
				+ "<file name=\"note\"><name type=\"string\" regex=\"[a-z]+\\.txt\"/><media-type type=\"string\" value=\"text/plain\"/>"
				+ "<content type=\"string\" regex=\"[a-z ]+\"/></file>"
				+ "<file name=\"bare\"/>"
				+ "</request></requests></protocol-http-policy></policies></waf>").getPolicy(Policy.POLICY_TYPE.HTTP, "app");
		// The policy defines a single request, so index 0 is the POST /upload request.
		files = app.requestRules.get(0).getFileRules();
	}

	/** An uploaded part as MultipartParser builds it: a commons-fileupload disk item. */
	private static Part part(String field, String fileName, String declaredType, byte[] bytes) throws Exception {
		// The false argument marks the item as a file rather than a form field; the declared type
		// is only what the client claims, and the media-type test shows it is not what gets
		// checked.
		FileItem item = new DiskFileItemFactory().createItem(field, declaredType, false, fileName);
		// The stream is closed before the item is wrapped, so the item holds every byte written.
		try (OutputStream out = item.getOutputStream()) {
			out.write(bytes);
		}
		return new WAFApplicationPart(item, new File(System.getProperty("java.io.tmpdir")));
	}

	private static void refused(Part part, ErrorCode code) {
		// The rule comes from the part's field name, so a field with no rule would pass null as
		// the rule.
		ValidationException e = assertThrows(ValidationException.class, () -> Validator.validateObject(part, files.get(part.getName())));
		// The exception message is shown when the codes differ.
		assertEquals(code, e.getErrorCode(), e.getMessage());
	}

	@Test
	void fileCheckedForItsName() throws Exception {
		Part good = part("avatar", "me.png", "image/png", PNG);
		CleanResult result = Validator.validateObject(good, files.get("avatar"));
		assertTrue(result.isClean());
		// A clean file result hands back the very Part it was given as its parsed object.
		assertSame(good, result.getParsedObject());
		// Same bytes and declared type; only the name fails the [a-z]+\.png regex.
		refused(part("avatar", "me.exe", "image/png", PNG), ValidatorErrorCode.ERROR_INPUT_FILE_NAME_VALIDATION_EXCEPTION);
		// bare has no name rule, so the code is a RuleErrorCode, not a ValidatorErrorCode.
		refused(part("bare", "me.png", "image/png", PNG), RuleErrorCode.ERROR_RULE_FILE_NAME_RULE_NOT_FOUND);
	}

	@Test
	void mediaTypeIsDetectedFromTheBytesNotTheDeclaredType() throws Exception {
		// Declared text/plain, but the image bytes still satisfy the image/png rule.
		assertTrue(Validator.validateObject(part("avatar", "me.png", "text/plain", PNG), files.get("avatar")).isClean());
		// Declared image/png, but plain-text bytes fail the media-type check.
		refused(part("avatar", "me.png", "image/png", "plain text".getBytes(StandardCharsets.UTF_8)), ValidatorErrorCode.ERROR_INPUT_FILE_MEDIATIYPE_VALIDATION_EXCEPTION);
	}

	@Test
	void optionalContentRule() throws Exception {
		assertTrue(Validator.validateObject(part("note", "a.txt", "text/plain", "hello world".getBytes(StandardCharsets.UTF_8)), files.get("note")).isClean());
		// Capitals and the ! fail the [a-z ]+ content regex, although the name and media type
		// pass.
		refused(part("note", "a.txt", "text/plain", "Hello World!".getBytes(StandardCharsets.UTF_8)), ValidatorErrorCode.ERROR_INPUT_FILE_CONTENT_VALIDATION_EXCEPTION);
	}
}
