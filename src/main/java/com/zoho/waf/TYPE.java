/*
 * Lists value types, gives SHORT through DOUBLE an ascending precedence from 0 to 4, and
 * classifies which types count as primitive.
 */
package com.zoho.waf;

// Only the numeric types carry a precedence; all others keep -1
public enum TYPE {
	BOOLEAN,
	INTEGER,
	SHORT(0),
	INT(1),
	LONG(2),
	FLOAT(3),
	DOUBLE(4),
	BIGINT,
	STRING,
	JSONOBJECT,
	JSONARRAY,
	IP,
	MEDIA_TYPE,
	FILE,
	MULTIPART,
	CSS,
	CSSPROPERTY,
	HTML,
	REGEX;

	private int precedence = -1;

	private TYPE() {

	}

	private TYPE(int priority) {
		precedence = priority;
	}
	public int getPrecedence() {
		return precedence;
	}
	/**
	 * True for the eleven listed cases, which include STRING, IP and REGEX as well as numbers; a
	 * null argument throws NullPointerException in the switch.
	 */
	public static boolean isPrimitiveType(TYPE type) {
		switch(type) {
			case BIGINT :
			case BOOLEAN :
			case SHORT:
			case INT:
			case LONG:
			case DOUBLE :
			case FLOAT :
			case INTEGER:
			case IP :
			case STRING :
			case REGEX :{
				return true;
			}
			default : return false;
		}
	}
}
