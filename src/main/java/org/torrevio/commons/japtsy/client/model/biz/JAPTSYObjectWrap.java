/*
 * Gives JAPTSYJsonUtils what it needs from a wrapped transferable object: its persistence state,
 * its id as text, its change list, and its own caches of unsaved entities, which the utilities
 * merge into the caller's maps.
 */
package org.torrevio.commons.japtsy.client.model.biz;

import java.util.List;
import java.util.Map;

import org.torrevio.commons.integration.common.ObjectState;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectChange;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;

/**
 * This interface is intended to be implemented by all transferable objects in
 * the JAPTSY framework
 * 
 */
public interface JAPTSYObjectWrap {

	public abstract void _set(String propertyName, Object value);

	public abstract void _setObjectState(ObjectState objectState);

	/**
	 * Only PERSISTENT makes JAPTSYJsonUtils send this object as a persisted reference carrying its
	 * changes.
	 */
	public abstract ObjectState _getObjectState();

	public abstract String _getIdAsString();

	public abstract void _setIdAsString(String idAsString);

	public abstract List<JAPTSYObjectChange> _getChanges();

	public abstract void _setInitialFilling(boolean initialFilling);

	public abstract boolean _isInitialFilling();

	/**
	 * JAPTSYJsonUtils calls this with Boolean.FALSE before reading _getChanges.
	 */
	public abstract void _ensureChildChanges(
			Map<Object, Boolean> changedPropertyMap, Boolean changed)
			throws JAPTSYServiceException;
	
	/**
	 * Either of these caches may be null; callers skip a null.
	 */
	public abstract Map<String, List<JAPTSYObjectProperty>> _getNonPersistedEntitiesProperties();
	
	public abstract Map<Object, JAPTSYNonPersistedEntity> _getNonPersistedEntityCache();
}
