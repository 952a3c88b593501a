/*
 * Declares a final checked exception that carries only a message, which callers must catch or
 * declare.
 */
package com.melrorix.sharif.common;

public final class ReedSolomonException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReedSolomonException(String msg)
	{
	    super(msg);
	}
}
