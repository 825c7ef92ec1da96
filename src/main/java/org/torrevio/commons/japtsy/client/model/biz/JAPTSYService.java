/*
 * Declares the client-side service contract: turning a typed response into a result object,
 * turning a violation set into Bean Validation constraint violations, writing data of a described
 * type to a JSON string, and filling a map of property lists from objects using a cache of
 * non-persisted entities. The four overloads of the last operation take one object, a List, a Set
 * or an array, each with the same pair of maps.
 */
package org.torrevio.commons.japtsy.client.model.biz;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationSet;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;

public interface JAPTSYService {

    Object processSucess(JAPTSYDataTypeInfo dataTypeInfo, JAPTSYResponse success) throws JAPTSYClientException;

    Set<ConstraintViolation<?>> processViolations(JAPTSYConstraintViolationSet violationSet);

    /**
     * The caller supplies the entity cache, the property lists and the changed-property map, and
     * must handle both the client-side and the service-side checked exception.
     */
    String generateJson(final JAPTSYDataTypeInfo dataTypeInfo,   final Object data,  final Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache, final Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, Boolean> changedPropertyMap) throws JAPTSYClientException, JAPTSYServiceException;

    public <T> void addNonPersistedEntitiesProperties(T object, Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache);

    public <T> void addNonPersistedEntitiesProperties(List<T> objects, Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache);

    public <T> void addNonPersistedEntitiesProperties(Set<T> objects, Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache);

    public <T> void addNonPersistedEntitiesProperties(T[] objects, Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties, Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache);

}
