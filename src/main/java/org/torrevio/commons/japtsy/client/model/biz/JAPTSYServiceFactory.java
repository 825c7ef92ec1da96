/*
 * Builds objects and arrays by class name through one subclass hook, and makes detached copies of
 * object graphs. detach asks jsonUtils for the runtime type of a value and returns plain values as
 * they are. It copies arrays, lists and sets element by element, and for objects it creates a new
 * instance through the ServiceObjectManager and fills it property by property. detachedObjectsMap
 * is shared across the whole recursion and maps each original object to its copy, so an object
 * reached twice gets one copy and cyclic graphs terminate.
 */
package org.torrevio.commons.japtsy.client.model.biz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.integration.service.ServiceObjectManager;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;

/**
 * The Service Factory
 * 
 * @param <VL> Jsonizable Value possible implementations
 * @param <O> Jsonizable Object possible implementations
 */
public abstract class JAPTSYServiceFactory<VL, O> implements JAPTSYFactory {

    /**
     * Supplies the runtime type info that detach dispatches on.
     */
    protected final JAPTSYJsonUtils<VL, O> jsonUtils;

    @Override
    public <T, V extends T> T create(String className, ServiceObjectManager som) {
        // A null length asks the hook for a single instance rather than an array.
        return (T) create(className, som, null);
    }

    @Override
    public <T> T[] createArray(String className, ServiceObjectManager som, int length) {
        // The boxed length tells the hook to build an array of that size instead of one object.
        return (T[]) create(className, som, length);
    }

    /**
     * Implementations return a single instance when length is null and an array of that length
     * otherwise; both public create methods depend on this rule.
     */
    protected abstract Object create(String className, ServiceObjectManager som, Integer length);

    protected JAPTSYServiceFactory(JAPTSYJsonUtils<VL, O> jsonUtils) {
        super();
        this.jsonUtils = jsonUtils;
    }

    @Override
    public abstract Class<? extends Enum> enumForName(String className) throws JAPTSYClientException;

    public final <T> T detach(T toDetach, boolean detachAttributesRecursively,
            Map<Object, Object> detachedObjectsMap, ServiceObjectManager som) {
        // Null collection and array elements are kept as null below and never reach this guard.
        if (toDetach == null) {
            throw new NullPointerException("Cannot detach a null object");
        }

        T detached = null;

        JAPTSYDataTypeInfo toDetachDti = jsonUtils.getType(toDetach);
        JAPTSYDataType type = toDetachDti.getType();
        switch (type) {
        case Array: {
            Object[] toDetachArray = (Object[]) toDetach;
            // A copy of the same array type, so the caller can assign it back to that type.
            Object[] detachedArray = Arrays.copyOf(toDetachArray, toDetachArray.length);

            for (int k = 0; k < toDetachArray.length; k++) {
                Object toDetachObj = toDetachArray[k];
                // Null elements stay null at the same index; every other element is detached
                // recursively whatever the flag says, since the flag only governs object
                // properties.
                detachedArray[k] = toDetachObj == null ? null : detach(toDetachObj, detachAttributesRecursively, detachedObjectsMap, som);
            }

            detached = (T) detachedArray;
            break;
        }
        case ObjectClass:
        case Interface: {
            // A hit means this object was already copied in this detach run, so the existing copy
            // is reused; shared references stay shared and a cycle stops here.
            detached = (T) detachedObjectsMap.get(toDetach);
            if (detached == null) {
                Class<?> clazz = toDetach.getClass();
                if (toDetach instanceof JAPTSYObjectWrap) {
                    // A wrapped instance is replaced by the class it extends, so som.create is
                    // asked for that class, not the wrapper's own class.
                    clazz = clazz.getSuperclass();
                }
                detached = (T) som.create(clazz);
                // Registered before the properties are copied, so a property that leads back to
                // toDetach finds this copy in the map instead of recursing without end.
                detachedObjectsMap.put(toDetach, detached);

                // Assumes som.create returns a JAPTSYObjectWrap; any other object fails here with
                // ClassCastException.
                JAPTSYObjectWrap wrap = (JAPTSYObjectWrap) detached;
                Map<String, JAPTSYGetterInfo> introspection = introspect(toDetach, isEntity(toDetach));
                for (String propertyName : introspection.keySet()) {
                    JAPTSYGetterInfo gi = introspection.get(propertyName);
                    JAPTSYDataTypeInfo dti = gi.getDataTypeInfo();
                    Object value = gi.getValue();
                    // With the flag off, every property value is set by reference, so the copy
                    // shares its arrays, collections and nested objects with the original.
                    if (detachAttributesRecursively) {
                        switch (dti.getType()) {
                        case Array: {
                            if (value != null) {
                                Object[] valueArray = (Object[]) value;
                                // Unlike the top-level Array case, this copy is a plain Object[]
                                // rather than an array of the original component type.
                                Object[] detachedValueArray = new Object[valueArray.length];

                                for (int i = 0; i < valueArray.length; i++) {
                                    Object valueObj = valueArray[i];
                                    Object detachedValueObj = valueObj != null
                                        ? detach(valueObj, detachAttributesRecursively, detachedObjectsMap, som)
                                        : null;
                                    detachedValueArray[i] = detachedValueObj;
                                }

                                wrap._set(propertyName, detachedValueArray);
                            }
                            break;
                        }
                        case List: {
                            if (value != null) {
                                List<Object> detachedValueList = new ArrayList<>();
                                List<?> valueList = (List<?>) value;

                                for (Object valueObj : valueList) {
                                    Object detachedValueObj = valueObj != null
                                        ? detach(valueObj, detachAttributesRecursively, detachedObjectsMap, som)
                                        : null;
                                    detachedValueList.add(detachedValueObj);
                                }
                                wrap._set(propertyName, detachedValueList);
                            }
                            break;
                        }
                        case Set: {
                            if (value != null) {
                                // A HashSet is used whatever set type the property held, so any
                                // ordering the original set had is not kept.
                                Set<Object> detachedValueSet = new HashSet<>();
                                Set<?> valueSet = (Set<?>) value;

                                for (Object valueObj : valueSet) {
                                    Object detachedValueObj = valueObj != null
                                        ? detach(valueObj, detachAttributesRecursively, detachedObjectsMap, som)
                                        : valueObj;
                                    detachedValueSet.add(detachedValueObj);
                                }
                                wrap._set(propertyName, detachedValueSet);
                            }
                            break;
                        }
                        case Interface:
                        case ObjectClass:
                            wrap._set(propertyName, value != null ? detach(value, detachAttributesRecursively,
                                    detachedObjectsMap, som) : null);
                            break;
                        default:
                            // Values of the remaining types, such as strings, numbers and enums,
                            // are shared between original and copy.
                            wrap._set(propertyName, value);
                            break;
                        }
                    } else {
                        wrap._set(propertyName, value);
                    }
                }
            }

            break;
        }
        case BigDecimal:
        case Boolean:
        case Byte:
        case Char:
        case Date:
        case Double:
        case Enum:
        case Float:
        case Integer:
        case Long:
        case Short:
        case String:
        case Void: {
            // These values are returned as the same instance, not copied; a Date is therefore
            // shared with the original.
            detached = toDetach;
            break;
        }
        case List: {
            List<?> toDetachList = (List<?>) toDetach;
            // The copy is always an ArrayList, whatever List implementation the original was.
            List<Object> detachedList = new ArrayList<>();

            for (Object toDetachObj : toDetachList) {
                detachedList.add(toDetachObj == null ? null : detach(toDetachObj, detachAttributesRecursively, detachedObjectsMap, som));
            }

            detached = (T) detachedList;
            break;
        }
        case Set: {
            Set<?> toDetachSet = (Set<?>) toDetach;
            // The copy is always a HashSet; elements whose copies are equal collapse into one
            // entry.
            Set<Object> detachedSet = new HashSet<>();

            for (Object toDetachObj : toDetachSet) {
                detachedSet.add(toDetachObj == null ? null : detach(toDetachObj, detachAttributesRecursively, detachedObjectsMap, som));
            }

            detached = (T) detachedSet;
            break;
        }
        }
        // A type with no case above leaves detached null, so null is returned.
        return detached;
    }

}
