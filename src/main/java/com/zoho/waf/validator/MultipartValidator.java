/*
 * Multipart validator that adds no behaviour and only passes its arguments to the Validator
 * constructor.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;

public class MultipartValidator extends Validator {

  public MultipartValidator(Object object, Rule rule, CleanResult parentCleanResult) {
    super(object, rule, parentCleanResult);
  }
}
