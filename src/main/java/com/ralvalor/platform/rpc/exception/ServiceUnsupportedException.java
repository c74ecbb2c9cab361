/*
 * Unchecked exception that carries only a message, so methods may throw it without declaring it.
 */
package com.ralvalor.platform.rpc.exception;

/**
 * 不支持的服务调用方式
 */
public class ServiceUnsupportedException extends RuntimeException {
	public ServiceUnsupportedException(String message) {
		super(message);
	}
}
