/*
 * Converts client-side objects into JSON text for the server, and decides whether objects, arrays
 * and collections have changed. Subclasses choose the JSON value types V and O and implement the
 * per-type conversions. generateJson starts a walk through the abstract generateJsonizableObject.
 * newJAPTSYObjectProperty calls that method again for each property value, so
 * generateJsonizableObjectClass and extractObjectProperties recurse through object graphs. Four
 * maps are passed down every call and filled in place. They hold per-class property types, unsaved
 * entities keyed by object, the properties extracted for each temporary id, and a per-object
 * changed flag that checkChanges uses as a memo.
 */
package org.torrevio.commons.japtsy.client.model.biz;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.integration.common.ObjectState;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.EntityReference;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYData;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectChange;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYParameter;
import org.torrevio.commons.japtsy.shared.model.domain.ObjectData;
import org.torrevio.commons.japtsy.shared.model.domain.ObjectPropertiesList;
import org.torrevio.commons.japtsy.shared.model.domain.PersistedEntity;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Provides base transformation utilities to generate a JSON to sent to the
 * server and for verifying if this objects must be updated
 * 
 */
public abstract class JAPTSYJsonUtils<V, O> {

	/**
	 * Each toJson overload turns one protocol model object into the subclass's JSON value; O is
	 * used for parameters, type info, references and data, and V for the rest.
	 */
	protected abstract O toJson(JAPTSYParameter object);

	protected abstract O toJson(JAPTSYDataTypeInfo object);

	protected abstract V toJson(JAPTSYObjectChange object);

	protected abstract V toJson(JAPTSYObjectOperation object);

	protected abstract V toJson(ObjectData object);

	protected abstract V toJson(JAPTSYNonPersistedEntity object);

	protected abstract V toJson(PersistedEntity object);

	protected abstract V toJson(JAPTSYObjectProperty objectProperty);

	private static final FormatterLogger logger = FormatterLogger
			.getLogger(JAPTSYJsonUtils.class);

	/**
	 * Maps a full class name to its abbreviated id prefix; filled the first time
	 * createUniqueId(String) sees a class name and never cleared.
	 */
	private final Map<String, String> classPrefixes = new HashMap<String, String>();

	/**
	 * Here you must generate a json object mapping based on its java class of
	 * the provided value
	 * 
	 * @param dataTypeInfo
	 * @param value
	 * @return
	 */
	protected abstract V generateJsonizableObject(
			JAPTSYDataTypeInfo dataTypeInfo,
			Object value,
			Map<String, Map<String, JAPTSYDataTypeInfo>> entityPropertyTypesMap,
			EntityFeaturesResolver entityFeaturesResolver,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap)
			throws JAPTSYClientException, JAPTSYServiceException;

	/**
	 * newJAPTSYObjectProperty uses this to store a Java null as the property's json instead of the
	 * text of a JSON null value.
	 */
	protected abstract boolean isNull(V jsonObject);

	protected abstract O toJson(EntityReference entityReference);

	protected abstract O toJson(JAPTSYData data);

	/**
	 * Supplies the part after '@' in the temporary ids that createUniqueId(String) builds for
	 * unsaved entities.
	 */
	protected abstract String createUniqueId();

	/**
	 * Each call starts with a fresh, empty per-class property-type map, so recorded property types
	 * do not carry over between calls; the other three maps belong to the caller and are filled in
	 * place.
	 */
	public final String generateJson(JAPTSYDataTypeInfo dataTypeInfo,
			Object value, EntityFeaturesResolver entityResolver,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap)
			throws JAPTSYClientException, JAPTSYServiceException {
		V jsonValue = generateJsonizableObject(dataTypeInfo, value,
				new HashMap<String, Map<String, JAPTSYDataTypeInfo>>(),
				entityResolver, nonPersistedEntityCache,
				nonPersistedEntitiesProperties, changedPropertyMap);

		return jsonValue.toString();
	}

	@SuppressWarnings("unchecked")
	protected final V generateJsonizableObjectClass(
			Object data,
			EntityFeaturesResolver entityResolver,
			Map<String, Map<String, JAPTSYDataTypeInfo>> entityPropertyTypesMap,
			Map<Object, Boolean> changedPropertyMap,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
			throws JAPTSYClientException, JAPTSYServiceException {
		boolean isEntity = entityResolver.isEntity(data);

		Class<? extends Object> clazz = null;
		// For a wrap, the class name sent is that of its direct superclass, not of the wrapping
		// class itself.
		if (data instanceof JAPTSYObjectWrap) {
			clazz = data.getClass().getSuperclass();
		} else {
			clazz = data.getClass();
		}

		String className = clazz.getName();

		try {

			// Non-entities are sent by value: the class name plus every property, extracted again
			// on each call with isEntityObject false.
			if (!isEntity) {
				ObjectData objectData = new ObjectData();
				objectData.setClassName(className);

				List<JAPTSYObjectProperty> properties = extractObjectProperties(
						data, entityPropertyTypesMap, false, entityResolver,
						nonPersistedEntityCache, nonPersistedEntitiesProperties,
						changedPropertyMap);

				objectData.setProperties(properties);

				return toJson(objectData);
			} else {
				// An entity counts as persisted only when it is a wrap in PERSISTENT state; an
				// object that the resolver calls an entity but that is not a wrap always takes the
				// unsaved path.
				boolean persisted = data instanceof JAPTSYObjectWrap
						&& ((JAPTSYObjectWrap) data)._getObjectState() == ObjectState.PERSISTENT;

				if (!persisted) {
					// The cache is keyed by the object itself, so the same instance keeps one
					// temporary id for the whole walk and across calls that share the map.
					JAPTSYNonPersistedEntity npe = nonPersistedEntityCache
							.get(data);

					if (npe == null) {
						// Example: className "org.example.Item" gives an id such as "o.e.Item@"
						// followed by the value from createUniqueId().
						String uniqueId = createUniqueId(className);
						npe = new JAPTSYNonPersistedEntity();
						npe.setClassName(className);
						npe.setIdAsString(uniqueId);
						nonPersistedEntityCache.put(data, npe);
					}

					String uniqueId = npe.getIdAsString();
					List<JAPTSYObjectProperty> properties = nonPersistedEntitiesProperties
							.get(uniqueId);

					// Properties are extracted again only when none are stored or when
					// checkChanges has marked an ObjectPropertiesList stale; a list of any other
					// List type is kept as it is.
					if (properties == null
							|| properties instanceof ObjectPropertiesList
							&& ((ObjectPropertiesList) properties).isStale()) {

						// The empty placeholder goes in before extraction, so a cycle that reaches
						// this entity again through its own properties finds a list already
						// present. Unless that list is stale, the cycle then returns just the
						// reference instead of extracting again without end.
						nonPersistedEntitiesProperties.put(uniqueId,
								new ObjectPropertiesList());

						properties = extractObjectProperties(data,
								entityPropertyTypesMap, true, entityResolver,
								nonPersistedEntityCache,
								nonPersistedEntitiesProperties,
								changedPropertyMap);

						// Replaces the placeholder with the full property list once extraction has
						// finished.
						nonPersistedEntitiesProperties
								.put(uniqueId, properties);
					}

					// Only the reference, meaning the class name and temporary id, goes into this
					// JSON; the entity's properties travel separately in
					// nonPersistedEntitiesProperties under that id.
					return toJson(npe);
				} else {
					JAPTSYObjectWrap wrap = (JAPTSYObjectWrap) data;
					// Lets the wrap collect its children's changes into the shared
					// changedPropertyMap before its own change list is read below.
					wrap._ensureChildChanges(changedPropertyMap, Boolean.FALSE);

					// We need to add the nonPersistedEntities properties from
					// the children to the parent to have all the cache and the
					// list of all nonpersistedEntities
					Map<String, List<JAPTSYObjectProperty>> childNonPersistedEntitiesProperties = wrap
							._getNonPersistedEntitiesProperties();
					// The identity check skips putAll when the wrap hands back the very map the
					// caller passed in.
					if (childNonPersistedEntitiesProperties != null && nonPersistedEntitiesProperties != childNonPersistedEntitiesProperties)
						nonPersistedEntitiesProperties
								.putAll(childNonPersistedEntitiesProperties);

					Map<Object, JAPTSYNonPersistedEntity> childNonPersistedEntityCache = wrap._getNonPersistedEntityCache();
					if (childNonPersistedEntityCache != null && nonPersistedEntityCache != childNonPersistedEntityCache) {
						try {
							nonPersistedEntityCache
									.putAll(childNonPersistedEntityCache);
						} catch (ConcurrentModificationException e) {
							// The failure is logged and then rethrown unchanged, so the caller
							// still sees the ConcurrentModificationException.
							logger.error(e,
									"Concurrent modification. nonPersistedEntityCache={0}\n_getNonPersistedEntityCache={1}");
							throw e;
						}
					}

					PersistedEntity pe = new PersistedEntity();
					pe.setClassName(className);
					pe.setIdAsString(wrap._getIdAsString());
					pe.setChanges(wrap._getChanges());
					// Records whether this entity has changes; a later checkChanges on the same
					// object reads this cached value instead of asking the wrap again. The JSON
					// carries only the id and the change list.
					changedPropertyMap.put(data, !(pe.getChanges().isEmpty()));

					return toJson(pe);
				}
			}

		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException raised while building the value is reported as an
			// invalid transferable class, naming clazz.
			throw new JAPTSYClientException(
					JAPTSYClientException.ErrorCode.INVALID_TRANSFERABLE_CLASS,
					Format.substitute("The class {0} cannot be instrospected",
							clazz), e);
		}
	}

	/**
	 * For each operation, serialises its element using the single element type of the List or Set
	 * and stores the text on the operation; null or empty operations leave nothing to do. The
	 * asserts run only when assertions are enabled.
	 */
	public final void fillOperationsJson(JAPTSYDataTypeInfo dataTypeInfo,
			List<JAPTSYObjectOperation> operations,
			EntityFeaturesResolver entityResolver,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap)
			throws JAPTSYClientException, JAPTSYServiceException {
		assert dataTypeInfo.getType() == JAPTSYDataType.List
				|| dataTypeInfo.getType() == JAPTSYDataType.Set : "Only List or Set allowed";
		assert dataTypeInfo.getParametrizedTypes().length == 1 : "Only parametrized List or Set allowed";

		if (operations != null && !operations.isEmpty()) {
			for (JAPTSYObjectOperation oo : operations) {
				String json = generateJson(
						dataTypeInfo.getParametrizedTypes()[0], oo.getElement(),
						entityResolver, nonPersistedEntityCache,
						nonPersistedEntitiesProperties, changedPropertyMap);
				oo.setJson(json);
			}
		}
	}

	/**
	 * This method is used to cast the implementation dependent array into a
	 * {@link Object}[] array
	 * 
	 * @param data
	 * @return
	 */
	public final Object[] getArray(Object data) {
		// Reference arrays, including String[], match Object[] first and are returned as the same
		// instance. Primitive arrays are boxed element by element into a new array, for example
		// int[]{1, 2} becomes Object[]{Integer 1, Integer 2}. Any non-array throws
		// IllegalArgumentException, and null data throws NullPointerException at getClass().
		Object[] array = null;

		if (data instanceof Object[]) {
			array = (Object[]) data;
		} else if (data instanceof int[]) {
			int[] srcArray = (int[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof float[]) {
			float[] srcArray = (float[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof double[]) {
			double[] srcArray = (double[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof boolean[]) {
			boolean[] srcArray = (boolean[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof byte[]) {
			byte[] srcArray = (byte[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof short[]) {
			short[] srcArray = (short[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof long[]) {
			long[] srcArray = (long[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else if (data instanceof char[]) {
			char[] srcArray = (char[]) data;
			int length = srcArray.length;
			array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = srcArray[i];
			}
		} else {
			throw new IllegalArgumentException("Invalid array class: "
					+ data.getClass().getName());
		}

		return array;
	}

	/**
	 * Shortens every package segment to its first character followed by '.', and keeps the last
	 * segment whole. Example: "org.torrevio.model.Order" gives the prefix "o.t.m.Order", and a
	 * name without dots is its own prefix. The prefix is cached per class name, and each call
	 * appends '@' plus a fresh createUniqueId().
	 */
	protected final String createUniqueId(String className) {
		StringBuffer uniqueId = new StringBuffer();

		String prefix = classPrefixes.get(className);

		if (prefix == null) {
			StringBuffer prefixSb = new StringBuffer();

			String[] parts = className.split("\\.");

			for (int i = 0; i < parts.length; i++) {
				if (i != parts.length - 1) {
					prefixSb.append(parts[i].charAt(0)).append('.');
				} else {
					prefixSb.append(parts[i]);
				}
			}

			prefix = prefixSb.toString();
			classPrefixes.put(className, prefix);
		}

		uniqueId.append(prefix);
		uniqueId.append('@').append(createUniqueId());

		return uniqueId.toString();
	}

	/**
	 * Introspects data's getters, then turns each one into a JAPTSYObjectProperty whose JSON comes
	 * from generateJsonizableObject. Along the way it records the first type seen for each
	 * property name under the runtime class name, which for a wrap is the wrapping class.
	 */
	protected final List<JAPTSYObjectProperty> extractObjectProperties(
			Object data,
			Map<String, Map<String, JAPTSYDataTypeInfo>> entityPropertyTypesMap,
			boolean isEntityObject, EntityFeaturesResolver isEntityResolver,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap)
			throws JAPTSYClientException {

		String className = data.getClass().getName();

		Map<String, JAPTSYGetterInfo> objMap = isEntityResolver.introspect(
				data, isEntityObject);

		// An ObjectPropertiesList is used so that checkChanges can later mark these properties
		// stale.
		List<JAPTSYObjectProperty> list = new ObjectPropertiesList();

		Map<String, JAPTSYDataTypeInfo> entityPropertyTypes = entityPropertyTypesMap
				.get(className);
		if (entityPropertyTypes == null) {
			entityPropertyTypes = new HashMap<String, JAPTSYDataTypeInfo>();
			entityPropertyTypesMap.put(className, entityPropertyTypes);
		}

		for (String propertyName : objMap.keySet()) {
			JAPTSYGetterInfo getterInfo = objMap.get(propertyName);
			Object value = getterInfo.getValue();
			JAPTSYDataTypeInfo valueTypeInfo = getterInfo.getDataTypeInfo();

			// A value declared as an interface is described by its runtime type instead; for
			// example, a List-typed getter holding a Set is sent as Set.
			if (value != null
					&& valueTypeInfo.getType() == JAPTSYDataType.Interface) {
				valueTypeInfo = getType(value);
			}

			// Only the first type seen per property and class is stored; the current valueTypeInfo
			// is still used for this property either way.
			if (!entityPropertyTypes.containsKey(propertyName)) {
				entityPropertyTypes.put(propertyName, valueTypeInfo);
			}

			try {
				JAPTSYObjectProperty objectProperty = newJAPTSYObjectProperty(
						entityPropertyTypesMap, isEntityResolver,
						nonPersistedEntityCache, nonPersistedEntitiesProperties,
						changedPropertyMap, propertyName, value, valueTypeInfo);

				list.add(objectProperty);

			} catch (Exception e) {
				throw new JAPTSYClientException(
						JAPTSYClientException.ErrorCode.INVALID_OBJECT_PROPERTY,
						Format.substitute("Invalid property {0}.{1}",
								className, propertyName), e);
			}
		}

		return list;
	}

	/**
	 * TODO cached changedPropertyMap is good choice here?
	 * 
	 * @param <T>
	 * @param collection
	 * @param changedPropertyMap
	 * @param nonPersistedEntityCache
	 * @param nonPersistedEntitiesProperties
	 * @return
	 * @throws JAPTSYServiceException
	 */
	public final <T> boolean checkChanges(Collection<T> collection,
			Map<Object, Boolean> changedPropertyMap,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties)
			throws JAPTSYServiceException {
		// changedPropertyMap works as a memo keyed by the collection, so each collection is
		// checked at most once while the map is shared.
		Boolean cachedResult = changedPropertyMap.get(collection);

		if (cachedResult == null) {
			boolean changed = false;
			// Storing false before iterating makes a cycle back to this collection read false
			// instead of recursing without end.
			changedPropertyMap.put(collection, changed);

			JAPTSYProvidesChangesControl changesControl = null;
			// A collection with changes control starts from its own hasChanges(), so adds and
			// removes count even when no element has changed.
			if (collection instanceof JAPTSYProvidesChangesControl) {
				changesControl = (JAPTSYProvidesChangesControl) collection;
				changed = changesControl.hasChanges();
			}

			for (T elm : collection) {
				if (elm == null) {
					continue;
				}

				boolean elementChanged = checkChanges(elm, changedPropertyMap,
						nonPersistedEntityCache, nonPersistedEntitiesProperties);

				changed |= elementChanged;

				// Without changes control only the boolean matters, so the loop stops at the first
				// change. With it, the loop goes on so that every changed element can be recorded.
				if (changed && changesControl == null) {
					break;
				}

				if (elementChanged && changesControl != null) {
					// Each changed element is queued as an operation with a null operation type,
					// after any operations the collection already holds.
					JAPTSYObjectOperation oo = new JAPTSYObjectOperation();
					oo.setElement(elm);
					oo.setOperation(null);

					changesControl.getOperations().add(oo);
				}
			}

			cachedResult = changed;
			// Overwrites the provisional false with the final result.
			changedPropertyMap.put(collection, cachedResult);
		}

		return cachedResult;
	}

	public final <T> boolean checkChanges(T[] array,
			Map<Object, Boolean> changedPropertyMap,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties)
			throws JAPTSYServiceException {
		// Uses the same memo and provisional-false guard as the collection overload, but without
		// an early exit.
		Boolean cachedResult = changedPropertyMap.get(array);

		if (cachedResult == null) {
			boolean changed = false;
			changedPropertyMap.put(array, changed);

			for (T elm : array) {
				if (elm == null) {
					continue;
				}

				// The non-short-circuit '|' visits every element even after a change is found, so
				// each element's result is also cached.
				changed = changed
						| checkChanges(elm, changedPropertyMap,
								nonPersistedEntityCache,
								nonPersistedEntitiesProperties);
			}

			cachedResult = changed;
			changedPropertyMap.put(array, cachedResult);
		}

		return cachedResult;
	}

	@SuppressWarnings("unchecked")
	public final <T> boolean checkChanges(T obj,
			Map<Object, Boolean> changedPropertyMap,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties)
			throws JAPTSYServiceException {
		// Dispatches collections and reference arrays to their overloads; primitive arrays fall
		// through and are handled like any other object that is not a wrap.
		if (obj instanceof Collection<?>) {
			return checkChanges((Collection<T>) obj, changedPropertyMap,
					nonPersistedEntityCache, nonPersistedEntitiesProperties);
		} else if (obj != null && obj.getClass().isArray()
				&& !obj.getClass().getComponentType().isPrimitive()) {
			return checkChanges((T[]) obj, changedPropertyMap,
					nonPersistedEntityCache, nonPersistedEntitiesProperties);
		} else {
			Boolean cachedResult = changedPropertyMap.get(obj);
			if (cachedResult == null) {
				boolean changed = false;
				// A wrap has changed only when its change list is non-empty, read after its child
				// changes are gathered and its caches merged into the caller's maps.
				if (obj instanceof JAPTSYObjectWrap) {
					JAPTSYObjectWrap wrap = (JAPTSYObjectWrap) obj;
					wrap._ensureChildChanges(changedPropertyMap, Boolean.FALSE);

					if (wrap._getNonPersistedEntitiesProperties() != null) {
						nonPersistedEntitiesProperties.putAll(wrap
								._getNonPersistedEntitiesProperties());
					}

					if (wrap._getNonPersistedEntityCache() != null) {
						nonPersistedEntityCache.putAll(wrap
								._getNonPersistedEntityCache());
					}

					changed = !(wrap._getChanges().isEmpty());
				} else {
					// Any object that is not a wrap counts as changed. If it is a known unsaved
					// entity, its stored properties are marked stale so that the next
					// generateJsonizableObjectClass extracts them again.
					changed = true;
					JAPTSYNonPersistedEntity npe = nonPersistedEntityCache
							.get(obj);
					if (npe != null) {
						String uniqueId = npe.getIdAsString();
						List<JAPTSYObjectProperty> properties = nonPersistedEntitiesProperties
								.get(uniqueId);

						if (properties instanceof ObjectPropertiesList) {
							((ObjectPropertiesList) properties)
									.setStale(true);
						}
					}
				}
				cachedResult = changed;
				changedPropertyMap.put(obj, cachedResult);
			}
			return cachedResult;
		}
	}

	/**
	 * This method gets the {@link JAPTSYDataType} for the provided data object
	 * 
	 * @param obj
	 * @return
	 * @throws JAPTSYClientException
	 */
	public final JAPTSYDataTypeInfo getType(Object obj)
			throws JAPTSYClientException {
		// A null object throws NullPointerException rather than mapping to a type.
		if (obj == null) {
			throw new NullPointerException(
					"Trying to get the type of a null object.");
		}

		JAPTSYDataType type = null;
		JAPTSYDataTypeInfo[] parametrizedTypes = null;
		Class<?> requiredType = null;
		boolean primitive = false;

		// The order of checks matters: reference arrays first, then boxed primitives, String,
		// Enum, Date, Set and List. An object that is both a Set and a List is typed as Set.
		// Primitive arrays such as int[] are not Object[] and end up as ObjectClass.
		if (obj instanceof Object[]) {
			type = JAPTSYDataType.Array;

			// Element types are left as a single null slot for arrays, sets and lists.
			parametrizedTypes = new JAPTSYDataTypeInfo[] { null };

			// Example: a String[] gives Array with the required type name "java.lang.String".
			requiredType = obj.getClass().getComponentType();
		} else if (obj instanceof Void) {
			type = JAPTSYDataType.Void;
		} else if (obj instanceof Byte) {
			type = JAPTSYDataType.Byte;
		} else if (obj instanceof Character) {
			type = JAPTSYDataType.Char;
		} else if (obj instanceof Boolean) {
			type = JAPTSYDataType.Boolean;
		} else if (obj instanceof Integer) {
			type = JAPTSYDataType.Integer;
		} else if (obj instanceof Long) {
			type = JAPTSYDataType.Long;
		} else if (obj instanceof Short) {
			type = JAPTSYDataType.Short;
		} else if (obj instanceof Float) {
			type = JAPTSYDataType.Float;
		} else if (obj instanceof Double) {
			type = JAPTSYDataType.Double;
		} else if (obj instanceof BigDecimal) {
			type = JAPTSYDataType.BigDecimal;
		} else if (obj instanceof String) {
			type = JAPTSYDataType.String;
		} else if (obj instanceof Enum<?>) {
			type = JAPTSYDataType.Enum;
			requiredType = obj.getClass();
		} else if (obj instanceof Date) {
			type = JAPTSYDataType.Date;
		} else if (obj instanceof Set<?>) {
			type = JAPTSYDataType.Set;

			parametrizedTypes = new JAPTSYDataTypeInfo[] { null };
		} else if (obj instanceof List<?>) {
			type = JAPTSYDataType.List;
			parametrizedTypes = new JAPTSYDataTypeInfo[] { null };
		} else {
			type = JAPTSYDataType.ObjectClass;
		}

		if (type == null) {
			throw new JAPTSYClientException(
					JAPTSYClientException.ErrorCode.INVALID_DOMAIN_CLASS,
					Format.substitute(
							"The class {0} cannot be used on the JAPTSY protocol",
							obj.getClass()));
		}

		JAPTSYDataTypeInfo dataTypeInfo = new JAPTSYDataTypeInfo();
		dataTypeInfo.setType(type);
		dataTypeInfo.setParametrizedTypes(parametrizedTypes);
		dataTypeInfo.setRequiredTypeClassname(requiredType != null ? requiredType
				.getName() : null);
		dataTypeInfo.setPrimitive(primitive);

		return dataTypeInfo;
	}

	/**
	 * Converts one property value to JSON and pairs it with the property's name and type; when
	 * isNull reports the JSON value as null, the json field is left null.
	 */
	protected final JAPTSYObjectProperty newJAPTSYObjectProperty(
			Map<String, Map<String, JAPTSYDataTypeInfo>> entityPropertyTypes,
			EntityFeaturesResolver isEntityResolver,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap, String propertyName,
			Object value, JAPTSYDataTypeInfo valueTypeInfo)
			throws JAPTSYClientException, JAPTSYServiceException {

		V jsonizableObject = generateJsonizableObject(valueTypeInfo, value,
				entityPropertyTypes, isEntityResolver, nonPersistedEntityCache,
				nonPersistedEntitiesProperties, changedPropertyMap);

		JAPTSYObjectProperty objectProperty = new JAPTSYObjectProperty();
		objectProperty.setPropertyName(propertyName);
		objectProperty.setType(valueTypeInfo);
		String json = !isNull(jsonizableObject) ? jsonizableObject.toString()
				: null;
		objectProperty.setJson(json);

		return objectProperty;
	}
}
