/*
 * Provides static helpers that log at INFO, WARNING or SEVERE through a java.util.logging Logger
 * supplied by the caller. Every public overload reaches the five-argument log method. That method
 * builds a LogRecord with the parameters and attaches the exception only in development mode. It
 * then sets the record's source to the first calling frame outside this class and hands the record
 * to the logger. Parameters fill MessageFormat-style {n} placeholders when the handler's formatter
 * formats the message.
 */
package com.zoho.waf.util.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {
	/**
	 * Read once when the class initializes. parseBoolean is true only for "true", ignoring case,
	 * so an unset property means false, and later changes to the property have no effect.
	 */
	private static boolean isDevelopmentMode = Boolean.parseBoolean(System.getProperty("development.mode"));
	
	public static void infoLog(Logger logger, String message) {
		log(logger, Level.INFO, message);
	}
	
	/**
	 * The single object is wrapped in an array so that it fills {0}.
	 */
	public static void infoLog(Logger logger, String message, Object object) {
		log(logger, Level.INFO, message, new Object[] { object });
	}
	
	public static void infoLog(Logger logger, String message, Object[] object) {
		log(logger, Level.INFO, message, object);
	}
	
	public static void infoLog(Logger logger, String message, Object[] object, Exception exception) {
		log(logger, Level.INFO, message, object, exception);
	}
	
	public static void warningLog(Logger logger, String message) {
		log(logger, Level.WARNING, message);
	}
	
	public static void warningLog(Logger logger, String message, Object object) {
		log(logger, Level.WARNING, message, new Object[] { object });
	}
	
	public static void warningLog(Logger logger, String message, Object[] object) {
		log(logger, Level.WARNING, message, object);
	}
	
	public static void warningLog(Logger logger, String message, Object[] object, Exception exception) {
		log(logger, Level.WARNING, message, object, exception);
	}
	
	public static void severeLog(Logger logger, String message) {
		log(logger, Level.SEVERE, message);
	}
	
	public static void severeLog(Logger logger, String message, Object object) {
		log(logger, Level.SEVERE, message, new Object[] { object });
	}
	
	public static void severeLog(Logger logger, String message, Object[] object) {
		log(logger, Level.SEVERE, message, object);
	}
	
	public static void severeLog(Logger logger, String message, Object[] object, Exception exception) {
		log(logger, Level.SEVERE, message, object, exception);
	}
	
	private static void log(Logger logger, Level level, String message) {
		log(logger, level, message, null);
	}
	
	private static void log(Logger logger, Level level, String message, Object[] object) {
		log(logger, level, message, object, null);
	}
	
	private static void log(Logger logger, Level level, String message, Object[] object, Exception exception) {
		LogRecord lr = new LogRecord(level, message);
		if(object != null) {
			lr.setParameters(object);
		}
		// Outside development mode the exception is dropped, so records carry only the message and
		// parameters.
		if(isDevelopmentMode) {
			lr.setThrown(exception);
		}
		// Setting the source here makes records name the code that called Log, not Log itself.
		inferCaller(lr);
        logger.log(lr);
	}
	
	/**
	 * Scans the stack from the top and skips frames such as Thread.getStackTrace until the first
	 * Log frame. It then takes the first frame that is neither a Log frame nor a reflection frame.
	 * For example, [Thread.getStackTrace, Log.inferCaller, Log.log, Log.log, Log.infoLog, Foo.bar]
	 * gives Foo.bar. If no frame qualifies, the source stays unset.
	 */
	private static void inferCaller(LogRecord lr) {
		boolean lookingForLogger = true;
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int depth = trace.length;
		for (int ix = 0; ix < depth; ix++) {
			StackTraceElement frame = trace[ix];
			String cname = frame.getClassName();
			boolean isLoggerImpl = isLoggerImplFrame(cname);
			if (lookingForLogger) {
				// Skip all frames until we have found the first logger frame.
				if (isLoggerImpl) {
					lookingForLogger = false;
				}
			} else {
				if (!isLoggerImpl) {
					// skip reflection call
					if (!cname.startsWith("java.lang.reflect.") && !cname.startsWith("sun.reflect.")) {
						// We've found the relevant frame.
						lr.setSourceClassName(cname);
						lr.setSourceMethodName(frame.getMethodName());
						return;
					}
				}
			}
		}
	}

	private static boolean isLoggerImplFrame(String cname) {
		// Exact name match, so it must equal this class's fully qualified name. If it does not
		// match, no frame is ever treated as a logger frame and no source is set.
		return cname.equals("com.zoho.waf.util.log.Log");
	}
}
