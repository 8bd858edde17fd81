/*
 * Checked exception declared by processResult, carrying only a message string.
 */
package com.gartevo.hbase.calserver.exceptions;

public class ResultProcessException extends Exception {
	public ResultProcessException(String str) {
		super(str);
	}
}
