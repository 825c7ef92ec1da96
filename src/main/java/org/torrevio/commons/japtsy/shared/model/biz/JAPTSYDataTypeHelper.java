/*
 * Maps a reflected Java type to a JAPTSYDataTypeInfo that records its JAPTSY kind, whether it is
 * primitive, the class name the client must have for arrays and enums, and the described types of
 * array components and collection elements. assertValidType recurses into those component and
 * element types and uses toClass to reduce parameterized types, wildcards and type variables to
 * one class. The helper holds no state, so the one shared instance from get serves every caller. A
 * type that cannot be reduced, or a collection that does not give its element type, raises one of
 * the two checked exceptions.
 */
package org.torrevio.commons.japtsy.shared.model.biz;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.utils.Format;

/**
 * Describes reflected Java types as JAPTSY data types on the server, as the generators describe the
 * client's types: the same kinds, classes and type parameters for the same type.
 */
public final class JAPTSYDataTypeHelper {

	private static final JAPTSYDataTypeHelper INSTANCE = new JAPTSYDataTypeHelper();

	private JAPTSYDataTypeHelper() {
	}

	public static JAPTSYDataTypeHelper get() {
		return INSTANCE;
	}

	/**
	 * For example, List<? extends Number> becomes List with one parameter; the wildcard reduces to
	 * Number, which matches no earlier case and is not an interface, so that parameter is
	 * ObjectClass.
	 */
	public JAPTSYDataTypeInfo assertValidType(Type javaType) throws InvalidTransferableField, InvalidTransferableClass {
		JAPTSYDataTypeInfo info = new JAPTSYDataTypeInfo();
		Type componentType = javaType instanceof GenericArrayType ? ((GenericArrayType) javaType).getGenericComponentType()
				: javaType instanceof Class<?> && ((Class<?>) javaType).isArray() ? ((Class<?>) javaType).getComponentType() : null;
		if (componentType != null) {
			info.setType(JAPTSYDataType.Array);
			info.setParametrizedTypes(new JAPTSYDataTypeInfo[] { assertValidType(componentType) });
			Class<?> componentClass = toClass(componentType);
			// Primitive components get no class name: int[] yields Array whose parameter is a
			// primitive Integer, while String[] also records java.lang.String.
			if (!componentClass.isPrimitive()) {
				info.setRequiredTypeClassname(componentClass.getName());
			}
			return info;
		}
		Class<?> clazz = toClass(javaType);
		// A wrapper and its primitive share a kind and differ only in this flag, so int and
		// Integer both become Integer.
		info.setPrimitive(clazz.isPrimitive());
		if (clazz == Void.class || clazz == void.class) {
			info.setType(JAPTSYDataType.Void);
		} else if (clazz == Byte.class || clazz == byte.class) {
			info.setType(JAPTSYDataType.Byte);
		} else if (clazz == Character.class || clazz == char.class) {
			info.setType(JAPTSYDataType.Char);
		} else if (clazz == Boolean.class || clazz == boolean.class) {
			info.setType(JAPTSYDataType.Boolean);
		} else if (clazz == Integer.class || clazz == int.class) {
			info.setType(JAPTSYDataType.Integer);
		} else if (clazz == Long.class || clazz == long.class) {
			info.setType(JAPTSYDataType.Long);
		} else if (clazz == Short.class || clazz == short.class) {
			info.setType(JAPTSYDataType.Short);
		} else if (clazz == Float.class || clazz == float.class) {
			info.setType(JAPTSYDataType.Float);
		} else if (clazz == Double.class || clazz == double.class) {
			info.setType(JAPTSYDataType.Double);
		} else if (BigDecimal.class.isAssignableFrom(clazz)) {
			info.setType(JAPTSYDataType.BigDecimal);
		} else if (String.class.isAssignableFrom(clazz)) {
			info.setType(JAPTSYDataType.String);
		} else if (Enum.class.isAssignableFrom(clazz)) {
			info.setType(JAPTSYDataType.Enum);
			info.setRequiredTypeClassname(clazz.getName());
		} else if (Date.class.isAssignableFrom(clazz)) {
			info.setType(JAPTSYDataType.Date);
		} else if (Set.class.isAssignableFrom(clazz) || List.class.isAssignableFrom(clazz)) {
			info.setType(Set.class.isAssignableFrom(clazz) ? JAPTSYDataType.Set : JAPTSYDataType.List);
			if (!(javaType instanceof ParameterizedType)) {
				throw new InvalidTransferableField(Format.substitute("The collection {0} must give its element type", javaType));
			}
			// Only the first type argument is described, which for a Set or List is its element
			// type.
			info.setParametrizedTypes(new JAPTSYDataTypeInfo[] { assertValidType(((ParameterizedType) javaType).getActualTypeArguments()[0]) });
		} else if (clazz.isInterface()) {
			info.setType(JAPTSYDataType.Interface);
		} else {
			info.setType(JAPTSYDataType.ObjectClass);
		}
		return info;
	}

	/**
	 * The class of a type: its raw class, or the bound of a wildcard or a type variable.
	 */
	private Class<?> toClass(Type javaType) throws InvalidTransferableField, InvalidTransferableClass {
		if (javaType instanceof Class<?>) {
			return (Class<?>) javaType;
		} else if (javaType instanceof ParameterizedType) {
			return toClass(((ParameterizedType) javaType).getRawType());
		} else if (javaType instanceof WildcardType) {
			// A wildcard takes its first upper bound, which is Object for an unbounded ?.
			return toClass(((WildcardType) javaType).getUpperBounds()[0]);
		} else if (javaType instanceof TypeVariable<?>) {
			// A type variable such as T extends Comparable<T> reduces to Comparable, through the
			// raw type of its first bound.
			return toClass(((TypeVariable<?>) javaType).getBounds()[0]);
		} else if (javaType instanceof GenericArrayType) {
			throw new InvalidTransferableField(Format.substitute("The generic array {0} cannot be transferred", javaType));
		}
		throw new InvalidTransferableClass(Format.substitute("The type {0} cannot be transferred by using the JAPTSY protocol", javaType));
	}
}
