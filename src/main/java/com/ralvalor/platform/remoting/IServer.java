package com.ralvalor.platform.remoting;

import java.net.BindException;

/**
 * 远程通信服务端
 */
public interface IServer {
	/**
	 * 启动并绑定端口，绑定完成后返回
	 * @throws BindException 端口被占用时抛出
	 */
	void start() throws InterruptedException, BindException;
	
	/**
	 * 关闭服务端
	 * @return 已停止时返回true，关闭失败返回false
	 */
	boolean shutdown();
	
	boolean isRunning();
}
