/*
 * Turns server responses into client objects. Each response is a JSON string plus a map from
 * entity id strings to property lists. Subclasses supply JSON parsing and type checks for the
 * value type V. processSucess parses the JSON and calls processJsonValue, which switches on the
 * declared type. Object values go to processObject, which creates instances through the service
 * object manager and fills them in fillObjectProperties, and that method recurses back into
 * processJsonValue for each property. Within one call, entities are cached by idAsString, so
 * repeated references share one instance. Outgoing JSON is delegated to jsonUtils.
 */
package org.torrevio.commons.japtsy.client.model.biz;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.integration.common.ObjectState;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.EntityReference;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationImpl;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationResponse;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationSet;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYData;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;
import org.torrevio.commons.japtsy.shared.model.domain.ObjectData;
import org.torrevio.commons.japtsy.shared.model.domain.PersistedEntity;
import org.torrevio.commons.utils.Format;

public abstract class JAPTSYClientServiceHelper<V, O> implements JAPTSYService
{
	/**
	 * factory resolves enum classes by name and is passed to jsonUtils. jsonUtils does all JSON
	 * generation for requests.
	 */
	protected final JAPTSYFactory				factory;
	protected final JAPTSYJsonUtils<V, O>	jsonUtils;

	public JAPTSYClientServiceHelper(JAPTSYFactory factory, JAPTSYJsonUtils<V, O> jsonUtils)
	{
		this.factory = factory;
		this.jsonUtils = jsonUtils;
	}

	/**
	 * Returns null when the JSON is null or empty, even if the entity data map has content. Each
	 * call gets a new object manager and a new entity cache, so no instances are shared between
	 * responses.
	 */
	@Override
	public final Object processSucess(JAPTSYDataTypeInfo resultTypeInfo, JAPTSYResponse response) throws JAPTSYClientException
	{
		Object result = null;
		// Extract the json
		String jsonString = response.getJson();
		// Extract the entity data
		Map<String, List<JAPTSYObjectProperty>> entityDataMap = response.getEntityDataMap();
		if (jsonString != null && !jsonString.isEmpty())
		{
			V jsonValue = parseJsonLenient(jsonString);
			JAPTSYServiceObjectManager som = newObjectManager();
			result = processJsonValue(resultTypeInfo, jsonValue, entityDataMap, new HashMap<String, JAPTSYObjectWrap>(), som, null);
		}
		return result;
	}

	@Override
	public final Set<ConstraintViolation<?>> processViolations(JAPTSYConstraintViolationSet japtsyResponseViolations)
	{
		// Sized to the number of violations received.
		Set<ConstraintViolation<?>> violations = new HashSet<ConstraintViolation<?>>(japtsyResponseViolations.size());
		// Extract the entity data
		Map<String, List<JAPTSYObjectProperty>> entityDataMap = japtsyResponseViolations.getEntityDataMap();
		JAPTSYServiceObjectManager som = newObjectManager();
		// One cache serves every violation in the set. A root bean in one violation and a leaf
		// bean in another that share id "7" therefore resolve to the same object.
		HashMap<String, JAPTSYObjectWrap> persistedEntityInstanceMap = new HashMap<String, JAPTSYObjectWrap>();
		for (JAPTSYConstraintViolationResponse japtsyCV : japtsyResponseViolations)
		{
			// Reconstruct the violation
			JAPTSYConstraintViolationImpl impl = new JAPTSYConstraintViolationImpl();
			impl.setConstraintDescriptor(japtsyCV.getConstraintDescriptor());
			impl.setInvalidValue(japtsyCV.getInvalidValue());
			impl.setMessage(japtsyCV.getMessage());
			impl.setMessageTemplate(japtsyCV.getMessageTemplate());
			impl.setPropertyPath(japtsyCV.getPropertyPath());
			JAPTSYObjectProperty rootBeanOp = japtsyCV.getRootBean();
			// A missing root or leaf bean yields null without parsing anything.
			Object rootBean = (rootBeanOp != null) ? processJsonValue(rootBeanOp.getType(), parseJsonLenient(rootBeanOp.getJson()),
					entityDataMap, persistedEntityInstanceMap, som, null) : null;
			impl.setRootBean(rootBean);
			JAPTSYObjectProperty leafBeanOp = japtsyCV.getLeafBean();
			Object leafBean = (leafBeanOp != null) ? processJsonValue(leafBeanOp.getType(), parseJsonLenient(leafBeanOp.getJson()),
					entityDataMap, persistedEntityInstanceMap, som, null) : null;
			impl.setLeafBean(leafBean);
			violations.add(impl);
		}
		return violations;
	}

	@Override
	public final String generateJson(JAPTSYDataTypeInfo dataTypeInfo, Object value,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, Boolean> changedPropertyMap)
			throws JAPTSYClientException, JAPTSYServiceException
	{
		// Passes this helper's factory along with the caller's caches, so generation uses the same
		// factory as parsing.
		return jsonUtils.generateJson(dataTypeInfo, value, factory, nonPersistedEntityCache, nonPersistedEntitiesProperties,
				changedPropertyMap);
	}

	/**
	 * Returns null for a JSON null whatever the declared type. Otherwise the declared type picks
	 * the conversion, and primitives come back boxed. The unchecked suppression covers
	 * Enum.valueOf with a raw enum class.
	 */
	@SuppressWarnings("unchecked")
	protected final Object processJsonValue(JAPTSYDataTypeInfo resultTypeInfo, V jsonValue,
			Map<String, List<JAPTSYObjectProperty>> entityDataMap, Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap,
			JAPTSYServiceObjectManager som, String tryThisClass) throws JAPTSYClientException
	{
		Object result = null;
		// Skip null values
		if (!isNull(jsonValue))
		{
			// Extract expected result info
			JAPTSYDataType type = resultTypeInfo.getType();
			JAPTSYDataTypeInfo[] parametrizedTypes = resultTypeInfo.getParametrizedTypes();
			String requiredTypeClassname = resultTypeInfo.getRequiredTypeClassname();
			// At this point the result depends on the expected type
			// Notice that the following switch ignores the
			// requiredTypeClassname for cases of primitives and collections.
			switch (type)
			{
				case Void:
					result = null;
					break;
				case Byte:
					// Narrowing follows the Number returned, so 300 held as an Integer becomes 44.
					result = assertNumberValue(jsonValue).byteValue();
					break;
				case Char:
					// Only the first character is kept, so "ab" gives 'a'. An empty string throws
					// StringIndexOutOfBoundsException, which fillObjectProperties does not wrap.
					result = assertStringValue(jsonValue).charAt(0);
					break;
				case Boolean:
					result = assertBooleanValue(jsonValue);
					break;
				case Double:
					result = assertNumberValue(jsonValue).doubleValue();
					break;
				case Integer:
					result = assertNumberValue(jsonValue).intValue();
					break;
				case Float:
					result = assertNumberValue(jsonValue).floatValue();
					break;
				case Short:
					result = assertNumberValue(jsonValue).shortValue();
					break;
				case Long:
					result = assertNumberValue(jsonValue).longValue();
					break;
				case BigDecimal:
					// Built from the string, so "12.50" keeps scale 2. A non-numeric string throws
					// NumberFormatException, an IllegalArgumentException that fillObjectProperties
					// wraps as INVALID_OBJECT_PROPERTY.
					result = new BigDecimal(assertStringValue(jsonValue));
					break;
				case String:
					result = assertStringValue(jsonValue);
					break;
				case Enum:
					Class<? extends Enum> enumType = factory.enumForName(requiredTypeClassname);
					String stringValue = assertStringValue(jsonValue);
					try
					{
						// The match is exact and case-sensitive on the constant name. A mismatch
						// becomes BAD_JSON_VALUE, with the valid constants listed in the message.
						result = Enum.valueOf(enumType, stringValue);
					}
					catch (IllegalArgumentException e)
					{
						throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, Format.substitute(
								"Invalid enum value '{0}'. Valid values: {1}", stringValue,
								Arrays.toString(enumType.getEnumConstants())), e);
					}
					break;
				case Date:
					result = assertDateValue(jsonValue);
					break;
				case Set:
					// These asserts run only with assertions enabled. Without them, an empty
					// parametrized type array fails when index 0 is read.
					assert parametrizedTypes.length == 1 : "A set type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
					result = assertSet(jsonValue, parametrizedTypes[0], entityDataMap, persistedEntityInstanceMap, som);
					break;
				case List:
					assert parametrizedTypes.length == 1 : "A list type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
					result = assertList(jsonValue, parametrizedTypes[0], entityDataMap, persistedEntityInstanceMap, som);
					break;
				case Array:
					// The array type has 1 parametrized type
					assert parametrizedTypes.length == 1 : "An array type must specify 1 parametrized type. Found " + parametrizedTypes.length;
					assert parametrizedTypes[0] != null : "An array type must specify 1 parametrized type. Found an empty one.";
					// Object element arrays need the class name because the service object manager
					// creates them by name.
					assert (parametrizedTypes[0].getType() != JAPTSYDataType.ObjectClass)
							|| (requiredTypeClassname != null && !requiredTypeClassname.isEmpty()) : "Array of objects must specify a type class name but was found an empty one.";
					result = assertArray(jsonValue, parametrizedTypes[0], requiredTypeClassname, entityDataMap, persistedEntityInstanceMap,
							som);
					break;
				// Falls through, so interface values are built from the class name carried in the
				// data itself.
				case Interface:
					// Handled the same way as ObjectClass
				case ObjectClass:
					// tryThisClass reaches only this call. Nested values filled from properties
					// always pass null.
					result = processObject(jsonValue, entityDataMap, persistedEntityInstanceMap, som, tryThisClass);
					break;
				// Any type not listed leaves the result null.
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * The class to create comes from the payload, not from the declared type, so a subclass named
	 * in the data is what gets built.
	 */
	private Object processObject(V jsonValue, Map<String, List<JAPTSYObjectProperty>> entityDataMap,
			Map<String, JAPTSYObjectWrap> entityInstanceMap, JAPTSYServiceObjectManager som, String tryThisClass)
			throws JAPTSYClientException
	{
		// Extract the underlying JAPTSYData: an entity reference or object
		// data
		JAPTSYData japtsyData = assertJAPTSYData(jsonValue);
		String className = japtsyData.getClassName();
		return processObject(japtsyData, entityDataMap, entityInstanceMap, som, className, tryThisClass);
	}

	/**
	 * @param japtsyData
	 *            The already parsed japtsyData.
	 * @param entityDataMap
	 *            The already parsed entity data.
	 * @param entityInstanceMap
	 *            The entities already built.
	 * @param som
	 *            The current SOM.
	 * @param className
	 *            The class name of the instance to create.
	 * @param tryThisClass
	 *            As a fall back try also to create this class if first one
	 *            could not be created.
	 */
	protected Object processObject(JAPTSYData japtsyData, Map<String, List<JAPTSYObjectProperty>> entityDataMap,
			Map<String, JAPTSYObjectWrap> entityInstanceMap, JAPTSYServiceObjectManager som, String className, String tryThisClass)
	{
		if (japtsyData.isEntity())
		{
			// Infer the state from the entity
			EntityReference entityReference = (EntityReference) japtsyData;
			// We check if we already have this instance.
			String idAsString = entityReference.getIdAsString();
			boolean persisted = entityReference.isPersisted();
			JAPTSYObjectWrap entityWrap = null;
			assert idAsString != null : "Entity instances must contain a value for property idAsString other than null";
			// Since the idAsString is specified, we can use it
			// straightforward
			entityWrap = entityInstanceMap.get(idAsString);
			if (entityWrap == null)
			{
				// No, this is the first time this instance appears, so we
				// create it using the real class name and cache it to
				// keep a single instance approach
				Object newInstance = som.create(className);
				assert newInstance instanceof JAPTSYObjectWrap : Format
						.substitute(
								"The instance created by the service object manager for class {0} must implement {1}. Class returned: {2}",
								className, JAPTSYObjectWrap.class, (newInstance != null) ? newInstance.getClass() : null);
				// As a fall back, if we could not create the object,
				// maybe someone passed us another class to try
				if (newInstance == null && tryThisClass != null)
				{
					// Retries with the fallback class and passes null as the next fallback, so at
					// most one retry happens.
					return processObject(japtsyData, entityDataMap, entityInstanceMap, som, tryThisClass, null);
				}
				else if (newInstance == null)
				{
					// As for plain objects, null when neither class can be created; nothing is cached.
					return null;
				}
				else
				{
					entityWrap = (JAPTSYObjectWrap) newInstance;
					// The entity is cached before its properties are filled. A cycle, such as A
					// referencing B and B referencing A, then finds the partly filled A instead of
					// recursing forever.
					entityInstanceMap.put(idAsString, entityWrap);
					// An entity's properties come from entityDataMap under its id, not from the
					// reference itself.
					List<JAPTSYObjectProperty> properties = entityDataMap.get(idAsString);
					assert properties != null : "Properties for entity with id " + idAsString + " not found";
					// Now we fill this entity's properties
					fillObjectProperties(entityWrap, properties, entityDataMap, entityInstanceMap, som, className);
				}
			}
			// Update the id and the object state
			entityWrap._setIdAsString(idAsString);
			// The id and state are set on every return, cache hits included, so the persisted flag
			// of the latest reference wins.
			entityWrap._setObjectState(persisted ? ObjectState.PERSISTENT : ObjectState.TRANSIENT);
			return entityWrap;
		}
		else
		{
			// Plain object data is never cached. The same data appearing twice gives two separate
			// instances.
			ObjectData objectData = (ObjectData) japtsyData;
			// Extract properties
			List<JAPTSYObjectProperty> properties = objectData.getProperties();
			// This is not an entity, so we create a new object
			Object newInstance = som.create(className);
			// Fill the instance with its properties
			if (newInstance != null)
			{
				assert newInstance instanceof JAPTSYObjectWrap : "The instance created by the service object manager must implement "
						+ JAPTSYObjectWrap.class;
				JAPTSYObjectWrap objWrap = (JAPTSYObjectWrap) newInstance;
				fillObjectProperties(objWrap, properties, entityDataMap, entityInstanceMap, som, className);
				return objWrap;
			}
			else if (tryThisClass != null)
			{
				return processObject(japtsyData, entityDataMap, entityInstanceMap, som, tryThisClass, null);
			}
			// Returns null when neither class can be created.
			return null;
		}
	}

	/**
	 * Filling runs between _setInitialFilling(true) and _setInitialFilling(false), so setters
	 * called while loading do not mark the instance dirty.
	 */
	private void fillObjectProperties(JAPTSYObjectWrap newInstance, List<JAPTSYObjectProperty> properties,
			Map<String, List<JAPTSYObjectProperty>> entityDataMap, Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap,
			JAPTSYServiceObjectManager som, String className) throws JAPTSYClientException
	{
		// Before filling the properties, make sure any setter that dirties the
		// state, is filtered
		newInstance._setInitialFilling(true);
		for (JAPTSYObjectProperty property : properties)
		{
			String propertyName = property.getPropertyName();
			String json = property.getJson();
			// Each property carries its own JSON string, which is parsed separately.
			V value = parseJsonLenient(json);
			JAPTSYDataTypeInfo propertyTypeInfo = property.getType();
			try
			{
				Object realValue = processJsonValue(propertyTypeInfo, value, entityDataMap, persistedEntityInstanceMap, som, null);
				newInstance._set(propertyName, realValue);
			}
			catch (IllegalArgumentException e)
			{
				// The message reads className.propertyName, because {2} is the class and {1} is
				// the property.
				throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.INVALID_OBJECT_PROPERTY, Format.substitute(
						"Underlying error processing ({0}) {2}.{1} property with json value = {3}", propertyTypeInfo, propertyName,
						className, value), e);
			}
			catch (JAPTSYClientException e)
			{
				// Keeps the inner error code and appends the inner message. A failure deep in
				// Order.customer.name therefore produces a message describing Order.customer
				// followed by Customer.name.
				throw new JAPTSYClientException(e.getErrorCode(), Format.substitute(
						"Underlying error processing ({0}) {2}.{1} property with json (type {3}) value = {4}. {5}", propertyTypeInfo,
						propertyName, className, (value != null) ? value.getClass() : "-- unknown --", value, e.getMessage()), e);
			}
		}
		// Leave the object in a state other than initial
		newInstance._setInitialFilling(false);
	}

	/**
	 * A persisted flag of true gives a PersistedEntity; false gives a JAPTSYNonPersistedEntity.
	 * Both receive the id and class name.
	 */
	protected final JAPTSYData newEntityReference(String className, boolean persisted, String idAsString)
	{
		EntityReference entityReference = null;
		if (persisted)
		{
			entityReference = new PersistedEntity();
		}
		else
		{
			entityReference = new JAPTSYNonPersistedEntity();
		}
		entityReference.setIdAsString(idAsString);
		entityReference.setClassName(className);
		return entityReference;
	}

	protected final Object[] newArray(JAPTSYDataTypeInfo parametrizedType, String sentRequiredTypeClassname, int size,
			JAPTSYServiceObjectManager som)
	{
		// The element's own class name wins, and the passed name is used only when the element has
		// none. With null on the element and "A" passed, the name used is "A".
		String requiredTypeClassname = (parametrizedType.getRequiredTypeClassname() != null) ? parametrizedType
				.getRequiredTypeClassname() : sentRequiredTypeClassname;
		JAPTSYDataType type = parametrizedType.getType();
		switch (type)
		{
			case Void:
				return new Void[size];
			case Byte:
				return new Byte[size];
			case Char:
				return new Character[size];
			case Boolean:
				return new Boolean[size];
			case Double:
				return new Double[size];
			case Integer:
				return new Integer[size];
			case Float:
				return new Float[size];
			case Short:
				return new Short[size];
			case Long:
				return new Long[size];
			case BigDecimal:
				return new BigDecimal[size];
			case String:
				return new String[size];
			case Enum:
			case Array:
			case Interface:
			case ObjectClass:
				// These element types are created by the service object manager
				return som.createArray(requiredTypeClassname, size);
			case Date:
				return new Date[size];
			case Set:
				return new Set[size];
			case List:
				return new List[size];
			default:
				// An unknown type throws IllegalArgumentException.
				throw new IllegalArgumentException("Unknow type " + type);
		}
	}

	@Override
	public final <T> void addNonPersistedEntitiesProperties(T obj,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
	{
		// Objects that are not wraps, and null, are ignored. putAll overwrites any keys already
		// present in the caller's maps.
		if (obj instanceof JAPTSYObjectWrap)
		{
			JAPTSYObjectWrap wrap = (JAPTSYObjectWrap) obj;
			nonPersistedEntitiesProperties.putAll(wrap._getNonPersistedEntitiesProperties());
			nonPersistedEntityCache.putAll(wrap._getNonPersistedEntityCache());
		}
	}

	@Override
	public final <T> void addNonPersistedEntitiesProperties(List<T> list,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
	{
		if (list != null)
		{
			// Each element goes to the single-object overload, because its static type is T.
			// Nested lists, sets or arrays are therefore not descended into.
			for (T obj : list)
			{
				addNonPersistedEntitiesProperties(obj, nonPersistedEntitiesProperties, nonPersistedEntityCache);
			}
		}
	}

	@Override
	public final <T> void addNonPersistedEntitiesProperties(Set<T> set,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
	{
		// A null set is ignored.
		if (set != null)
		{
			for (T obj : set)
			{
				addNonPersistedEntitiesProperties(obj, nonPersistedEntitiesProperties, nonPersistedEntityCache);
			}
		}
	}

	@Override
	public final <T> void addNonPersistedEntitiesProperties(T[] array,
			Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
	{
		// A null array is ignored.
		if (array != null)
		{
			for (T obj : array)
			{
				addNonPersistedEntitiesProperties(obj, nonPersistedEntitiesProperties, nonPersistedEntityCache);
			}
		}
	}

	/**
	 * Called once per processSucess or processViolations call. The manager it returns is shared by
	 * every value built in that call.
	 */
	protected abstract JAPTSYServiceObjectManager newObjectManager();

	protected abstract V parseJsonLenient(String json);

	/**
	 * Decides which values processJsonValue skips and returns as null.
	 */
	protected abstract boolean isNull(V jsonValue);

	protected abstract boolean assertBooleanValue(V jsonValue);

	protected abstract Number assertNumberValue(V jsonValue);

	protected abstract Date assertDateValue(V jsonValue);

	protected abstract String assertStringValue(V jsonValue);

	protected abstract List<JAPTSYObjectProperty> extractListObjectProperties(O source, String propertyName);

	protected abstract JAPTSYDataTypeInfo extractDatatypeInfo(O source);

	/**
	 * The collection hooks receive the same maps and manager, so their elements share the entity
	 * cache of the call.
	 */
	protected abstract Set<?> assertSet(V jsonValue, JAPTSYDataTypeInfo parametrizedType, Map<String, List<JAPTSYObjectProperty>> entityDataMap,
			Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap, JAPTSYServiceObjectManager som) throws JAPTSYClientException;

	protected abstract List<?> assertList(V jsonValue, JAPTSYDataTypeInfo parametrizedType,
			Map<String, List<JAPTSYObjectProperty>> entityDataMap, Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap,
			JAPTSYServiceObjectManager som) throws JAPTSYClientException;

	protected abstract Object[] assertArray(V jsonValue, JAPTSYDataTypeInfo parametrizedType, String requiredTypeClassname,
			Map<String, List<JAPTSYObjectProperty>> entityDataMap, Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap,
			JAPTSYServiceObjectManager som) throws JAPTSYClientException;

	/**
	 * Must return an EntityReference when isEntity() is true and ObjectData otherwise, because
	 * processObject casts on that flag.
	 */
	protected abstract JAPTSYData assertJAPTSYData(V jsonValue);
}
