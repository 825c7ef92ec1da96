package org.torrevio.commons.japtsy.server.model.biz;

import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_DOMAIN_CLASS;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_OBJECT_PROPERTY;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.jdo.annotations.PersistenceCapable;

import org.torrevio.commons.japtsy.shared.model.biz.InvalidTransferableClass;
import org.torrevio.commons.japtsy.shared.model.biz.InvalidTransferableField;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYDataTypeHelper;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYJsonUtilsJavaImpl;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.utils.Format;

import com.googlecode.openbeans.BeanInfo;
import com.googlecode.openbeans.IntrospectionException;
import com.googlecode.openbeans.Introspector;
import com.googlecode.openbeans.PropertyDescriptor;

/**
 * The JAPTSY servlet's helper on the domain classes: their properties, which of them an object
 * sends, entities and dates. Entities are the JDO persistence-capable classes; an app with other
 * rules overrides {@link #isEntity(Class)}. The class that an object stands for is the servlet's
 * getEntityRealClass.
 */
public class JAPTSYService_Impl {

	/**
	 * Dates travel as the client writes them, with no time zone.
	 */
	public Date parseDateTime(String dateTime) throws ParseException {
		return JAPTSYJsonUtilsJavaImpl.get().parseDateTime(dateTime);
	}

	public String formatDateTime(Date dateTime) {
		return JAPTSYJsonUtilsJavaImpl.get().formatDateTime(dateTime);
	}

	public BeanInfo getIntrospectionInfo(Class<?> clazz) throws IntrospectionException {
		return Introspector.getBeanInfo(clazz);
	}

	/**
	 * @return the getter of the property, or null when there is none and it is not required.
	 */
	public Method getGetMethod(Class<?> clazz, String propertyName, boolean required) throws JAPTSYServiceException {
		PropertyDescriptor descriptor = getPropertyDescriptor(clazz, propertyName);
		return checkFound(descriptor != null ? descriptor.getReadMethod() : null, clazz, "getter", propertyName, required);
	}

	/**
	 * @return the setter of the property, or null when there is none and it is not required.
	 */
	public Method getSetMethod(Class<?> clazz, String propertyName, boolean required) throws JAPTSYServiceException {
		PropertyDescriptor descriptor = getPropertyDescriptor(clazz, propertyName);
		return checkFound(descriptor != null ? descriptor.getWriteMethod() : null, clazz, "setter", propertyName, required);
	}

	private PropertyDescriptor getPropertyDescriptor(Class<?> clazz, String propertyName) throws JAPTSYServiceException {
		try {
			for (PropertyDescriptor descriptor : getIntrospectionInfo(clazz).getPropertyDescriptors()) {
				if (descriptor.getName().equals(propertyName)) {
					return descriptor;
				}
			}
			return null;
		} catch (IntrospectionException e) {
			throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS, Format.substitute("Unable to introspect the class {0}", clazz), e);
		}
	}

	private Method checkFound(Method method, Class<?> clazz, String kind, String propertyName, boolean required) throws JAPTSYServiceException {
		if (method == null && required) {
			throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
					Format.substitute("The domain class '{0}' has no {1} for the property {2}", clazz.getName(), kind, propertyName));
		}
		return method;
	}

	/**
	 * Reads the properties that the object sends, by name. A plain object sends all of them; an
	 * entity sends its simple ones (values, dates, enums) and, of the others (objects, collections,
	 * arrays), only those that the call requires. Properties of types that JAPTSY cannot transfer
	 * are left out.
	 */
	public Map<String, JAPTSYGetterInfo> introspect(Object data, Class<?> clazz, boolean isEntity, RequiredPropertiesMap propertyLevels)
			throws JAPTSYServiceException {
		Set<String> required = propertyLevels != null ? propertyLevels.getRequiredFor(clazz) : null;
		Map<String, JAPTSYGetterInfo> properties = new LinkedHashMap<String, JAPTSYGetterInfo>();
		try {
			for (PropertyDescriptor descriptor : getIntrospectionInfo(clazz).getPropertyDescriptors()) {
				Method reader = descriptor.getReadMethod();
				String name = descriptor.getName();
				if (reader == null || "class".equals(name)) {
					continue;
				}
				JAPTSYDataTypeInfo typeInfo;
				try {
					typeInfo = JAPTSYDataTypeHelper.get().assertValidType(reader.getGenericReturnType());
				} catch (InvalidTransferableField | InvalidTransferableClass e) {
					continue;
				}
				if (isEntity && isComplex(typeInfo.getType()) && (required == null || !required.contains(name))) {
					continue;
				}
				JAPTSYGetterInfo getterInfo = new JAPTSYGetterInfo();
				getterInfo.setValue(reader.invoke(data));
				getterInfo.setDataTypeInfo(typeInfo);
				properties.put(name, getterInfo);
			}
		} catch (IntrospectionException | ReflectiveOperationException e) {
			throw new JAPTSYServiceException(INVALID_OBJECT_PROPERTY, Format.substitute("Unable to read the properties of {0}", clazz), e);
		}
		return properties;
	}

	private static boolean isComplex(JAPTSYDataType type) {
		switch (type) {
		case ObjectClass:
		case Interface:
		case List:
		case Set:
		case Array:
			return true;
		default:
			return false;
		}
	}

	public boolean isEntity(Class<?> clazz) throws JAPTSYServiceException {
		return clazz.isAnnotationPresent(PersistenceCapable.class);
	}
}
