/*
 * Shows a provider and a raw-socket consumer in one process. main exports GreetingServiceImpl
 * through a Spring context, starts the Netty provider on the port given in args[0], then calls
 * greet once for each remaining argument and prints either the value or the cause of the returned
 * exception. The tests reuse send and call as their client; both speak Netty's object stream
 * framing directly.
 */
package com.ralvalor.platform.rpc.provider.example;

import com.ralvalor.platform.remoting.protocol.ProtocolData;
import com.ralvalor.platform.rpc.RemoteService;
import com.ralvalor.platform.rpc.RpcInvocation;
import com.ralvalor.platform.rpc.provider.ProviderStarter;
import com.ralvalor.platform.rpc.provider.spring.RemotingServiceBeanPostProcessor;

import io.netty.handler.codec.serialization.ObjectDecoderInputStream;
import io.netty.handler.codec.serialization.ObjectEncoderOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.remoting.support.RemoteInvocationResult;

import java.net.Socket;

/**
 * 示例：暴露一个服务，启动服务提供者，再以消费者身份通过socket调用
 * 参数：端口号 名字...
 */
public class ProviderExample {
	
	@RemoteService
	public interface GreetingService {
		String greet(String name);
	}
	
	public static class GreetingServiceImpl implements GreetingService {
		@Override
		public String greet(String name) {
			// A null, empty or whitespace name such as " " is rejected, and the exception reaches
			// the caller inside the RemoteInvocationResult.
			if(StringUtils.isBlank(name)) {
				throw new IllegalArgumentException("名字不能为空");
			}
			return "你好, " + name;
		}
	}
	
	/**
	 * 在一个新连接上依次发送请求，返回读到的第一个响应
	 */
	public static ProtocolData send(int port, ProtocolData... requests) throws Exception {
		try(Socket socket = new Socket("127.0.0.1", port)) {
			ObjectEncoderOutputStream out = new ObjectEncoderOutputStream(socket.getOutputStream());
			for(ProtocolData request : requests) {
				out.writeObject(request);
			}
			out.flush();
			// Only the first response is read; the socket then closes, so responses to any later
			// requests are discarded.
			return (ProtocolData) new ObjectDecoderInputStream(socket.getInputStream()).readObject();
		}
	}
	
	public static RemoteInvocationResult call(int port, String interfaceName, String methodName, Object argument) throws Exception {
		// Declares one String parameter to match greet(String).
		RpcInvocation invocation = new RpcInvocation(interfaceName, methodName,
			new Class<?>[] {String.class}, new Object[] {argument});
		return send(port, ProtocolData.createRequest(invocation, true)).getBody(RemoteInvocationResult.class);
	}
	
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(RemotingServiceBeanPostProcessor.class);
		context.registerBean(GreetingServiceImpl.class);
		context.refresh();
		try {
			ProviderStarter.NETTY.setMaxWorkThread(2).start("127.0.0.1", port);
			for(int i = 1; i < args.length; i++) {
				RemoteInvocationResult result = call(port, GreetingService.class.getName(), "greet", args[i]);
				System.out.println(null != result.getException() ? result.getException().getCause() : result.getValue());
			}
		} finally {
			// Runs even when a call fails, so the port and the context are always released.
			ProviderStarter.shutdown();
			context.close();
		}
	}
}
