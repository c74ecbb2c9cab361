/*
 * Holds one request or response whose body object is serialized once, when the packet is built,
 * and deserialized again on every getBody call, so each call returns a separate object. Requests
 * draw ids from a process-wide counter, and a response copies its request's id so the caller can
 * pair them.
 */
package com.ralvalor.platform.remoting.protocol;

import com.ralvalor.platform.remoting.serialize.exception.SerializeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一个请求或响应包，body为java序列化后的字节
 */
public class ProtocolData implements Serializable {
	/**
	 * Shared by all requests; incrementAndGet makes the first id 1 and keeps ids unique across
	 * threads.
	 */
	private static final AtomicLong idGenerator = new AtomicLong();
	
	/** 请求id，响应沿用请求的id */
	private final long id;
	/** 是否需要响应 */
	private final boolean twoWay;
	private final byte[] body;
	
	private ProtocolData(long id, boolean twoWay, Object body) throws SerializeException {
		this.id = id;
		this.twoWay = twoWay;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(body);
		} catch (IOException e) {
			throw new SerializeException("序列化数据失败", e);
		}
		this.body = bytes.toByteArray();
	}
	
	public static ProtocolData createRequest(Object body, boolean twoWay) throws SerializeException {
		return new ProtocolData(idGenerator.incrementAndGet(), twoWay, body);
	}
	
	public static ProtocolData createResponse(ProtocolData request, Object body) throws SerializeException {
		// Responses are never marked two-way, so NettyServer would not answer one.
		return new ProtocolData(request.id, false, body);
	}
	
	public <T> T getBody(Class<T> type) throws SerializeException {
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			// A body of another type fails the cast and is reported as a SerializeException, the
			// same as read errors.
			return type.cast(in.readObject());
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new SerializeException("反序列化数据失败", e);
		}
	}
	
	public long getId() {
		return id;
	}
	
	public boolean isTwoWay() {
		return twoWay;
	}
}
