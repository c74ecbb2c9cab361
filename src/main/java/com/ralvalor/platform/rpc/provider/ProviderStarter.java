/*
 * Starts, restarts and stops RPC servers keyed by "ip:port", keeping them in one static concurrent
 * map that every enum constant shares. The NETTY constant builds a Netty server the first time an
 * address is requested and caches it. That server is wired with a DefaultServiceCallback to
 * dispatch requests and with the current worker thread cap. start and restart both go through this
 * lookup, while the static shutdown methods only read and prune the map. setMaxWorkThread must be
 * called before the first start for an address, because the value is read only when the server is
 * created.
 */
package com.ralvalor.platform.rpc.provider;

import com.ralvalor.platform.remoting.IServer;
import com.ralvalor.platform.remoting.netty.NettyServer;
import com.ralvalor.platform.remoting.netty.NettyServerConfig;
import com.ralvalor.platform.rpc.provider.remoting.DefaultServiceCallback;

import java.net.BindException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务提供者启动器
 */
public enum ProviderStarter {
	// 基于netty实现的启动器
	NETTY {
		@Override
		protected IServer getAndCreateServer(String ip, int port) throws InterruptedException, BindException {
			String serverKey = String.format("%s:%d", ip, port);
			IServer server = serverTable.get(serverKey);
			// A cached server is reused as is, so a later setMaxWorkThread has no effect on an
			// address that already has a server.
			if(null == server) {
				NettyServerConfig config = new NettyServerConfig();
				config.setListenAddr(ip);
				config.setListenPort(port);
				config.setCallback(new DefaultServiceCallback());
				config.setMaxWorkThread(getMaxWorkThread());
				
				server = new NettyServer(config);
				// 缓存IServer
				serverTable.put(serverKey, server);
			}
			
			return server;
		}
	};
	
	private static final Map<String, IServer> serverTable = new ConcurrentHashMap<String, IServer>(1);

	/**
	 * Defaults to 0 and is passed unchanged into the server config.
	 */
	private int maxWorkThread = 0;
	
	public ProviderStarter setMaxWorkThread(int maxWorkThread) {
		this.maxWorkThread = maxWorkThread;
		
		return this;
	}
	
	protected int getMaxWorkThread() {
		return maxWorkThread;
	}
	
	/**
	 * 启动服务提供者实例
	 * @param ip 实例绑定的ip地址
	 * @param port 实例绑定的端口号
	 * @throws InterruptedException 线程被中断时抛出
	 */
	public synchronized void start(String ip, int port) throws InterruptedException, BindException {
		IServer server = getAndCreateServer(ip, port);
		// Repeated start calls for an already running address do nothing.
		if(!server.isRunning()) {
			server.start();
		}
	}
	
	/**
	 * 重启服务提供者实例
	 * @param ip 实例绑定的ip地址
	 * @param port 实例绑定的端口号
	 * @throws InterruptedException 线程被中断时抛出
	 */
	public synchronized void restart(String ip, int port) throws InterruptedException, BindException {
		IServer server = getAndCreateServer(ip, port);
		// The server is started again only if shutdown reports success; otherwise it is left as it
		// was.
		if(server.shutdown()) {
			server.start();
		}
	}
	
	/**
	 * 关闭指定ip及端口下的服务提供者
	 * @param ip
	 * @param port
	 */
	public static synchronized void shutdown(String ip, int port) {
		IServer server = serverTable.get(ip + ":" + port);
		// The entry is removed only after a successful shutdown, so a failed shutdown keeps it and
		// a later call can retry.
		if(null != server && server.shutdown()) {
			serverTable.remove(ip + ":" + port);
		}
	}
	
	/**
	 * 关闭所有的服务提供者
	 */
	public static synchronized void shutdown() {
		IServer server = null;
		// Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
		// weakly consistent and never throw ConcurrentModificationException.
		for(String key : serverTable.keySet()) {
			server = serverTable.get(key);
			// 尝试关闭
			if(null != server && server.shutdown()) {
				serverTable.remove(key);
			}
		}
	}
	
	/**
	 * The base version always throws, so each enum constant must override it.
	 */
	protected IServer getAndCreateServer(String ip, int port) throws InterruptedException, BindException {
		throw new RuntimeException("该方法未实现，需要由enum的子项实现");
	}
}
