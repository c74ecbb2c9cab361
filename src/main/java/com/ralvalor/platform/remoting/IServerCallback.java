package com.ralvalor.platform.remoting;

import com.ralvalor.platform.remoting.protocol.ProtocolData;

/**
 * 服务端收到请求后的处理器
 */
public interface IServerCallback {
	/**
	 * 处理需要响应的请求
	 * @return 响应数据，为null时不响应
	 */
	ProtocolData callWithResponse(ProtocolData request);
	
	/**
	 * 处理不需要响应的请求
	 */
	void callWithoutResponse(ProtocolData request);
}
