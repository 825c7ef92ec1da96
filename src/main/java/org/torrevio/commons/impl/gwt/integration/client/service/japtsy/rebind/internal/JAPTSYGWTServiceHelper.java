/*
 * Converts GWT JSON values from a service response into client-side domain values: dates,
 * booleans, numbers, strings, arrays, lists, sets, entity references and object data with typed
 * properties. Each assert method first checks the JSON kind. On a mismatch it throws a
 * JAPTSYClientException with BAD_JSON_VALUE. The collection methods hand each element to the
 * inherited processJsonValue, passing along the entity data map, the instance map and the object
 * manager, so nested values go through the same decoding path. Entity detection and introspection
 * are delegated to the factory given at construction.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYClientServiceHelper;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYFactory;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYObjectWrap;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYService;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYServiceObjectManager;
import org.torrevio.commons.japtsy.shared.model.domain.EntityReference;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYData;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.ObjectData;
import org.torrevio.commons.japtsy.shared.model.domain.PersistedEntity;
import org.torrevio.commons.utils.Format;

public abstract class JAPTSYGWTServiceHelper extends JAPTSYClientServiceHelper<JSONValue, JSONObject> implements
		EntityFeaturesResolver, JAPTSYService {

	public JAPTSYGWTServiceHelper(JAPTSYFactory factory) {
		// The shared JAPTSYJsonUtilsGWTImpl instance passed up here is the same one
		// assertDateValue uses to parse date strings.
		super(factory, JAPTSYJsonUtilsGWTImpl.get());
	}

	@Override
	protected Date assertDateValue(JSONValue jsonValue) {
		// Dates must arrive as JSON strings; a JSON number is rejected here rather than read as a
		// timestamp.
		JSONString jsonString = jsonValue.isString();
		if (jsonString == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Date string expected. Found " + jsonValue);
		} else {
			return JAPTSYJsonUtilsGWTImpl.get().parseDateTime(jsonString.stringValue());
		}
	}

	@Override
	protected JAPTSYData assertJAPTSYData(JSONValue jsonValue) {
		// The object must hold a string "className" and a boolean "isEntity". When isEntity is
		// true, an EntityReference is built from "idAsString" and "persisted"; otherwise an
		// ObjectData is built from the "properties" array.
		JSONObject jsonObject = jsonValue.isObject();
		if (jsonObject == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Object expected. Found " + jsonValue);
		} else {

			JSONValue jsonClassname = jsonObject.get("className");
			JSONValue jsonIsEntity = jsonObject.get("isEntity");

			// A missing key gives null from get, and a value of the wrong kind gives null from
			// isString or isBoolean, so both cases end in the same error below.
			JSONString className = jsonClassname != null ? jsonClassname.isString() : null;
			JSONBoolean isEntity = jsonIsEntity != null ? jsonIsEntity.isBoolean() : null;

			if (className == null) {
				throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE,
						Format.substitute("Class name not found on response. Properties found: {0}\nAs json: {1}", new Object[] {jsonObject.keySet(), jsonObject.toString()}));
			} else if (isEntity == null) {
				throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE,
						Format.substitute("Entity boolean not found on response. Properties found: {0}\nAs json: {1}", new Object[] {jsonObject.keySet(), jsonObject.toString()}));

			} else if (isEntity.booleanValue()) {

				JSONString idAsString = null;

				if (jsonObject.containsKey("idAsString")) {
					idAsString = jsonObject.get("idAsString").isString();
				}
				JSONBoolean persisted = null;

				if (jsonObject.containsKey("persisted")) {
					persisted = jsonObject.get("persisted").isBoolean();
				}
				// "persisted" is checked before "idAsString", so an entity lacking both reports
				// the persisted error.
				if (persisted == null) {
					throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE,
							Format.substitute("Persisted boolean not found on an entity of the response. Properties found: {0}\nAs json: {1}", new Object[] {jsonObject.keySet(), jsonObject.toString()}));
				}

				EntityReference entityReference = null;

				if (idAsString == null) {
					throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE,
							Format.substitute("Id as string not found on an entity of the response. Properties found: {0}\nAs json: {1}", new Object[] {jsonObject.keySet(), jsonObject.toString()}));
				} else {
					// For example,
					// {"className":"X","isEntity":true,"persisted":false,"idAsString":"7"} yields
					// a JAPTSYNonPersistedEntity with id "7" and class "X"; with persisted true it
					// would be a PersistedEntity with the same fields.
					if (persisted.booleanValue()) {
						PersistedEntity persistedEntity = new PersistedEntity();
						entityReference = persistedEntity;
					} else {
						JAPTSYNonPersistedEntity nonPersistedEntity = new JAPTSYNonPersistedEntity();
						entityReference = nonPersistedEntity;
					}

					entityReference.setIdAsString(idAsString != null ? idAsString.stringValue() : null);
					entityReference.setClassName(className.stringValue());

					return entityReference;
				}
			} else {
				// Property values are not decoded here: each property keeps its value as JSON text
				// for later processing.
				ObjectData objectData = new ObjectData();

				List<JAPTSYObjectProperty> propertiesList = extractListObjectProperties(jsonObject, "properties");

				objectData.setProperties(propertiesList);
				objectData.setClassName(className.stringValue());

				return objectData;
			}
		}
	}

	@Override
	protected List<JAPTSYObjectProperty> extractListObjectProperties(JSONObject jsonObject, String propertiesFieldname) {
		// A missing key and a non-array value are treated alike and both raise the error below.
		JSONArray properties = jsonObject.containsKey(propertiesFieldname) ? jsonObject.get(propertiesFieldname).isArray() : null;

		if (properties == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE,
					Format.substitute("Json array not found on an object of the response. Properties found: {0}\nAs json: {1}", new Object[] {jsonObject.keySet(), jsonObject}));
		}

		// List order follows the JSON array order, and an empty array gives an empty list.
		List<JAPTSYObjectProperty> propertiesList = new ArrayList<JAPTSYObjectProperty>(properties.size());

		for (int i = 0; i < properties.size(); i++) {
			JAPTSYObjectProperty op = new JAPTSYObjectProperty();
			JSONValue property = properties.get(i);
			JSONObject objectProperty = property.isObject();
			if (objectProperty == null) {
				throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE,
						Format.substitute("Json object expected. Properties found: {0}\nAs json: {1}", new Object[] {jsonObject.keySet(), jsonObject}));
			}

			// Each element is expected to hold a string "propertyName", an object "type" and a
			// string "json" containing the property's value as JSON text.
			JSONString propertyName = objectProperty.containsKey("propertyName") ? objectProperty.get("propertyName").isString() : null;
			JSONObject type = objectProperty.containsKey("type") ? objectProperty.get("type").isObject() : null;
			JSONString json = objectProperty.containsKey("json") ? objectProperty.get("json").isString() : null;

			op.setJson(json.stringValue());

			// The type object is parsed by extractDatatypeInfo, which recurses into parametrized
			// types.
			JAPTSYDataTypeInfo typeInfo = extractDatatypeInfo(type);
			op.setType(typeInfo);
			op.setPropertyName(propertyName.stringValue());
			propertiesList.add(op);
		}
		return propertiesList;
	}

	@Override
	protected JAPTSYDataTypeInfo extractDatatypeInfo(JSONObject jsonParameter) {
		JAPTSYDataTypeInfo dataTypeInfo = new JAPTSYDataTypeInfo();
		JSONString jsonType = jsonParameter.containsKey("type") ? jsonParameter.get("type").isString() : null;
		JSONString jsonRequiredTypeClassname = jsonParameter.containsKey("requiredTypeClassname") ? jsonParameter.get("requiredTypeClassname").isString() : null;
		JSONBoolean jsonPrimitive = jsonParameter.containsKey("primitive") ? jsonParameter.get("primitive").isBoolean() : null;
		JSONArray jsonParametrizedTypes = jsonParameter.containsKey("parametrizedTypes") ? jsonParameter.get("parametrizedTypes").isArray() : null;
		// The result stays null when "parametrizedTypes" is absent, but becomes a zero-length
		// array when the key holds an empty array.
		JAPTSYDataTypeInfo[] parametrizedTypes = null;

		if (jsonParametrizedTypes != null) {
			parametrizedTypes = new JAPTSYDataTypeInfo[jsonParametrizedTypes.size()];

			for (int i = 0; i < jsonParametrizedTypes.size(); i++) {
				JSONObject jsonParametrizedType = jsonParametrizedTypes.get(i).isObject();
				parametrizedTypes[i] = extractDatatypeInfo(jsonParametrizedType);
			}
		}

		// Enum.valueOf throws IllegalArgumentException when the string names no JAPTSYDataType
		// constant.
		JAPTSYDataType type = JAPTSYDataType.valueOf(jsonType.stringValue());
		boolean primitive = jsonPrimitive.booleanValue();
		// The required class name is optional; when absent it is stored as null.
		String requiredTypeClassname = jsonRequiredTypeClassname != null ? jsonRequiredTypeClassname.stringValue() : null;

		dataTypeInfo.setType(type);
		dataTypeInfo.setPrimitive(primitive);
		dataTypeInfo.setRequiredTypeClassname(requiredTypeClassname);
		dataTypeInfo.setParametrizedTypes(parametrizedTypes);

		return dataTypeInfo;
	}

	@Override
	protected Set<?> assertSet(JSONValue jsonValue, JAPTSYDataTypeInfo parametrizedType, Map<String, List<JAPTSYObjectProperty>> entityDataMap, Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap,
			JAPTSYServiceObjectManager som) throws JAPTSYClientException {
		JSONArray jsonArray = jsonValue.isArray();
		if (jsonArray == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Array expected. Found " + jsonValue);
		} else {

			// Elements are decoded one by one with the set's parameter type and a null required
			// class name.
			JAPTSYHashSet<Object> resultSet = new JAPTSYHashSet<Object>();

			for (int i = 0; i < jsonArray.size(); i++) {
				JSONValue element = jsonArray.get(i);

				Object elementJsonValue = processJsonValue(parametrizedType, element, entityDataMap, persistedEntityInstanceMap, som, null);
				resultSet.add(elementJsonValue);
			}

			// reset runs only after every element is added. This clears the changed flag and the
			// operation log, so whatever the adds recorded is discarded and the returned set
			// starts out reporting no changes.
			resultSet.reset();
			return resultSet;
		}
	}

	@Override
	protected List<?> assertList(JSONValue jsonValue, JAPTSYDataTypeInfo parametrizedType, Map<String, List<JAPTSYObjectProperty>> entityDataMap, Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap,
			JAPTSYServiceObjectManager som) throws JAPTSYClientException {
		JSONArray jsonArray = jsonValue.isArray();
		if (jsonArray == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Array expected. Found " + jsonValue);
		} else {

			// Filled the same way as the set in assertSet, with elements in JSON array order.
			JAPTSYArrayList<Object> resultList = new JAPTSYArrayList<Object>();

			for (int i = 0; i < jsonArray.size(); i++) {
				JSONValue element = jsonArray.get(i);

				Object elementJsonValue = processJsonValue(parametrizedType, element, entityDataMap, persistedEntityInstanceMap, som, null);
				resultList.add(elementJsonValue);
			}

			// As in assertSet, reset comes after the loop, so the decoded contents are the
			// starting state.
			resultList.reset();
			return resultList;
		}
	}

	@Override
	protected Object[] assertArray(JSONValue jsonValue, JAPTSYDataTypeInfo parametrizedType, String requiredTypeClassname, Map<String, List<JAPTSYObjectProperty>> entityDataMap,
			Map<String, JAPTSYObjectWrap> persistedEntityInstanceMap, JAPTSYServiceObjectManager som) throws JAPTSYClientException {
		JSONArray jsonArray = jsonValue.isArray();
		if (jsonArray == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Array expected. Found " + jsonValue);
		} else {

			int size = jsonArray.size();
			// The array is allocated through the inherited newArray using the required class name,
			// so its runtime type can match the expected element type. Unlike the list and set
			// paths, each element is also decoded with that class name.
			Object[] resultList = newArray(parametrizedType, requiredTypeClassname, size, som);

			for (int i = 0; i < size; i++) {
				JSONValue element = jsonArray.get(i);

				Object elementJsonValue = processJsonValue(parametrizedType, element, entityDataMap, persistedEntityInstanceMap, som, requiredTypeClassname);
				resultList[i] = (elementJsonValue);
			}

			return resultList;
		}
	}

	@Override
	protected boolean assertBooleanValue(JSONValue jsonValue) {
		JSONBoolean jsonBoolean = jsonValue.isBoolean();

		if (jsonBoolean == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Boolean expected. Found " + jsonValue);
		} else {
			return jsonBoolean.booleanValue();
		}
	}

	@Override
	protected Number assertNumberValue(JSONValue jsonValue) {
		// Every JSON number comes back as a boxed Double; for example, 3 becomes 3.0. Any
		// narrowing to an integer type is left to the caller.
		JSONNumber jsonNumber = jsonValue.isNumber();

		if (jsonNumber == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "Number expected. Found " + jsonValue);
		} else {
			return jsonNumber.doubleValue();
		}
	}

	@Override
	protected String assertStringValue(JSONValue jsonValue) {
		JSONString jsonString = jsonValue.isString();
		if (jsonString == null) {
			throw new JAPTSYClientException(JAPTSYClientException.ErrorCode.BAD_JSON_VALUE, "String expected. Found " + jsonValue);
		} else {
			return jsonString.stringValue();
		}
	}

	/**
	 * Both EntityFeaturesResolver methods defer to the factory's own isEntity and introspect.
	 */
	public boolean isEntity(Object data) {
		return factory.isEntity(data);
	}

	public Map<String, JAPTSYGetterInfo> introspect(Object data, boolean isEntityObject) {
		return factory.introspect(data, isEntityObject);
	}

	@Override
	protected JSONValue parseJsonLenient(String jsonString) {
		// Uses GWT's lenient parser rather than JSONParser.parseStrict.
		return JSONParser.parseLenient(jsonString);
	}

	@Override
	protected boolean isNull(JSONValue jsonValue) {
		// A Java null, as returned by get for an absent key, and a JSON null literal are both
		// reported as null.
		return jsonValue == null || jsonValue.isNull() != null;
	}
}
