/*
 * Serves the error page mapped at /waferror and writes a JSON body describing the validation
 * failure that led there. Each HTTP verb handler delegates to processError. processError wraps the
 * request in an ErrorRequest, sets the response status from its error code and prints its JSON.
 * When the request carries no exception, or anything throws, it prints
 * GeneralErrorCode.UNKNOWN_ERROR instead.
 */
package com.zoho.waf.http.servlet.error;

import com.zoho.waf.util.error.GeneralErrorCode;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@WebServlet("/waferror")
public class ErrorServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(ErrorServlet.class.getName());
	private static final long serialVersionUID = 3097841081034351288L;
	/**
	 * Read from the development.mode system property on the first error and cached in a static for
	 * the life of the class, so changing the property later has no effect.
	 */
	private static Boolean developmentMode = null;

	private void processError(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		try {
			ErrorRequest errorRequest = new ErrorRequest(request);

			if (developmentMode == null) {
				String devMode = System.getProperty("development.mode");
				// parseBoolean is true only for "true" in any case, so a missing property or any
				// other text leaves development mode off.
				if (Boolean.parseBoolean(devMode)) {
					developmentMode = true;
				} else {
					developmentMode = false;
				}
			}

			// Without a usable exception the status code is left unchanged and only the generic
			// unknown-error text is written.
			if (!errorRequest.isExceptionRequest()) {
				response.getWriter().println(GeneralErrorCode.UNKNOWN_ERROR);
				return;
			}
			if (developmentMode) {
				// The full cause is logged only in development mode; otherwise errors reach the
				// client without a server log entry.
				LOGGER.log(Level.SEVERE, "Error Cause : ", errorRequest.getCause());
			}
			response.setStatus(errorRequest.getStatusCode());

			JSONObject result = errorRequest.getResponse();
			if (result != null) {
				response.getWriter().println(result);
				return;
			}
		} catch (Throwable e) {
			// Should not be occurred at any time
			LOGGER.log(Level.SEVERE, "*** IMPORTANT *** Should not be occurred at any time. Unknown Error : ", e);
		}
		// Every successful path returns earlier, so this runs after a caught Throwable, and any
		// status already set is kept.
		response.getWriter().println(GeneralErrorCode.UNKNOWN_ERROR);
	}

	/**
	 * All six verb overrides route to processError, so the error page answers whatever method the
	 * forwarded request used.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processError(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processError(request, response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processError(request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processError(request, response);
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processError(request, response);
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processError(request, response);
	}
}
