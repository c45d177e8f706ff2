/*
 * Declares two constant modes, control and learning, with no fields or methods.
 */
package com.zoho.waf;

public enum Mode {
	control,
	learning
}
