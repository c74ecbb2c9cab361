/*
 * Wraps one service bean in a Spring remote-invocation exporter and runs decoded invocations
 * against it, answering "$echo" itself without touching the service.
 */
package com.ralvalor.platform.rpc.provider.exporter;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;
import org.springframework.remoting.support.RemoteInvocationResult;

public class ServiceExporter 
	extends RemoteInvocationBasedExporter 
	implements InitializingBean
{

	/** 被代理的对象 */
	private Object proxy;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Must run before invoke, otherwise proxy is null when invokeAndCreateResult is called.
		this.proxy = getProxyForService();
	}
	
	public RemoteInvocationResult invoke(RemoteInvocation invocation) {
		if(invocation.getMethodName().equals("$echo")) {
			// Returns the first argument unchanged, so an echo call needs at least one argument.
			return new RemoteInvocationResult(invocation.getArguments()[0]);
		}
		return invokeAndCreateResult(invocation, this.proxy);
	}
}
