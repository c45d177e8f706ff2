/*
 * Carries a validation failure as a GeneralException, adding the name of the component it belongs
 * to and two ways of walking the cause chain.
 */
package com.zoho.waf.validator;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class  ValidationException extends GeneralException{

	
	private String componentName;

	private GeneralException rootCauseException;
	
	public ValidationException(ErrorCode errorCode) {
		this(errorCode,null);
	}

	public ValidationException(ErrorCode errorCode, CleanResult cleanResult) {
		super(errorCode,cleanResult);
	}
	
	public ValidationException(ErrorCode errorCode, Object[] args, CleanResult cleanResult) {
		super(errorCode,args,cleanResult);
	}

	/**
	 * The (String) cast picks the message overload of the parent constructor, so only the
	 * component name is set here and no message text.
	 */
	public ValidationException(ErrorCode errorCode, String componentName, CleanResult cleanResult) {
		super(errorCode,(String)null,cleanResult);
		this.componentName = componentName;
	}
	
	public ValidationException(ErrorCode errorCode, String message, String componentName, CleanResult cleanResult) {
		super(errorCode,message,cleanResult);
		this.componentName = componentName;
	}
	
	public ValidationException(ErrorCode errorCode,Object[] args, String componentName, CleanResult cleanResult) {
		super(errorCode,args,cleanResult);
		this.componentName = componentName;
	}

	public String getComponentName() {
		return componentName;
	}
	
	/**
	 * Returns this so a cause can be attached inline in a throw expression; initCause accepts only
	 * one cause per throwable.
	 */
	public ValidationException setCause(Throwable e) {
		this.initCause(e);
		return this;
	}
	
	/**
	 * Descends while each cause is itself a GeneralException and stops at the first cause of
	 * another type, so the result is the deepest GeneralException, possibly this one; the result
	 * is then cached in rootCauseException.
	 */
	public GeneralException getRootCause() {
		if(rootCauseException != null) {
			return rootCauseException;
		}
		GeneralException root = this;
		while( root != null && root.getCause() != null ) {
			if(root.getCause() instanceof GeneralException) {
				root = (GeneralException) root.getCause();
			}
			else {
				break;
			}
		}
		rootCauseException = root;
		return rootCauseException;
	}
	
	/**
	 * Unlike getRootCause, follows causes of any type down to the last one.
	 */
	public Throwable getRootCauseAsThrowable() {
		Throwable root = this;
		while( root.getCause() != null ) {
			root = root.getCause();
		}
		return root;
	}
}
