/*
 * Checked exception that keeps its message in its own field and returns it from getMessage.
 */
package com.dalnemex.tinyterm;

public class CenCustomException extends Exception {

	private static final long serialVersionUID = 3501527139933235757L;
	private String message;
	
	CenCustomException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
