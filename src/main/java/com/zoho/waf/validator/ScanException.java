/*
 * Exception carrying an error code and an optional cause. The cause constructor passes null as the
 * clean result.
 */
package com.zoho.waf.validator;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class ScanException extends GeneralException {

  public ScanException(ErrorCode errorCode) {
    super(errorCode);
  }

  public ScanException(ErrorCode errorCode, Throwable e) {
    super(errorCode, e, null);
  }

}
