/*
 * After each bean is initialized, this Spring post-processor scans all of the bean's interfaces.
 * For every interface annotated with RemoteService, it builds an exporter bound to the bean and
 * registers it under the interface's fully qualified name. When the context is destroyed, the
 * whole pool is cleared.
 */
package com.ralvalor.platform.rpc.provider.spring;

import com.ralvalor.platform.rpc.RemoteService;
import com.ralvalor.platform.rpc.provider.exporter.ServiceExporter;
import com.ralvalor.platform.rpc.provider.exporter.ServiceExporterPool;

import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

public class RemotingServiceBeanPostProcessor implements BeanPostProcessor, DisposableBean {

	@Override
	public void destroy() throws Exception {
		// Clears every exporter in the static pool, not only those this processor registered.
		ServiceExporterPool.unregister();
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if(null != bean) {
			// Includes interfaces declared on superclasses, so a bean implementing two annotated
			// interfaces gets two exporters.
			Class<?>[] classes = ClassUtils.getAllInterfacesForClass(bean.getClass());
			for(Class<?> clazz : classes) {
				if(clazz.isAnnotationPresent(RemoteService.class)) {
					ServiceExporter exporter = new ServiceExporter();
					exporter.setService(bean);
					exporter.setServiceInterface(clazz);
					
					try {
						// Called directly because the exporter is not a container-managed bean; a
						// failure aborts creation of the service bean.
						exporter.afterPropertiesSet();
					} catch (Exception e) {
						throw new BeanInstantiationException(bean.getClass(), String.format("构造\"%s\"对应的服务exporter时异常", bean.getClass()), e);
					}
					
					// The key is the interface's fully qualified name, which must match the
					// interfaceName sent in requests.
					ServiceExporterPool.register(clazz.getName(), exporter);
				}
			}
		}
		
		return bean;
	}

}
