/*
 * Holds a static map from interface name to exporter, filled by the bean post-processor and read
 * by the request callback for each call.
 */
package com.ralvalor.platform.rpc.provider.exporter;

import com.ralvalor.platform.rpc.exception.ServiceNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地服务Exporter缓存池
 */
public final class ServiceExporterPool {
	private static final Map<String, ServiceExporter> exporterMap
		= new ConcurrentHashMap<String, ServiceExporter>();
	
	public static void register(String interfaceName, ServiceExporter exporter) {
		// Registering a name a second time replaces the earlier exporter.
		exporterMap.put(interfaceName, exporter);
	}
	
	public static void unregister() {
		// Drops every exporter, so later lookups fail until services are registered again.
		exporterMap.clear();
	}
	
	/**
	 * 获取指定的服务Exporter
	 * @param interfaceName 服务对应的接口名
	 * @return
	 * @throws ServiceNotFoundException 当名称为interfaceName的服务不存在时抛出
	 */
	public static ServiceExporter getExporter(String interfaceName) throws ServiceNotFoundException {
		// A missing name raises ServiceNotFoundException instead of returning null; the map also
		// rejects a null key.
		if(exporterMap.containsKey(interfaceName)) {
			return exporterMap.get(interfaceName);
		}
		throw new ServiceNotFoundException(String.format("服务\"%s\"未找到", interfaceName));
	}
}
