/*
 * Exception raised when input cannot be parsed into the type a rule expects. Each constructor
 * passes its error code, optional cause or message arguments, and clean result to
 * GeneralException.
 */
package com.zoho.waf.validator;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class ParseException extends GeneralException {

  public ParseException(ErrorCode errorCode, CleanResult result) {
    super(errorCode, result);
  }
  
  public ParseException(ErrorCode errorCode, Throwable e, CleanResult result) {
    super(errorCode, e, result);
  }

  public ParseException(ErrorCode errorCode, Object[] messageArgs, CleanResult result) {
    super(errorCode, messageArgs, result);
  }

}
