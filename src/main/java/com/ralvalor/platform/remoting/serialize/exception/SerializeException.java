/*
 * Checked exception that ProtocolData uses to wrap I/O, class-loading and cast failures.
 */
package com.ralvalor.platform.remoting.serialize.exception;

/**
 * 序列化或反序列化失败
 */
public class SerializeException extends Exception {
	public SerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
