/*
 * Serializable call description carried as a ProtocolData body. parameterTypes and arguments are
 * matched by index, and both arrays are kept as given, without copying.
 */
package com.ralvalor.platform.rpc;

import java.io.Serializable;

/**
 * 远程调用请求：要调用的服务接口、方法及参数
 */
public class RpcInvocation implements Serializable {
	private final String interfaceName;
	private final String methodName;
	/**
	 * Class objects serialize by name, so each type must be loadable on the receiving side.
	 */
	private final Class<?>[] parameterTypes;
	private final Object[] arguments;
	
	public RpcInvocation(String interfaceName, String methodName, Class<?>[] parameterTypes, Object[] arguments) {
		this.interfaceName = interfaceName;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
		this.arguments = arguments;
	}
	
	public String getInterfaceName() {
		return interfaceName;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}
	
	public Object[] getArguments() {
		return arguments;
	}
}
