package com.zoho.waf.http.log.parser;

import com.zoho.waf.http.log.WAFLogRequest;
import com.zoho.waf.http.log.WAFLogResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

public class ManageEngineELFFLogParser extends LogParser<String> {

	// #Fields: cs-uri r-port bytes date time cs-method c-ip s-ip
	// cs-ssl-cipher cs-ssl-version time-taken sc-status s-server
	// sc-bytes x-P(all) cs(all) /ntuser/searchcomp.pro
	// -1 982 20200117 125346 HTTPS x.x.x.x x.x.x.x redacted redacted 4 200
	// ME_ADSELFSERVICE+/ 982 {sid: redacted, rname: redacted, domain:
	// redacted} {content-length: 208, transfer-encoding: chunked, host:
	// redacted}

	private enum ACCESS_FIELD_TYPE {
		REQUEST_URI("cs-uri-stem", (wafLogRequest, wafLogResponse, value) -> {
			int indexOfQuery = value.indexOf('?'); // TODO not very sure URI stem includes
													// query param
			if (indexOfQuery != -1) {
				value = value.substring(0, indexOfQuery);
			}
			wafLogRequest.requestURI = value;
		}),
		/**
		 * cs-uri reuses the cs-uri-stem setter, so its query part is stripped too. When both
		 * columns exist, the later one in the record wins.
		 */
		REQUEST_URI_WITH_QUERY("cs-uri", REQUEST_URI.getAccessField()), METHOD("cs-method",
				(wafLogRequest, wafLogResponse, value) -> wafLogRequest.method = value),
		REMOTE_IP("c-ip", (wafLogRequest, wafLogResponse, value) -> wafLogRequest.remoteAddr = value),
		SERVER_NAME("s-ip", (wafLogRequest, wafLogResponse, value) -> wafLogRequest.serverName = value),
		PARAMETERS("x-P(all)", (wafLogRequest, wafLogResponse, value) -> wafLogRequest.parameters = toMap(value)),
		HEADERS("cs(all)", (wafLogRequest, wafLogResponse, value) -> wafLogRequest.headers = toMap(value));

		private final AccessField accessField;
		private final String logFormatFieldName;

		private ACCESS_FIELD_TYPE(String logFormatFieldName, AccessField accessField) {
			this.accessField = accessField;
			this.logFormatFieldName = logFormatFieldName;
		}

		/**
		 * Expects a braced list such as "{sid: a, host: b%20c}", which gives {sid=[a], host=[b
		 * c]}. Entries split on ", " and at the first colon. A repeated key keeps its last value. An
		 * entry without a colon, such as the one empty entry of "{}", is skipped.
		 */
		static Map<String, List<String>> toMap(String value) {

			Map<String, List<String>> map = new HashMap<>();
			value = value.substring(1, value.length() - 1);// removing "{}"
			String[] keyAndValues = value.split(", ");
			for (String entry : keyAndValues) {
				int indexOfColon = entry.indexOf(':');
				if (indexOfColon == -1) {
					continue;
				}
				String entryName = urlDecode(entry.substring(0, indexOfColon).trim());
				String entryValue = urlDecode(entry.substring(indexOfColon + 1).trim());
				map.put(entryName, Arrays.asList(entryValue));
			}
			return map;
		}

		/**
		 * Null and empty values come back unchanged. Decoding also turns '+' into a space.
		 */
		static String urlDecode(String encodedValue) {
			if (encodedValue != null && !encodedValue.isEmpty()) {
				try {
					// UTF-8 is a required charset, so the catch is not expected to run.
					return URLDecoder.decode(encodedValue, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
			return encodedValue;
		}

		public AccessField getAccessField() {
			return accessField;
		}

		String getLogFormatFieldName() {
			return logFormatFieldName;
		}

	}

	private interface AccessField {
		void set(WAFLogRequest wafLogRequest, WAFLogResponse wafLogResponse, String value);
	}

	private final Scanner scanner;
	private final Map<Integer, AccessField> indexToAccessField = new HashMap<>();
	private String nextLine;

	public ManageEngineELFFLogParser(String input) {
		this(null, input);
	}

	public ManageEngineELFFLogParser(String logFormat, String input) {
		super(input);
		this.scanner = new Scanner(input);

		// Without an explicit format, the first input line must start with "#Fields: ". Otherwise
		// that line is consumed and requireNonNull throws NullPointerException.
		if (logFormat == null) {
			if (this.scanner.hasNextLine()) {
				String fieldsLine = this.scanner.nextLine();
				if (fieldsLine.startsWith("#Fields: ")) {
					logFormat = fieldsLine.substring("#Fields:".length() + 1).trim();
				}
			}
		}
		Objects.requireNonNull(logFormat, "Log format must not be null");
		// Column positions are counted on single spaces. Format fields with no matching
		// ACCESS_FIELD_TYPE are skipped.
		List<String> logFormatFields = Arrays.asList(logFormat.split(" "));
		for (ACCESS_FIELD_TYPE accessFieldType : ACCESS_FIELD_TYPE.values()) {
			int indexOfLogFormatField = logFormatFields.indexOf(accessFieldType.getLogFormatFieldName());
			if (indexOfLogFormatField != -1) {
				this.indexToAccessField.put(Integer.valueOf(indexOfLogFormatField), accessFieldType.getAccessField());
			}
		}
	}

	@Override
	protected boolean hasNextLog() {
		// Each call consumes lines, so calling it twice skips a record. Every '#' line is dropped,
		// including a later #Fields line, which does not remap columns. Empty lines are returned
		// as records.
		nextLine = null;
		while (scanner.hasNextLine()) {
			nextLine = scanner.nextLine();
			if (nextLine.startsWith("#")) {
				// considering all metric lines to be starting by '#'
				nextLine = null;
				continue;
			}
			break;
		}
		return nextLine != null;
	}

	@Override
	protected String nextLog() {
		return nextLine;
	}

	@Override
	protected void impartTo(String logRecord, WAFLogRequest wafLogRequest, WAFLogResponse wafLogResponse) {
		int noOfFields = 0;
		StringBuilder sb = new StringBuilder();
		boolean insideCurlyBraces = false;
		for (int characterIndex = 0; characterIndex <= logRecord.length(); characterIndex++) {
			// A space outside braces ends a field. Inside braces, spaces are kept, and the braces
			// themselves stay in the value for toMap to strip. Braces do not nest: the first '}'
			// closes. A "-" value leaves the request field unset. The end of the record ends the
			// last field as a space does.
			char character = characterIndex < logRecord.length() ? logRecord.charAt(characterIndex) : ' ';
			if (character == '{') {
				insideCurlyBraces = true;
			} else if (character == '}') {
				insideCurlyBraces = false;
			} else if (insideCurlyBraces || character != ' ') {
			} else {
				AccessField accessElement = getAccessElement(noOfFields);
				if (accessElement != null) {
					String value = sb.toString();
					if (!value.equals("-")) {
						accessElement.set(wafLogRequest, wafLogResponse, value);
					}
				}
				sb = new StringBuilder();
				noOfFields++;
				continue;
			}
			sb.append(character);

		}

	}

	private AccessField getAccessElement(int indexOfLogFormatField) {
		return indexToAccessField.get(indexOfLogFormatField);
	}

}
