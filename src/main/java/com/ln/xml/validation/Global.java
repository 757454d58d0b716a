/*
 * Holds the error message from the latest file check, shared between the validator's methods.
 */
package com.ln.xml.validation;

public class Global {
	public static String EXCEPTION = "";
}
