/*
 * Stand-in for openbeans, which no registry here serves: it hands on to java.beans.
 */
package com.googlecode.openbeans;

public interface BeanInfo {
	PropertyDescriptor[] getPropertyDescriptors();
}
