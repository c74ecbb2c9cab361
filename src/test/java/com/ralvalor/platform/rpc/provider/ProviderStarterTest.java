/*
 * Tests the provider end to end. A Spring context with the bean post processor exports annotated
 * service beans, ProviderStarter serves them over Netty on a fresh local port, and
 * ProviderExample's socket helpers act as the client. Each test starts from a new context and
 * server and afterwards shuts down every server and the context, so ports and exported services do
 * not carry over between tests.
 */
package com.ralvalor.platform.rpc.provider;

import com.ralvalor.platform.remoting.protocol.ProtocolData;
import com.ralvalor.platform.remoting.serialize.exception.SerializeException;
import com.ralvalor.platform.rpc.RemoteService;
import com.ralvalor.platform.rpc.RpcInvocation;
import com.ralvalor.platform.rpc.exception.ServiceNotFoundException;
import com.ralvalor.platform.rpc.provider.example.ProviderExample.GreetingService;
import com.ralvalor.platform.rpc.provider.example.ProviderExample.GreetingServiceImpl;
import com.ralvalor.platform.rpc.provider.exporter.ServiceExporterPool;
import com.ralvalor.platform.rpc.provider.spring.RemotingServiceBeanPostProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.remoting.support.RemoteInvocationResult;

import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import static com.ralvalor.platform.rpc.provider.example.ProviderExample.call;
import static com.ralvalor.platform.rpc.provider.example.ProviderExample.send;
import static org.junit.jupiter.api.Assertions.*;

public class ProviderStarterTest {
	private static final String GREETING = GreetingService.class.getName();
	
	/**
	 * First and Second carry the annotation and Plain does not, so Both checks that one bean
	 * exports several interfaces and skips the unannotated one.
	 */
	@RemoteService
	public interface First {
		Object unserializable();
	}
	
	@RemoteService
	public interface Second {
	}
	
	public interface Plain {
	}
	
	public static class Both implements First, Second, Plain {
		/**
		 * Returns a plain Object, which Java serialization rejects, to test a result that cannot
		 * be sent back.
		 */
		public Object unserializable() {
			return new Object();
		}
	}
	
	private GenericApplicationContext context = new GenericApplicationContext();
	private int port;
	
	@BeforeEach
	public void start() throws Exception {
		context.registerBean(RemotingServiceBeanPostProcessor.class);
		context.registerBean(GreetingServiceImpl.class);
		context.registerBean(Both.class);
		context.refresh();
		port = freePort();
		ProviderStarter.NETTY.setMaxWorkThread(2).start("127.0.0.1", port);
	}
	
	@AfterEach
	public void stop() {
		ProviderStarter.shutdown();
		context.close();
	}
	
	/**
	 * Lets the OS pick an unused port, then releases it so the server can bind it.
	 */
	private static int freePort() throws Exception {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	private static ProtocolData request(String interfaceName, String methodName, boolean twoWay, Object... arguments) throws Exception {
		return ProtocolData.createRequest(new RpcInvocation(interfaceName, methodName, new Class<?>[0], arguments), twoWay);
	}
	
	@Test
	public void exportsEachRemoteServiceInterfaceUntilContextCloses() throws Exception {
		assertNotNull(ServiceExporterPool.getExporter(First.class.getName()));
		assertNotNull(ServiceExporterPool.getExporter(Second.class.getName()));
		// Plain is implemented by Both but is not annotated, so no exporter may be registered for
		// it.
		assertThrows(ServiceNotFoundException.class, () -> ServiceExporterPool.getExporter(Plain.class.getName()));
		context.close();
		// Closing the context must unregister the exporters it created.
		assertThrows(ServiceNotFoundException.class, () -> ServiceExporterPool.getExporter(First.class.getName()));
	}
	
	@Test
	public void startTwiceIsHarmlessAndHeldPortGivesBindException() throws Exception {
		// A second start on an address that is already served must not disturb the running server.
		ProviderStarter.NETTY.start("127.0.0.1", port);
		assertEquals("你好, a", call(port, GREETING, "greet", "a").getValue());
		try(ServerSocket held = new ServerSocket(freePort())) {
			// held keeps its port bound, so the bind fails and start must surface the
			// BindException itself.
			assertThrows(BindException.class, () -> ProviderStarter.NETTY.start("127.0.0.1", held.getLocalPort()));
		}
	}
	
	@Test
	public void callAnswersValueOrExceptionInResult() throws Throwable {
		assertEquals("你好, a", call(port, GREETING, "greet", "a").getValue());
		// The service's exception travels inside RemoteInvocationResult, and recreate rethrows it
		// on the client.
		assertThrows(IllegalArgumentException.class, call(port, GREETING, "greet", " ")::recreate);
		assertEquals("a", call(port, GREETING, "$echo", "a").getValue());
		assertThrows(ServiceNotFoundException.class, call(port, Plain.class.getName(), "greet", "a")::recreate);
		assertThrows(IllegalArgumentException.class, call(port, " ", "greet", "a")::recreate);
		// The body here is a String, not an RpcInvocation, so the provider answers with a
		// SerializeException inside the result.
		assertThrows(SerializeException.class, send(port, ProtocolData.createRequest("a", true)).getBody(RemoteInvocationResult.class)::recreate);
	}
	
	@Test
	public void requestsWithoutResponseKeepConnectionServing() throws Exception {
		// 单向请求被拒绝、结果无法序列化，都不响应
		ProtocolData echo = request(GREETING, "$echo", true, "a");
		// Sends a one-way echo, a call whose result cannot be serialized, and a two-way echo, all
		// on one connection. Neither of the first two may answer, so the first response read must
		// carry the echo's id.
		ProtocolData response = send(port, request(GREETING, "$echo", false, "a"), request(First.class.getName(), "unserializable", true), echo);
		assertEquals(echo.getId(), response.getId());
	}
	
	@Test
	public void restartClosesConnectionsAndServesNewOnes() throws Exception {
		try(Socket old = new Socket("127.0.0.1", port)) {
			// 后建的连接得到响应时，old已被accept
			call(port, GREETING, "$echo", "a");
			ProviderStarter.NETTY.restart("127.0.0.1", port);
			// read returns -1 once the restart has closed the old connection.
			assertEquals(-1, old.getInputStream().read());
		}
		assertEquals("a", call(port, GREETING, "$echo", "a").getValue());
	}
	
	@Test
	public void shutdownRefusesNewConnections() throws Exception {
		int other = freePort();
		ProviderStarter.NETTY.start("127.0.0.1", other);
		// Shutting down one address must leave the server on the other port serving.
		ProviderStarter.shutdown("127.0.0.1", port);
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
		assertEquals("a", call(other, GREETING, "$echo", "a").getValue());
		ProviderStarter.shutdown();
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", other));
	}
}
