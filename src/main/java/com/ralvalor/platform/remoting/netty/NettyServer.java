/*
 * Runs a TCP server that exchanges Java-serialized ProtocolData objects and passes each decoded
 * request to the configured callback. start builds the Netty groups, binds, and keeps the
 * listening channel. shutdown closes that channel and then the groups, and isRunning checks the
 * channel. All three share one monitor, so a shutdown cannot interleave with a start that is still
 * binding.
 */
package com.ralvalor.platform.remoting.netty;

import com.ralvalor.platform.remoting.IServer;
import com.ralvalor.platform.remoting.protocol.ProtocolData;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.BindException;
import java.util.concurrent.TimeUnit;

/**
 * 基于netty的服务端，连接上收发的是java序列化的ProtocolData
 */
public class NettyServer implements IServer {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final NettyServerConfig config;
	
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	/** 监听通道，未启动时为null */
	private Channel channel;
	
	public NettyServer(NettyServerConfig config) {
		this.config = config;
	}
	
	@Override
	public synchronized void start() throws InterruptedException, BindException {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup(config.getMaxWorkThread());
		ServerBootstrap bootstrap = new ServerBootstrap()
			.group(bossGroup, workerGroup)
			.channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// Decoding happens before RequestHandler, so the handler receives ProtocolData
					// objects rather than bytes; clients must use Netty's matching object stream
					// framing.
					ch.pipeline().addLast(new ObjectEncoder(),
						new ObjectDecoder(ClassResolvers.cacheDisabled(getClass().getClassLoader())),
						new RequestHandler());
				}
			});
		
		// await waits for the bind to finish without throwing on failure, so success has to be
		// checked on the future.
		ChannelFuture future = bootstrap.bind(config.getListenAddr(), config.getListenPort()).await();
		if(!future.isSuccess()) {
			// Releases the event loop groups created above before the failure is reported.
			shutdown();
			// A port in use surfaces as the original BindException so callers can tell it apart;
			// any other cause is wrapped in IllegalStateException.
			if(future.cause() instanceof BindException) {
				throw (BindException) future.cause();
			}
			throw new IllegalStateException("服务端启动失败", future.cause());
		}
		channel = future.channel();
	}
	
	@Override
	public synchronized boolean shutdown() {
		try {
			if(null != channel) {
				// The listening channel closes first, so no new connections are accepted while the
				// groups wind down.
				channel.close().sync();
			}
			if(null != bossGroup) {
				// Uses a quiet period of 0 and a 5 second timeout; shutting down the worker group
				// also closes the client connections it accepted.
				bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
				workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
			}
		} catch (Exception e) {
			logger.error("关闭服务端失败", e);
			return false;
		}
		// Fields are cleared only after a clean shutdown, so a failed attempt leaves them set and
		// shutdown can be tried again.
		channel = null;
		bossGroup = null;
		workerGroup = null;
		return true;
	}
	
	@Override
	public synchronized boolean isRunning() {
		return null != channel && channel.isActive();
	}
	
	/**
	 * 把请求交给callback处理，需要响应时在同一连接上写回
	 */
	private class RequestHandler extends SimpleChannelInboundHandler<ProtocolData> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ProtocolData request) {
			if(request.isTwoWay()) {
				// A null response sends nothing and leaves the connection open for the next
				// request.
				ProtocolData response = config.getCallback().callWithResponse(request);
				if(null != response) {
					ctx.writeAndFlush(response);
				}
			} else {
				config.getCallback().callWithoutResponse(request);
			}
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			// 记录异常，连接继续处理后续请求
			logger.error("处理请求时异常", cause);
		}
	}
}
