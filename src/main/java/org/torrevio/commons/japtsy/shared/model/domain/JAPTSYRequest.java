/*
 * Describes one remote call: the service class and method to invoke, the argument list, the
 * property names the result must bring back, a map from entity id to properties for entities with
 * no stored state yet, and debug options. Each field is set on its own and the setters assign
 * directly, so the arrays and the map stay shared with the caller.
 */
package org.torrevio.commons.japtsy.shared.model.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One call of a server-side service method, with its arguments, the properties its result must
 * bring, and the properties of the new entities among the arguments (keyed by their ids).
 */
public class JAPTSYRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String serviceClassName;
	private String methodName;
	private String[] requiredProperties;
	private JAPTSYParameter[] parameters;
	/**
	 * Keyed by entity id string, each list giving the properties sent for that entity. It is null
	 * until set.
	 */
	private Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties;
	private DebugOptions debugOptions;

	public String getServiceClassName() {
		return serviceClassName;
	}

	public void setServiceClassName(String serviceClassName) {
		this.serviceClassName = serviceClassName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String[] getRequiredProperties() {
		return requiredProperties;
	}

	public void setRequiredProperties(String[] requiredProperties) {
		this.requiredProperties = requiredProperties;
	}

	public JAPTSYParameter[] getParameters() {
		return parameters;
	}

	public void setParameters(JAPTSYParameter[] parameters) {
		this.parameters = parameters;
	}

	public Map<String, List<JAPTSYObjectProperty>> getNonPersistedEntitiesProperties() {
		return nonPersistedEntitiesProperties;
	}

	public void setNonPersistedEntitiesProperties(Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties) {
		this.nonPersistedEntitiesProperties = nonPersistedEntitiesProperties;
	}

	public DebugOptions getDebugOptions() {
		return debugOptions;
	}

	public void setDebugOptions(DebugOptions debugOptions) {
		this.debugOptions = debugOptions;
	}

	@Override
	public String toString() {
		// Renders as class.method followed by the arguments, adding " with [...]" and " new {...}"
		// only when those fields are set. For example, service Svc, method find, one parameter of
		// class java.lang.Long with JSON 7 and required properties [name] gives
		// "Svc.find[java.lang.Long=7] with [name]".
		return serviceClassName + "." + methodName + Arrays.toString(parameters)
				+ (requiredProperties != null ? " with " + Arrays.toString(requiredProperties) : "")
				+ (nonPersistedEntitiesProperties != null ? " new " + nonPersistedEntitiesProperties : "");
	}
}
