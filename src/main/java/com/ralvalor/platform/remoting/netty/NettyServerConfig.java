/*
 * Mutable settings for NettyServer. Address, port and worker count are read when start runs, while
 * the callback is fetched on every incoming request, so it must be set before clients connect and
 * replacing it affects later requests.
 */
package com.ralvalor.platform.remoting.netty;

import com.ralvalor.platform.remoting.IServerCallback;

/**
 * netty服务端配置
 */
public class NettyServerConfig {
	private String listenAddr;
	private int listenPort;
	private IServerCallback callback;
	/** 工作线程数，0表示使用netty默认值 */
	private int maxWorkThread;
	
	public String getListenAddr() {
		return listenAddr;
	}
	
	public void setListenAddr(String listenAddr) {
		this.listenAddr = listenAddr;
	}
	
	public int getListenPort() {
		return listenPort;
	}
	
	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}
	
	public IServerCallback getCallback() {
		return callback;
	}
	
	public void setCallback(IServerCallback callback) {
		this.callback = callback;
	}
	
	public int getMaxWorkThread() {
		return maxWorkThread;
	}
	
	public void setMaxWorkThread(int maxWorkThread) {
		this.maxWorkThread = maxWorkThread;
	}
}
