/*
 * Checked exception that carries only a message; ResourceService wraps any database error in it
 * and keeps just that error's message.
 */
package com.fendavik.exception;

/**
 * 资源服务的受检异常
 */
public class FendavikException extends Exception {

	private static final long serialVersionUID = 1L;

	public FendavikException() {
		super();
	}

	public FendavikException(String message) {
		super(message);
	}
}
