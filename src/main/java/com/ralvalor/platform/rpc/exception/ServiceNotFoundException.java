/*
 * Checked exception that carries only a message and no cause.
 */
package com.ralvalor.platform.rpc.exception;

/**
 * 请求的服务未找到
 */
public class ServiceNotFoundException extends Exception {
	public ServiceNotFoundException(String message) {
		super(message);
	}
}
