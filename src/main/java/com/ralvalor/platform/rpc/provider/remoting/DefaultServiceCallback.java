/*
 * Handles each incoming request by deserializing an RpcInvocation, finding the exporter by
 * interface name, rebuilding a Spring RemoteInvocation from the method name, parameter types and
 * arguments, and running it. The RemoteInvocationResult is then serialized into a response built
 * from the original request. Decode, lookup and missing-name failures are returned as results that
 * carry the exception rather than being thrown, so the remote caller receives them. Only
 * request-response calls are supported.
 */
package com.ralvalor.platform.rpc.provider.remoting;

import com.ralvalor.platform.remoting.IServerCallback;
import com.ralvalor.platform.remoting.protocol.ProtocolData;
import com.ralvalor.platform.remoting.serialize.exception.SerializeException;
import com.ralvalor.platform.rpc.RpcInvocation;
import com.ralvalor.platform.rpc.exception.ServiceNotFoundException;
import com.ralvalor.platform.rpc.exception.ServiceUnsupportedException;
import com.ralvalor.platform.rpc.provider.exporter.ServiceExporter;
import com.ralvalor.platform.rpc.provider.exporter.ServiceExporterPool;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * 基于netty的服务提供者处理器
 */
public class DefaultServiceCallback implements IServerCallback {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Override
	public ProtocolData callWithResponse(ProtocolData request) {
		// Each handled path below sets result before the response is built.
		RemoteInvocationResult result = null;
		
		// Declared outside the try so the not-found handler can log the name.
		String interfaceName = null;
		
		try {
			RpcInvocation invocation = request.getBody(RpcInvocation.class);
			
			interfaceName = invocation.getInterfaceName();
			// A null or blank name gets an IllegalArgumentException result and no lookup is made.
			if(StringUtils.isNotBlank(interfaceName)) {
				// exporter--服务对应的代理模块
				ServiceExporter exporter = ServiceExporterPool.getExporter(interfaceName);
		
				RemoteInvocation ri = new RemoteInvocation();
				ri.setMethodName(invocation.getMethodName());
				ri.setParameterTypes(invocation.getParameterTypes());
				ri.setArguments(invocation.getArguments());
				
				result = exporter.invoke(ri);
			} else {
				logger.error("请求中携带的attribute中缺少interfaceName");
				result = new RemoteInvocationResult(new IllegalArgumentException("请求中携带的attribute中缺少interfaceName"));
			}
		} catch (ServiceNotFoundException e) {
			logger.error("{}对应的的服务未找到", interfaceName);
			result = new RemoteInvocationResult(e);
		} catch (SerializeException e) {
			logger.error("从请求中解析要调用的服务信息失败", e);
			result = new RemoteInvocationResult(e);
		}
		
		// 尝试构造响应包数据
		try {
			// The response is created from the request so it can be matched to that request.
			return ProtocolData.createResponse(request, result);
		} catch (SerializeException e) {
			// 由于是在执行结果中获取到result，所以action地方的执行异常，在此处不会捕获到
			logger.error("基于动态代理执行结果构造响应结果时出错", e);
		}
		
		// Reached only when the result itself cannot be serialized, so no response data is
		// returned.
		return null;
	}

	@Override
	public void callWithoutResponse(ProtocolData request) {
		// One-way calls are always rejected with an exception.
		throw new ServiceUnsupportedException("暂不支持不需要响应的服务");
	}
}
