/*
 * Learns a WAF policy from recorded HTTP traffic. The constructor creates the root policy for an
 * identifier and puts it in learning mode. A parser then turns each log record into a request and
 * response pair and passes it to feed, where the validator updates that policy. The policy is
 * shared through WAFPolicy by identifier, so the call order is: construct, optionally init from a
 * file, parse or feed, generate the config, and close last, because close resets the policy for
 * the identifier.
 */
package com.zoho.waf.http.log;

import com.zoho.waf.http.HTTPWrapper;
import com.zoho.waf.http.log.parser.LogParser;
import com.zoho.waf.http.log.parser.ManageEngineELFFLogParser;
import com.zoho.waf.http.log.parser.ZohoJsonFormatParser;
import com.zoho.waf.http.validator.HttpValidator;
import com.zoho.waf.rule.Configuration;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.log.Log;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ParseException;
import com.zoho.waf.validator.ValidationException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class WAFLogFilter implements Closeable {

	private static final Logger LOGGER = Logger.getLogger(WAFLogFilter.class.getName());
	private String identifier;

	public WAFLogFilter(String identifier) throws RuleException, WAFPolicyException {
		this.identifier = identifier;
		WAFPolicy.initConfig(this.identifier, (Element) null);
		WAFPolicy wafPolicy = WAFPolicy.getRootConfig(identifier);
		// Sets learning mode on the policy just fetched, under the same identifier that feed and
		// the generate methods use.
		wafPolicy.setConfiguration(new Configuration("validation.mode", "learning"));

	}

	public void init(File file) throws RuleException, WAFPolicyException {
		WAFPolicy.initConfig(identifier, file);
	}

	/**
	 * Validation failures of one record are logged and swallowed, so a bad record does not stop
	 * the parse loop; the wait for learner tasks runs either way.
	 */
	public void feed(WAFLogRequest logRequest, WAFLogResponse logResponse) {
		HTTPWrapper httpWrapper = new HTTPWrapper(logRequest, logResponse);
		WAFPolicy wafPolicy = WAFPolicy.getRootConfig(identifier);
		try {
			CleanResult httpCleanResult = new CleanResult(httpWrapper, wafPolicy);
			HttpValidator validator = new HttpValidator(httpWrapper, wafPolicy, httpCleanResult);
			validator.validate(httpCleanResult);
		} catch (ValidationException | RuleException | ParseException e) {
			Log.severeLog(LOGGER, "Exception occurred while validating the request {0} : {1} , ReqContenttype : {2}", new Object[] {
					e.getMessage(), logRequest.getRequestURI(), logRequest.getContentType() });
		}
		try {
			// The rules learned from this record are in the policy before the next record, or the
			// printing of the policy, reads it.
			HttpValidator.awaitLearnerTasks();
		} catch (InterruptedException | ExecutionException e) {
			Log.severeLog(LOGGER, "Learning from the request {0} was not awaited : {1}", new Object[] { logRequest.getRequestURI(), e.getMessage() });
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for callers further up the stack to see.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}

	}

	public final void parse(LogParser.LOG_PARSER_TYPE parserType, InputStream content) {
		// loads the whole stream into memory and parses it
		parse(parserType,CommonUtil.convertInputStreamAsString(content));
	}

	/**
	 * Picks a parser by type and lets it feed its records to this filter in order, synchronously
	 * on the calling thread.
	 */
	public final void parse(LogParser.LOG_PARSER_TYPE parserType, String content) {
		LogParser<?> parser = null;
		switch (parserType) {
		case ME_ELFF:
			parser = new ManageEngineELFFLogParser(content);
			break;
		case ZOHO_JSON:
			parser = new ZohoJsonFormatParser(content);
			break;
		default:
			break;
		}
		if (parser != null) {
			parser.impartTo(this);
		}
	}

	/**
	 * Both generators read the live root policy, so calling them before close shows everything fed
	 * so far.
	 */
	public JSONObject generateWAFConfigAsJSON() {
		return WAFPolicy.getRootConfig(identifier).toJSON();
	}

	public String generateWAFConfigAsXML() {
		return WAFPolicy.getRootConfig(identifier).toXML();
	}

	@Override
	public void close() throws IOException {
		// Resets the policy held under this identifier, so generate the config before calling
		// this.
		WAFPolicy.reset(identifier);
	}
}
