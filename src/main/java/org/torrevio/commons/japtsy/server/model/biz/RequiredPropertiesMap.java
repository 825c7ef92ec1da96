package org.torrevio.commons.japtsy.server.model.biz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The properties that a call's result must bring, per class, from the call's required properties.
 * A class reached through a wildcard type also stands for its subclasses; the required properties
 * that named nothing are kept apart.
 */
public class RequiredPropertiesMap extends HashMap<Class<?>, Set<String>> {
	private static final long serialVersionUID = 1L;

	private final Set<Class<?>> extraInspectionClasses = new HashSet<Class<?>>();
	private Set<String> ignoredRequiredProperties;

	public void addExtranInspectionClass(Class<?> clazz) {
		extraInspectionClasses.add(clazz);
	}

	/**
	 * @return the properties required of objects of the class, or null when none are.
	 */
	public Set<String> getRequiredFor(Class<?> clazz) {
		Set<String> required = get(clazz);
		for (Class<?> extra : extraInspectionClasses) {
			if (required == null && extra.isAssignableFrom(clazz)) {
				required = get(extra);
			}
		}
		return required;
	}

	public Set<String> getIgnoredRequiredProperties() {
		return ignoredRequiredProperties;
	}

	public void setIgnoredRequiredProperties(Set<String> ignoredRequiredProperties) {
		this.ignoredRequiredProperties = ignoredRequiredProperties;
	}
}
