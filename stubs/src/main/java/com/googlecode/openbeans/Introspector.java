/*
 * Stand-in for openbeans, which no registry here serves: it hands on to java.beans.
 */
package com.googlecode.openbeans;

public final class Introspector {

	private Introspector() {
	}

	public static BeanInfo getBeanInfo(Class<?> beanClass) throws IntrospectionException {
		try {
			java.beans.PropertyDescriptor[] found = java.beans.Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
			PropertyDescriptor[] descriptors = new PropertyDescriptor[found.length];
			for (int i = 0; i < found.length; i++) {
				descriptors[i] = new PropertyDescriptor(found[i]);
			}
			// Gives properties only; openbeans' BeanInfo also gives method and event descriptors.
			return () -> descriptors.clone();
		} catch (java.beans.IntrospectionException e) {
			throw new IntrospectionException(e.getMessage(), e);
		}
	}
}
