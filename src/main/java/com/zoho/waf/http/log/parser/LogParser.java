/*
 * Drives a log parser: for each record that hasNextLog reports, impartTo fills a fresh request and
 * response and feeds them to the filter.
 */
package com.zoho.waf.http.log.parser;

import com.zoho.waf.http.log.WAFLogFilter;
import com.zoho.waf.http.log.WAFLogRequest;
import com.zoho.waf.http.log.WAFLogResponse;

public abstract class LogParser<T> {
	private final String input;

	public LogParser(String input) {
		super();
		this.input = input;
	}

	public String getInput() {
		return input;
	}

	protected abstract boolean hasNextLog();

	protected abstract T nextLog();

	protected abstract void impartTo(T logRecord, WAFLogRequest wafLogRequest, WAFLogResponse wafLogResponse);

	public void impartTo(WAFLogFilter wafLogFilter) {
		while (hasNextLog()) {
			WAFLogRequest logRequest = new WAFLogRequest();
			WAFLogResponse logResponse = new WAFLogResponse();
			// nextLog is only called right after hasNextLog returned true, and subclasses may rely
			// on that to cache the record.
			impartTo(nextLog(), logRequest, logResponse);
			wafLogFilter.feed(logRequest, logResponse);
		}

	}

	public enum LOG_PARSER_TYPE {
		ME_ELFF, ZOHO_JSON, ZOHO_CSV;
	}

}
