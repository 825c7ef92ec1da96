/*
 * Converts client data into Gson trees for the JAPTSY protocol, using one shared instance obtained
 * through get. generateJsonizableObject walks a value by its declared data type. It writes scalars
 * as JSON primitives, dates as formatted strings, collections and arrays as JSON arrays of
 * recursively converted elements, and objects through generateJsonizableObjectClass. The toJson
 * overloads serialize the protocol's record types by layering fields: the JAPTSYData fields first,
 * then the EntityReference fields, then the array specific to each record. formatDateTime and
 * parseDateTime share one pattern, so text written by the first can be read by the second.
 */
package org.torrevio.commons.japtsy.shared.model.biz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYJsonUtils;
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
import org.torrevio.commons.utils.BufferLogger;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * The class provides helper methods for generating JSON for JAPTSY using GSON as JSON parsing library.
 */
public class JAPTSYJsonUtilsJavaImpl extends JAPTSYJsonUtils<JsonElement, JsonObject> {

    private static final BufferLogger logger = BufferLogger.getLogger(JAPTSYJsonUtilsJavaImpl.class, FormatterLogger.getImplementation());

    /**
     * Created on first use by get; the synchronized accessor ensures concurrent first calls still
     * produce a single instance.
     */
    private static JAPTSYJsonUtilsJavaImpl singleton;

    public static synchronized JAPTSYJsonUtilsJavaImpl get() {
        if (singleton == null) {
            singleton = new JAPTSYJsonUtilsJavaImpl();
        }
        return singleton;
    }

    /**
     * Private, so get is the only way to obtain an instance.
     */
    private JAPTSYJsonUtilsJavaImpl() {

    }

    @Override
    protected JsonElement generateJsonizableObject(JAPTSYDataTypeInfo dataTypeInfo, Object data,
            Map<String, Map<String, JAPTSYDataTypeInfo>> entityPropertyTypesMap, EntityFeaturesResolver entityResolver,
            Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache,
            Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, Boolean> changedPropertyMap)
        throws JAPTSYClientException, JAPTSYServiceException {

        // Null data becomes JSON null before the type info is consulted, so dataTypeInfo is not
        // read for null values.
        if (data == null) {
            return JsonNull.INSTANCE;
        }

        JAPTSYDataType type = dataTypeInfo.getType();
        // Taken from the declared type info; the Interface branch below replaces dataTypeInfo but
        // not this array, so collection element types come from the declared info.
        JAPTSYDataTypeInfo[] parametrizedTypes = dataTypeInfo.getParametrizedTypes();

        if (type == JAPTSYDataType.Interface) {
            // A value declared through an interface is dispatched on its runtime type, so its
            // concrete kind decides the output.
            dataTypeInfo = getType(data);
            type = dataTypeInfo.getType();
        }
        switch (type) {
        case Void:
            return JsonNull.INSTANCE;
        case Enum:
            // The assert runs only when assertions are enabled; otherwise a non-enum value fails
            // at the cast with ClassCastException.
            assert data instanceof Enum : "Expected class instance of Enum but found " + data.getClass();
            // name() gives the declared constant name, which does not change if toString is
            // overridden.
            return new JsonPrimitive(((Enum) data).name());
        case String:
        case BigDecimal: // big decimal can exeed the native JSON double precision
        case Char:
            // Char becomes a one-character string, since JSON has no character type.
            return new JsonPrimitive(data.toString());
        case Date: {
            Date date = (Date) data;
            // Uses the overridable formatter, so a subclass that changes the format also changes
            // what is written here.
            String dateString = formatDateTime(date);
            return new JsonPrimitive(dateString);
        }
        case Integer:
            return new JsonPrimitive((Integer) data);
        case Double:
            return new JsonPrimitive((Double) data);
        case Float:
            return new JsonPrimitive((Float) data);
        case Byte:
            return new JsonPrimitive((Byte) data);
        case Long:
            return new JsonPrimitive((Long) data);
        case Short:
            return new JsonPrimitive((Short) data);
        case Boolean:
            return new JsonPrimitive((Boolean) data);
        case Interface:
        case ObjectClass:
            // Interface is reached here only if getType itself reported Interface for the runtime
            // value.
            return generateJsonizableObjectClass(data, entityResolver, entityPropertyTypesMap, changedPropertyMap,
                nonPersistedEntitiesProperties, nonPersistedEntityCache);
        case Set: {
            assert parametrizedTypes.length == 1 : "A set type has to specify 1 parametrized type. Found "
                + parametrizedTypes.length;

            JsonArray jsonizableSet = new JsonArray();
            Set<?> dataSet = (Set<?>) data;

            // Elements follow the set's iteration order, so for a hash-based set the array order
            // is not fixed.
            for (Object obj : dataSet) {
                JsonElement jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj, entityPropertyTypesMap,
                    entityResolver, nonPersistedEntityCache, nonPersistedEntitiesProperties, changedPropertyMap);

                jsonizableSet.add(jsonizableObj);
            }
            return jsonizableSet;
        }
        case List: {
            // Each element is converted with the single element type; null elements become JSON
            // null through the first check.
            assert parametrizedTypes.length == 1 : "A list type has to specify 1 parametrized type. Found "
                + parametrizedTypes.length;

            JsonArray jsonizableList = new JsonArray();
            List<?> dataList = (List<?>) data;

            for (int i = 0; i < dataList.size(); i++) {
                Object obj = dataList.get(i);
                JsonElement jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj, entityPropertyTypesMap,
                    entityResolver, nonPersistedEntityCache, nonPersistedEntitiesProperties, changedPropertyMap);

                jsonizableList.add(jsonizableObj);
            }
            return jsonizableList;
        }
        case Array: {
            assert parametrizedTypes.length == 1 : "A list type has to specify 1 parametrized type. Found "
                + parametrizedTypes.length;
            JsonArray jsonizableArray = new JsonArray();
            Object[] array = getArray(data);

            for (int i = 0; i < array.length; i++) {
                Object obj = array[i];
                JsonElement jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj, entityPropertyTypesMap,
                    entityResolver, nonPersistedEntityCache, nonPersistedEntitiesProperties, changedPropertyMap);
                jsonizableArray.add(jsonizableObj);
            }
            return jsonizableArray;
        }
        default:
            // Reached for any data type without a case above; the message lists every valid value
            // to aid diagnosis.
            throw new IllegalArgumentException(Format.substitute("Invalid {0}: {1}. Valid values: {2}",
                new Object[] { JAPTSYDataType.class.getName(), type, Arrays.toString(JAPTSYDataType.values()) }));
        }
    }

    @Override
    protected JsonElement toJson(ObjectData objectData) {
        // The cast selects the JAPTSYData overload at compile time; passing objectData uncast
        // would resolve to this same method and recurse without end.
        JsonObject jso = toJson((JAPTSYData) objectData);

        JsonArray jsonPropertiesArray = new JsonArray();
        if (objectData.getProperties() != null) {

            for (int i = 0; i < objectData.getProperties().size(); i++) {
                JAPTSYObjectProperty op = objectData.getProperties().get(i);
                JsonElement jsonOp = toJson(op);
                jsonPropertiesArray.add(jsonOp);
            }
        }
        // The properties key is always written, as an empty array when the object has no property
        // list.
        jso.add("properties", jsonPropertiesArray);

        return jso;
    }

    @Override
    protected JsonElement toJson(JAPTSYNonPersistedEntity objectData) {
        // Only the reference fields are written: a non-persisted entity carries no properties or
        // changes here.
        return toJson((EntityReference) objectData);
    }

    @Override
    protected JsonElement toJson(PersistedEntity objectData) {
        JsonObject jso = toJson((EntityReference) objectData);

        JsonArray changesArray = new JsonArray();
        if (objectData.getChanges() != null) {

            for (int i = 0; i < objectData.getChanges().size(); i++) {
                JAPTSYObjectChange oc = objectData.getChanges().get(i);
                JsonElement pcJson = toJson(oc);
                changesArray.add(pcJson);
            }
        }
        // Always present; an entity with a null change list gets an empty array.
        jso.add("changes", changesArray);
        return jso;
    }

    @Override
    protected JsonElement toJson(JAPTSYObjectProperty pc) {
        JsonObject jso = new JsonObject();
        JsonObject type = toJson(pc.getType());
        jso.addProperty("propertyName", pc.getPropertyName());
        String json = pc.getJson();
        // The property value is already JSON text and is stored as an escaped string rather than
        // embedded as a nested object.
        jso.addProperty("json", json);
        jso.add("type", type);
        return jso;
    }

    @Override
    protected JsonElement toJson(JAPTSYObjectChange oc) {
        // Reuses the property fields; the cast back to JsonObject holds because that overload
        // always builds a JsonObject.
        JsonObject jso = (JsonObject) toJson((JAPTSYObjectProperty) oc);

        // The change type must not be null, since name() is called on it directly.
        jso.addProperty("changeType", oc.getChangeType().name());

        JsonArray jsonPropertiesArray = new JsonArray();
        if (oc.getOperations() != null) {
            for (int i = 0; i < oc.getOperations().size(); i++) {
                JAPTSYObjectOperation op = oc.getOperations().get(i);
                JsonElement jsonOp = toJson(op);
                jsonPropertiesArray.add(jsonOp);
            }
        }
        jso.add("operations", jsonPropertiesArray);

        return jso;
    }

    @Override
    protected JsonElement toJson(JAPTSYObjectOperation op) {
        JsonObject jso = new JsonObject();
        Integer explicitIndex = op.getExplicitIndex();
        String json = op.getJson();
        ObservableOperation operation = op.getOperation();
        // A missing operation is written as JSON null rather than omitted, and so is a null
        // explicitIndex below.
        jso.addProperty("operation", operation != null ? operation.name() : null);
        jso.addProperty("explicitIndex", explicitIndex);
        jso.addProperty("json", json);

        return jso;
    }

    @Override
    protected JsonObject toJson(JAPTSYParameter parameter) {
        JsonObject jso = new JsonObject();
        JsonObject type = toJson(parameter.getType());
        jso.addProperty("className", parameter.getClassName());
        jso.addProperty("json", parameter.getJson());
        jso.add("type", type);
        return jso;
    }

    @Override
    protected JsonObject toJson(JAPTSYDataTypeInfo type) {
        JsonObject jso = new JsonObject();

        jso.addProperty("type", type.getType().name());
        jso.addProperty("requiredTypeClassname", type.getRequiredTypeClassname());
        // The primitive flag is written beside the type name, since the name alone does not carry
        // it.
        jso.addProperty("primitive", type.isPrimitive());

        JsonArray parametrizedTypes = new JsonArray();
        if (type.getParametrizedTypes() != null) {
            for (int i = 0; i < type.getParametrizedTypes().length; i++) {
                // Recurses for nested types, so a List of Lists yields an entry whose own
                // parametrizedTypes holds one more entry.
                JsonObject pt = toJson(type.getParametrizedTypes()[i]);
                parametrizedTypes.add(pt);
            }
        }
        // Written even when there are no parametrized types, as an empty array.
        jso.add("parametrizedTypes", parametrizedTypes);

        return jso;
    }

    @Override
    protected JsonObject toJson(EntityReference entityRef) {
        // Starts from the className and isEntity fields and adds the persistence flag and the id
        // as text.
        JsonObject jso = toJson((JAPTSYData) entityRef);

        String idAsString = entityRef.getIdAsString();
        jso.addProperty("persisted", entityRef.isPersisted());
        jso.addProperty("idAsString", idAsString);
        return jso;
    }

    @Override
    protected JsonObject toJson(JAPTSYData objectData) {
        JsonObject jso = new JsonObject();

        jso.addProperty("className", objectData.getClassName());
        jso.addProperty("isEntity", objectData.isEntity());

        return jso;
    }

    @Override
    protected String createUniqueId() {
        // A random UUID string, so ids are unique without any shared counter.
        return UUID.randomUUID().toString();
    }

    @Override
    protected boolean isNull(JsonElement jsonizableObject) {
        // Covers a Java null as well as Gson's null element, so callers need one check for both.
        return jsonizableObject == null || jsonizableObject instanceof JsonNull || jsonizableObject.isJsonNull();
    }

    /**
     * Formats a date with the yyyy-MM-dd'T'HH:mm:ss.SSS pattern. Subclasses may override it to use a
     * different format.
     * 
     * @param dateTime the date to format
     * @return the formatted date
     */
    public String formatDateTime(Date dateTime) {
        // A new formatter per call, since SimpleDateFormat keeps mutable state and is not safe to
        // share across threads; the output has millisecond precision and no zone, so it is read in
        // the JVM default time zone.
        SimpleDateFormat frmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        return frmt.format(dateTime);
    }

    /**
     * The method is to be used to parse a date which has been formatted using the formatDateTime method (or using the default format)
     *
     * Clients can override this method if they used a different date formatter than the default one
     * 
     * @param dateTime the formatted date
     * @return the parsed date
     * @throws ParseException if the text cannot be parsed
     */
    public Date parseDateTime(String dateTime) throws ParseException {
        SimpleDateFormat frmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        // Only text longer than two characters is rewritten; shorter input goes straight to parse
        // and fails there with ParseException.
        if (dateTime.endsWith("Z") && dateTime.length() > 2) {
            // Replace the trailing UTC designator with an explicit offset, which the pattern then reads
            dateTime = dateTime.substring(0, dateTime.length() - 1) + "+0000";
            // The added Z pattern letter reads the +0000 offset, so the result is taken as UTC
            // instead of local time.
            frmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }

        // Without a trailing Z the text is read in the JVM default time zone, matching what
        // formatDateTime writes.
        return frmt.parse(dateTime);
    }
}
