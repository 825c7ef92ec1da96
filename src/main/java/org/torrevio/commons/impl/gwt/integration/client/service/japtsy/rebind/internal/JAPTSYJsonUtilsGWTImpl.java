/*
 * Turns JAPTSY domain objects and plain Java values into GWT client JSON values, and turns
 * date-times into strings and back. generateJsonizableObject switches on the declared data type:
 * scalars become JSON booleans, numbers or strings, while sets, lists and arrays recurse element
 * by element with their single parametrized type. Object classes go to
 * generateJsonizableObjectClass, and the same cache and property maps are handed down through
 * every recursive call. The toJson overloads build nested JSONObjects in layers: the JAPTSYData
 * form writes className and isEntity, the EntityReference form adds persisted and idAsString, and
 * the property, change, operation, parameter and type-info forms nest inside these.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import com.google.gwt.dom.client.Document;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYJsonUtils;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.EntityReference;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYData;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectChange;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYParameter;
import org.torrevio.commons.japtsy.shared.model.domain.ObjectData;
import org.torrevio.commons.japtsy.shared.model.domain.PersistedEntity;
import org.torrevio.commons.model.features.ObservableOperation;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class JAPTSYJsonUtilsGWTImpl extends JAPTSYJsonUtils<JSONValue, JSONObject> {
	private static final FormatterLogger logger = FormatterLogger.getLogger(JAPTSYJsonUtilsGWTImpl.class);
	/**
	 * Created on the first call to get() and returned by every later call; with the constructor
	 * private, get() is the only way to obtain an instance.
	 */
	private static JAPTSYJsonUtilsGWTImpl singleton = null;

	private JAPTSYJsonUtilsGWTImpl() {
	}

	public static JAPTSYJsonUtilsGWTImpl get() {
		if (singleton == null)
			singleton = new JAPTSYJsonUtilsGWTImpl();
		return singleton;
	}

	@Override
	protected JSONValue generateJsonizableObject(JAPTSYDataTypeInfo dataTypeInfo, Object data, Map<String, Map<String, JAPTSYDataTypeInfo>> entityPropertyTypesMap,
			EntityFeaturesResolver entityResolver, Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache, Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
			Map<Object, Boolean> changedPropertyMap) throws JAPTSYClientException, JAPTSYServiceException {
		if (data == null) {
			return JSONNull.getInstance();
		}
		// For null data the method has already returned, so dataTypeInfo is only read once data is
		// known to be non-null.
		JAPTSYDataType type = dataTypeInfo.getType();
		// Read before any Interface substitution below, so a collection keeps the parametrized
		// types of its declared type.
		JAPTSYDataTypeInfo[] parametrizedTypes = dataTypeInfo.getParametrizedTypes();

		// An Interface type is replaced by the type of the runtime object; if getType still
		// reports Interface, the Interface case below sends the value to object serialization.
		if (type == JAPTSYDataType.Interface) {
			dataTypeInfo = getType(data);
			type = dataTypeInfo.getType();
		}
		switch (type) {
		case Void:
			return JSONNull.getInstance();
		case Boolean:
			return JSONBoolean.getInstance((Boolean) data);
		case Byte:
			return new JSONNumber(((Byte) data).byteValue());
		case Double:
			return new JSONNumber(((Double) data).doubleValue());
		case Integer:
			return new JSONNumber(((Integer) data).intValue());
		case Float:
			return new JSONNumber(((Float) data).floatValue());
		case Short:
			return new JSONNumber(((Short) data).shortValue());
		// JSONNumber holds a double, so a Long above 2^53 (9007199254740992) is rounded to the
		// nearest representable value.
		case Long:
			return new JSONNumber(((Long) data).longValue());
		case Char:
		// Char, String and BigDecimal all go out through toString, so a BigDecimal keeps its exact
		// digits: 0.10 stays "0.10" instead of becoming a double.
		case String:
		case BigDecimal:
			return new JSONString(data.toString());
		case Enum:
			assert data instanceof Enum<?> : "Expected class instance of Enum but found " + data.getClass();
			// Written by constant name, not ordinal, so reordering enum constants leaves the JSON
			// unchanged while renaming one changes it.
			return new JSONString(((Enum<?>) data).name());
		case Date:
			Date date = (Date) data;
			return new JSONString(formatDateTime(date));
		case Set:
			assert parametrizedTypes.length == 1 : "A set type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
			JSONArray jsonizableSet = new JSONArray();
			Set<?> dataSet = (Set<?>) data;
			// A Set has no positions, so a running counter assigns array slots in iteration order.
			int index = 0;
			for (Object obj : dataSet) {
				JSONValue jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj, entityPropertyTypesMap, entityResolver, nonPersistedEntityCache,
						nonPersistedEntitiesProperties, changedPropertyMap);
				jsonizableSet.set(index++, jsonizableObj);
			}
			return jsonizableSet;
		case List:
			assert parametrizedTypes.length == 1 : "A list type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
			JSONArray jsonizableList = new JSONArray();
			List<?> dataList = (List<?>) data;
			for (int i = 0; i < dataList.size(); i++) {
				Object obj = dataList.get(i);
				JSONValue jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj, entityPropertyTypesMap, entityResolver, nonPersistedEntityCache, nonPersistedEntitiesProperties,
						changedPropertyMap);
				jsonizableList.set(i, jsonizableObj);
			}
			return jsonizableList;
		case Array:
			assert parametrizedTypes.length == 1 : "A list type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
			JSONArray jsonizableArray = new JSONArray();
			Object[] array = getArray(data);
			for (int i = 0; i < array.length; i++) {
				Object obj = array[i];
				JSONValue jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj, entityPropertyTypesMap, entityResolver, nonPersistedEntityCache, nonPersistedEntitiesProperties,
						changedPropertyMap);
				jsonizableArray.set(i, jsonizableObj);
			}
			return jsonizableArray;
		case Interface:
		case ObjectClass:
			// Object classes are delegated with the shared maps passed through unchanged, so every
			// nested object of one serialization sees the same caches.
			return generateJsonizableObjectClass(data, entityResolver, entityPropertyTypesMap, changedPropertyMap, nonPersistedEntitiesProperties, nonPersistedEntityCache);
		default:
			// Reached only for a type with no case above; the message lists every JAPTSYDataType
			// value.
			throw new IllegalArgumentException(Format.substitute("Invalid {0}: {1}. Valid values: {2}", JAPTSYDataType.class.getName(), type, Arrays.toString(JAPTSYDataType.values())));
		}
	}

	@Override
	protected JSONValue toJson(ObjectData objectData) {
		// Starts from the className/isEntity object and adds a "properties" array; a null property
		// list still produces an empty array rather than a missing key.
		JSONObject jso = toJson((JAPTSYData) objectData);
		JSONArray jsonPropertiesArray = new JSONArray();
		if (objectData.getProperties() != null)
			for (int i = 0; i < objectData.getProperties().size(); i++) {
				JAPTSYObjectProperty op = objectData.getProperties().get(i);
				JSONValue jsonOp = toJson(op);
				jsonPropertiesArray.set(i, jsonOp);
			}

		jso.put("properties", jsonPropertiesArray);

		return jso;
	}

	@Override
	protected JSONValue toJson(JAPTSYNonPersistedEntity objectData) {
		// A non-persisted entity is written only as a reference (class, entity flag, persisted
		// flag, id), with no properties or changes.
		return toJson((EntityReference) objectData);
	}

	@Override
	protected JSONValue toJson(PersistedEntity objectData) {
		// Adds a "changes" array to the reference fields; a null change list gives an empty array.
		JSONObject jso = toJson((EntityReference) objectData);
		JSONArray changesArray = new JSONArray();
		if (objectData.getChanges() != null)
			for (int i = 0; i < objectData.getChanges().size(); i++) {
				JAPTSYObjectChange oc = objectData.getChanges().get(i);
				JSONValue pcJson = toJson(oc);
				changesArray.set(i, pcJson);
			}

		jso.put("changes", changesArray);

		return jso;
	}

	@Override
	protected JSONValue toJson(JAPTSYObjectProperty pc) {
		JSONObject jso = new JSONObject();
		JSONObject type = toJson(pc.getType());
		jso.put("propertyName", new JSONString(pc.getPropertyName()));
		String json = pc.getJson();
		// A missing json value is written as JSON null so the key is present in every case.
		jso.put("json", json != null ? new JSONString(json) : JSONNull.getInstance());
		jso.put("type", type);
		return jso;
	}

	@Override
	protected JSONValue toJson(JAPTSYObjectChange oc) {
		// The cast selects the property overload, which always builds a JSONObject, so isObject()
		// returns it; a change is a property object extended with changeType and operations.
		JSONObject jso = toJson((JAPTSYObjectProperty) oc).isObject();
		jso.put("changeType", new JSONString(oc.getChangeType().name()));
		JSONArray jsonPropertiesArray = new JSONArray();
		if (oc.getOperations() != null)
			for (int i = 0; i < oc.getOperations().size(); i++) {
				JAPTSYObjectOperation op = oc.getOperations().get(i);
				JSONValue jsonOp = toJson(op);
				jsonPropertiesArray.set(i, jsonOp);
			}

		jso.put("operations", jsonPropertiesArray);
		return jso;
	}

	@Override
	protected JSONValue toJson(JAPTSYObjectOperation op) {
		JSONObject jso = new JSONObject();
		Integer explicitIndex = op.getExplicitIndex();
		String json = op.getJson();
		ObservableOperation operation = op.getOperation();
		jso.put("operation", operation != null ? new JSONString(operation.name()) : JSONNull.getInstance());
		// The index is written as a number when set and as JSON null otherwise.
		jso.put("explicitIndex", explicitIndex != null ? new JSONNumber(explicitIndex.doubleValue()) : JSONNull.getInstance());
		jso.put("json", json != null ? new JSONString(json) : JSONNull.getInstance());
		return jso;
	}

	@Override
	protected JSONObject toJson(JAPTSYParameter parameter) {
		JSONObject jso = new JSONObject();
		JSONObject type = toJson(parameter.getType());
		jso.put("className", new JSONString(parameter.getClassName()));
		jso.put("json", new JSONString(parameter.getJson()));
		jso.put("type", type);
		return jso;
	}

	@Override
	protected JSONObject toJson(JAPTSYDataTypeInfo type) {
		JSONObject jso = new JSONObject();
		jso.put("type", new JSONString(type.getType().name()));
		jso.put("requiredTypeClassname", type.getRequiredTypeClassname() != null ? new JSONString(type.getRequiredTypeClassname()) : JSONNull.getInstance());
		jso.put("primitive", JSONBoolean.getInstance(type.isPrimitive()));
		JSONArray parametrizedTypes = new JSONArray();
		if (type.getParametrizedTypes() != null)
			for (int i = 0; i < type.getParametrizedTypes().length; i++) {
				JSONObject pt = toJson(type.getParametrizedTypes()[i]);
				parametrizedTypes.set(i, pt);
			}

		jso.put("parametrizedTypes", parametrizedTypes);
		return jso;
	}

	@Override
	protected JSONObject toJson(EntityReference entityRef) {
		JSONObject jso = toJson((JAPTSYData) entityRef);
		String idAsString = entityRef.getIdAsString();
		jso.put("persisted", JSONBoolean.getInstance(entityRef.isPersisted()));
		jso.put("idAsString", idAsString != null ? new JSONString(idAsString) : JSONNull.getInstance());
		return jso;
	}

	@Override
	protected JSONObject toJson(JAPTSYData objectData) {
		JSONObject jso = new JSONObject();
		jso.put("className", new JSONString(objectData.getClassName()));
		jso.put("isEntity", JSONBoolean.getInstance(objectData.isEntity()));
		return jso;
	}

	protected String createUniqueId() {
		// Ids come from the GWT DOM Document, so this needs a browser document to be available.
		return Document.get().createUniqueId();
	}

	@Override
	protected boolean isNull(JSONValue jsonizableObject) {
		// Treats a Java null, the JSONNull instance and any value whose isNull() is non-null all
		// as null.
		return jsonizableObject == null || jsonizableObject instanceof JSONNull || jsonizableObject.isNull() != null;
	}

	/**
	 * Expects a non-null string. A trailing "Z" is rewritten as "+0000" and the pattern gains a
	 * zone field, so "…:05.123Z" is read as "…:05.123+0000" in UTC; without "Z" the string is read
	 * in the browser's local time zone.
	 */
	public Date parseDateTime(String dateTime) {
		logger.debug("Parsing date: {0}", dateTime);
		DateTimeFormat frmt = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// The length check keeps a bare "Z" or a one-character string from being rewritten.
		if (dateTime.endsWith("Z") && dateTime.length() > 2) {
			dateTime = dateTime.substring(0, dateTime.length() - 1) + "+0000";
			frmt = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			logger.debug("changing date: {0}", dateTime);
		}
		Date parsed = frmt.parse(dateTime);
		logger.debug("Parsed date: {0}", parsed);
		return parsed;
	}

	public String formatDateTime(Date dateTime) {
		logger.debug("Formatting date: {0}", dateTime);
		// The pattern keeps milliseconds but has no zone field, so the result is in local time and
		// is read back the same way by parseDateTime.
		DateTimeFormat frmt = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		String formatted = frmt.format(dateTime);
		logger.debug("Formatted date: {0}", formatted);
		return formatted;
	}

}
