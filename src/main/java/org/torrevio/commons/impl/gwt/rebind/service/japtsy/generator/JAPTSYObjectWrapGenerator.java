/*
 * Produces, during GWT deferred binding, the source of a subclass of a domain type. The subclass
 * tracks object state, records property changes as JSON for entities, and lets incoming values be
 * assigned by property name. generate first works out whether the type is an entity, then opens a
 * source writer, which also fills the generic parameter strings. It then writes the wrap body, the
 * isEntity and introspect methods and a static getIntrospection, and commits. writeObjectWrap
 * sorts inherited accessors into setters and getters; properties with both get change tracking,
 * and getters alone become overridable frozen fields. Generated static set and getIntrospection
 * chain to the superclass's wrap, so property lookups fall back up the hierarchy.
 */
package org.torrevio.commons.impl.gwt.rebind.service.japtsy.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JArrayType;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JField;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.JTypeParameter;
import com.google.gwt.core.ext.typeinfo.NotFoundException;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.gwt.user.rebind.StringSourceWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.EntityFeaturesResolver;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYGWTServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYJsonUtilsGWTImpl;
import org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet.JAPTSYServiceServletBase;
import org.torrevio.commons.integration.common.ObjectState;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYObjectWrap;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYProvidesChangesControl;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYChangeType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectChange;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYParameter;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class JAPTSYObjectWrapGenerator extends JAPTSYServiceGeneratorBase {
	/**
	 * Appended to the domain type's name to form the wrap's name, e.g. Customer becomes
	 * CustomerWrap; the generated delegation to a superclass wrap builds that wrap's name with the
	 * same rule.
	 */
	private static final String GENERATED_CLASS_SUFIX = "Wrap";
	/**
	 * Replaces the dots in a nested type's name, so Outer.Inner yields the single class name
	 * Outer$InnerWrap.
	 */
	private static final String INNER_CLASS_SEPARATOR = "$";

	/**
	 * Domain type being wrapped; its accessors and fields drive every generated member.
	 */
	private final JClassType objectType;
	/**
	 * When non-null, generated static set and getIntrospection delegate to this type's wrap; when
	 * null, domainPropertiesMismatchPolicy decides what an unknown property does.
	 */
	private final JClassType objectSuperclass;
	private final JAPTSYServiceServletBase japtsyServiceServletBase;
	/**
	 * Decides whether a final accessor, which cannot be overridden, fails the build or is skipped
	 * with a warning.
	 */
	private final JAPTSYMapping.UnwrappeableDomainMethodsPolicy unwrappeableDomainMethodsPolicy;
	private final JAPTSYMapping.DomainClientServerMismatchPolicy domainPropertiesMismatchPolicy;
	/**
	 * Only REPRODUCE_OPERATIONS makes nested-change entries for non-array values also carry their
	 * change type and operation list.
	 */
	private final JAPTSYMapping.ChangesOnCollectionAction changesOnCollectionAction;

	/**
	 * Computed in generate before any writing; decides whether setters are overridden to record
	 * changes and what the generated isEntity returns.
	 */
	private boolean isEntity;
	/**
	 * Set by getObjectWrapSourceWriter to the type arguments cut from the parameterized name, such
	 * as "<T>", or to null for a non-generic type; used in the static set parameter type.
	 */
	private String params;
	/**
	 * Type-parameter declaration appended to the wrap's class name and to the static set
	 * signature; it is assigned only for generic types and read only when objectType is generic.
	 */
	private String paramsDeclaration;
	/**
	 * Lazily created map from a candidate attribute name to whether a field of exactly that name
	 * exists in the type's class chain; it lives as long as this generator instance.
	 */
	private HashMap<String, Boolean> containsAttributeCacheMap;
	
	
	/**
	 * Only stores the target type, its superclass (which may be null) and the three mapping
	 * policies; nothing is resolved until generate runs.
	 */
	public JAPTSYObjectWrapGenerator(JClassType objectType, JClassType objectSuperclass, JAPTSYServiceServletBase japtsyServiceServletBase, JAPTSYMapping.UnwrappeableDomainMethodsPolicy unwrappeableDomainMethodsPolicy, JAPTSYMapping.DomainClientServerMismatchPolicy domainPropertiesMismatchPolicy, JAPTSYMapping.ChangesOnCollectionAction changesOnCollectionAction) {
		super();
		this.objectType = objectType;
		this.objectSuperclass = objectSuperclass;
		this.japtsyServiceServletBase = japtsyServiceServletBase;
		this.unwrappeableDomainMethodsPolicy = unwrappeableDomainMethodsPolicy;
		this.domainPropertiesMismatchPolicy = domainPropertiesMismatchPolicy;
		this.changesOnCollectionAction = changesOnCollectionAction;
	}

	/**
	 * Generate source code for new type name.
	 * 
	 * @param logger
	 *            Logger object
	 * @param context
	 *            Generator context
	 * @param typeName
	 *            Name of class for which source is to be generated
	 */
	public String generate(TreeLogger logger, GeneratorContext context,
			String typeName) throws UnableToCompleteException {
		// A nested type such as Outer.Inner in package p gives simple name Outer$InnerWrap and
		// full name p.Outer$InnerWrap; a top-level Foo gives FooWrap.
		String japtsyObjectWrapGeneratedSimpleClassname = (objectType.getEnclosingType()==null)?typeName + GENERATED_CLASS_SUFIX:typeName.replace(".", INNER_CLASS_SEPARATOR)+GENERATED_CLASS_SUFIX;
		String japtsyObjectWrapGeneratedFullClassname = objectType.getPackage().getName() + "." + japtsyObjectWrapGeneratedSimpleClassname;
		logger.log(TreeLogger.Type.DEBUG, Format.substitute("Generating JAPTSY object wrap {0}...", japtsyObjectWrapGeneratedSimpleClassname));
		try {
			// Class.forName loads the domain class by binary name, so it must be loadable at
			// generation time; both failure paths log and abort generation.
			isEntity = japtsyServiceServletBase.isEntity(Class.forName(objectType.getQualifiedBinaryName()));
		} catch (ClassNotFoundException e) {
			logger.log(TreeLogger.Type.ERROR, Format.substitute("Error generating JAPTSY object wrap {0}...", japtsyObjectWrapGeneratedSimpleClassname), e);
			throw new UnableToCompleteException();
		} catch (JAPTSYServiceException e) {
			logger.log(TreeLogger.Type.ERROR, Format.substitute("Error generating JAPTSY object wrap {0}...", japtsyObjectWrapGeneratedSimpleClassname), e);
			throw new UnableToCompleteException();
		}
		// tryCreate yields null when this wrap was already generated in this compile; then nothing
		// is written and only the class name is returned.
		SourceWriter sw = getObjectWrapSourceWriter(logger, context,
				japtsyObjectWrapGeneratedSimpleClassname);
		if (sw != null) {
			try {
				// Order matters: writeObjectWrap reads isEntity and the params strings set while
				// opening the writer, and every method must be printed before commit.
				writeObjectWrap(logger, context, japtsyObjectWrapGeneratedSimpleClassname, sw);
			} catch (UnableToCompleteException e) {
				logger.log(TreeLogger.ERROR, Format.substitute("Error generating {0} wrapped class", japtsyObjectWrapGeneratedSimpleClassname));
				throw e;
			} catch (NotFoundException e) {
				logger.log(TreeLogger.ERROR, "Class not found", e, null);
				throw new UnableToCompleteException();
			}
			writeIsEntityMethod(logger, context, sw);
			writeIntrospectMethod(logger, context, sw);
			writeStaticGetInstropection(logger, context, sw);
			sw.commit(logger);
		}
		return japtsyObjectWrapGeneratedFullClassname;
	}

	private void writeObjectWrap(TreeLogger logger, GeneratorContext context,
			String japtsyObjectWrapGeneratedSimpleClassname, SourceWriter sw)
					throws UnableToCompleteException, NotFoundException {
		// The emitted fields hold the wrap's runtime state: lifecycle state starting as TRANSIENT,
		// the id as text, pending changes, the factory used for JSON, caches for non-persisted
		// entities, and a flag that suppresses change recording while the wrap is being filled.
		sw.println("private static final %1$s logger = %1$s.getLogger(%2$s.class);", FormatterLogger.class.getSimpleName(), japtsyObjectWrapGeneratedSimpleClassname);
		sw.println("private %1$s _state = %1$s.%2$s;", ObjectState.class.getSimpleName(), ObjectState.TRANSIENT.name());
		sw.println("private String _idAsString;");
		sw.println("private List<%s> _changes;",JAPTSYObjectChange.class.getSimpleName());
		sw.println("private final %s _factory;",JAPTSYGWTServiceFactory.class.getSimpleName());
		sw.println("private Map<String, List<%1$s>> _nonPersistedEntitiesProperties = new HashMap<String, List<%1$s>>();",JAPTSYObjectProperty.class.getSimpleName());
		sw.println("private Map<Object, %1$s> _nonPersistedEntityCache = new HashMap<Object, %1$s>();",JAPTSYNonPersistedEntity.class.getSimpleName());
		sw.println("private boolean _initialFilling;");
		sw.println();
		sw.println("public %s(%s factory) {",japtsyObjectWrapGeneratedSimpleClassname, JAPTSYGWTServiceFactory.class.getSimpleName());
		sw.indent();
		sw.println("this._factory = factory;");
		sw.outdent();
		sw.println("}");
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public void _setObjectState(%s state) {",ObjectState.class.getSimpleName());
		sw.println("	this._state = state;");
		sw.println("}");
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public %s _getObjectState() {",ObjectState.class.getSimpleName());
		sw.println("	return this._state;");
		sw.println("}");
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public Map<String, List<%1$s>> _getNonPersistedEntitiesProperties() {",JAPTSYObjectProperty.class.getSimpleName());
		sw.println("	return this._nonPersistedEntitiesProperties;");
		sw.println("}");
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public Map<Object, %1$s> _getNonPersistedEntityCache() {",JAPTSYNonPersistedEntity.class.getSimpleName());
		sw.println("	return this._nonPersistedEntityCache;");
		sw.println("}");		
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public void _setIdAsString(String idAsString) {");
		sw.println("	this._idAsString = idAsString;");
		sw.println("}");
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public String _getIdAsString() {");
		sw.println("	return this._idAsString;");
		sw.println("}");
		sw.println();
		sw.println();
		sw.println("@Override");
		sw.println("public List<%s> _getChanges() {", JAPTSYObjectChange.class.getSimpleName());
		// The changes list is created on first access, so a wrap that never changes allocates no
		// list.
		sw.println("	if(this._changes == null) {");
		sw.println("		this._changes = new ArrayList<%s>();",JAPTSYObjectChange.class.getSimpleName());
		sw.println("	}");
		sw.println("	return this._changes;");
		sw.println("}");
		sw.println();
		sw.println("@Override");
		sw.println("public void _setInitialFilling(boolean initialFilling) {");
		sw.println("	this._initialFilling = initialFilling;");
		sw.println("}");
		sw.println("@Override");
		sw.println("public boolean _isInitialFilling() {");
		sw.println("	return this._initialFilling;");
		sw.println("}");
		// Generated setters record changes only while this returns true, so transient objects
		// never accumulate changes.
		sw.println("public boolean _isPersisted() {");
		sw.println("	return this._getObjectState()==%s.%s;",ObjectState.class.getSimpleName(), ObjectState.PERSISTENT.name());
		sw.println("}");
		// Three buffers collect code during the accessor scan: the instance _set chain over
		// read-only properties, the static set chain over setters, and the nested-change checks;
		// they are printed only after all accessors are known.
		StringSourceWriter setMethodBody = new StringSourceWriter();
		StringSourceWriter setStaticMethodBody = new StringSourceWriter();
		StringSourceWriter ensureChildChangesBody = new StringSourceWriter();
		Set<String> setters = new HashSet<String>();
		Set<String> getters = new HashSet<String>();
		Set<String> isters = new HashSet<String>();
		// Inheritable methods include those of supertypes, so setters and getters declared in
		// superclasses are wrapped here too.
		for (JMethod method : objectType.getInheritableMethods()) {
			String attributeName = null;
			String methodName = method.getName();
			JType attributeType = null;
			JParameter[] parameters = method.getParameters();
			JClassType[] thrownTypes = method.getThrows();
			// A setter is any method starting with "set" that takes exactly one parameter.
			if (methodName.startsWith("set") && parameters.length == 1) {
				if (parameters.length != 1) {
					switch (unwrappeableDomainMethodsPolicy) {
					case COMPILATION_ERROR:
						logger.log(TreeLogger.ERROR, String.format("Setter %s of %s must contain only 1 parameter. Try set unwrappeableDomainMethodsPolicy to %s value in order to skip this error.", methodName, objectType, JAPTSYMapping.UnwrappeableDomainMethodsPolicy.IGNORE), null);
						throw new UnableToCompleteException();
					case IGNORE:
						logger.log(TreeLogger.WARN, String.format("Ignoring setter %s of %s because it contains more than 1 parameter.", methodName, objectType), null);
						continue;
					}
				}
				// A final setter cannot be overridden, so the policy either aborts generation or
				// skips the setter entirely, including its static set branch.
				if (method.isFinal()) {
					switch (unwrappeableDomainMethodsPolicy) {
					case COMPILATION_ERROR:
						logger.log(TreeLogger.ERROR, String.format("Setter %s of %s must not be final. Try set unwrappeableDomainMethodsPolicy to %s value in order to skip this error.", methodName, objectType, JAPTSYMapping.UnwrappeableDomainMethodsPolicy.IGNORE), null);
						throw new UnableToCompleteException();
					case IGNORE:
						logger.log(TreeLogger.WARN, String.format("Ignoring setter %s of %s because its declared as final (unwrappeable)", methodName, objectType), null);
						continue;
					}
				}
				JParameter parameter = parameters[0];
				// Both setters and getters pass through getAttributeNameFromMethodName, so a
				// matching pair yields the same key and lands in the intersection computed below.
				attributeName = getAttributeNameFromMethodName(methodName);
				attributeType = parameter.getType();
				setters.add(attributeName);
				// The static set receives realValue as Object, so a primitive setter casts to its
				// wrapper, e.g. an int setter emits object.setX((java.lang.Integer)realValue) and
				// relies on unboxing.
				JType nonPrimitiveAttributeType = ensureNonPrimitive(attributeType, logger, context);
				// Each setter adds one "if(property.equals(...)) {...} else " link; the chain is
				// closed after the loop by a final block.
				setStaticMethodBody.println("if(property.equals(\"%s\")) {",attributeName);
				setStaticMethodBody.indent();
				JArrayType array = attributeType.isArray();
				if(array==null) {
					setStaticMethodBody.println("object.%s((%s)realValue);",methodName,nonPrimitiveAttributeType.getParameterizedQualifiedSourceName());
				} else {
					// For an int[] attribute the emitted code creates new int[length] and casts
					// each element to java.lang.Integer before unboxing; a null realValue leaves
					// _varArray null, so the setter receives null.
					JArrayType nonPrimitiveArray = nonPrimitiveAttributeType.isArray();
					setStaticMethodBody.println("Object[] _realValueArray = (Object[])realValue;");
					String nonPrimitiveArrayType = nonPrimitiveArray.getComponentType().getParameterizedQualifiedSourceName();
					String arrayType = array.getComponentType().getParameterizedQualifiedSourceName();
					
					setStaticMethodBody.println("%1$s[] _varArray = _realValueArray!=null ? new %1$s[_realValueArray.length] : null;", arrayType);
					setStaticMethodBody.println("for(int _i = 0; _realValueArray!=null && _i < _realValueArray.length; _i++) {");
					setStaticMethodBody.indent();
					setStaticMethodBody.println("_varArray[_i] = (%s) _realValueArray[_i];",nonPrimitiveArrayType);
					setStaticMethodBody.outdent();
					setStaticMethodBody.println("}");
					setStaticMethodBody.println("object.%s(_varArray);",methodName);
				}
				setStaticMethodBody.outdent();
				setStaticMethodBody.print("} else ");
				// For entities the setter is overridden to call super first, so the value
				// serialized is the one just stored, and a change is recorded only for persisted
				// objects outside initial filling.
				if (isEntity) {
					sw.println("@Override");
					sw.print("public void %s(", methodName);
					writeParameters(true, parameters, logger, context, japtsyObjectWrapGeneratedSimpleClassname, sw);
					sw.println(") {");
					sw.indent();
					JAPTSYDataTypeInfo type = assertValidType(attributeType, logger, context);
					sw.print("super.%s(", methodName);
					writeParameters(false, parameters, logger, context, japtsyObjectWrapGeneratedSimpleClassname, sw);
					sw.println(");");
					sw.println();
					sw.println("if(this._isPersisted() && !this._isInitialFilling()) {");
					sw.println("try {");
					// A fresh map per call, passed to JSON generation; the statements from
					// writeAndAddChange refer to it by this exact name.
					sw.println("Map<Object, Boolean> _changedPropertyMap = new HashMap<Object, Boolean>();");
					writeAndAddChange(logger, context, sw, attributeName, type, parameter.getName(), false);
					// The overridden setter keeps the domain signature, which declares no checked
					// exception, so a service exception during serialization is rethrown
					// unchecked.
					sw.println("} catch (%s e) {",JAPTSYServiceException.class.getSimpleName());
					sw.println("	throw new RuntimeException(e);");
					sw.println("}");
					sw.println("}");
					sw.outdent();
					sw.println("}");
				}
			} else if ((methodName.startsWith("get") || methodName.startsWith("is")) && parameters.length == 0 && (!("getClass".equals(methodName))) && (thrownTypes == null || thrownTypes.length == 0)) {
				if (method.isFinal()) {
					switch (unwrappeableDomainMethodsPolicy) {
					case COMPILATION_ERROR:
						logger.log(TreeLogger.ERROR, String.format("Getter %s of %s must not be final. Try set unwrappeableDomainMethodsPolicy to %s value in order to skip this error.", methodName, objectType, JAPTSYMapping.UnwrappeableDomainMethodsPolicy.IGNORE.name()), null);
						throw new UnableToCompleteException();
					case IGNORE:
						logger.log(TreeLogger.WARN, String.format("Ignoring getter %s of %s because its declared as final (unwrappeable)", methodName, objectType), null);
						continue;
					}
				}
				attributeName = getAttributeNameFromMethodName(methodName);
				// Names from is-getters are remembered so getMethodFromAttributeName later
				// rebuilds them with "is" rather than "get".
				if (methodName.startsWith("is")) {
					isters.add(attributeName);
				}
				getters.add(attributeName);
			}
		}
		// Properties with both accessors count as writable; getters alone count as read-only and
		// get a frozen override instead of change tracking.
		Set<String> getterAndSetters = new HashSet<String>(getters);
		Set<String> getterWithoutSetters = new HashSet<String>(getters);
		getterAndSetters.retainAll(setters);
		for (String attributeName : getterAndSetters) {
			JMethod getter = getMethodFromAttributeName(attributeName, isters, logger);
			JType attributeType = getter.getReturnType();
			// The type of every writable property is passed through assertValidType, even when the
			// type is not an entity.
			JAPTSYDataTypeInfo type = assertValidType(attributeType, logger, context);
			if (isEntity) {
				// Container- or object-typed values can change without their setter running, so
				// for entities only those properties get a check in _ensureChildChanges.
				boolean addToChildChangesBody = isAddToChildChangesBody(type);
				if(addToChildChangesBody) {
					// The generated check runs only for a non-null value and records a change,
					// built from the getter's current result, when checkChanges reports one.
					ensureChildChangesBody.println("if(this.%1$s()!=null && %2$s.get().checkChanges(this.%1$s(), _changedPropertyMap,this._nonPersistedEntityCache, this._nonPersistedEntitiesProperties)) {",
							getter.getName(), JAPTSYJsonUtilsGWTImpl.class.getSimpleName());
					// Operation details are attached only for non-array values and only under
					// REPRODUCE_OPERATIONS; arrays are always sent as full JSON.
					boolean checkChangeType = attributeType.isArray()==null && changesOnCollectionAction==JAPTSYMapping.ChangesOnCollectionAction.REPRODUCE_OPERATIONS;
					writeAndAddChange(logger, context, ensureChildChangesBody, attributeName, type, String.format("this.%s()",getter.getName()), checkChangeType);
					ensureChildChangesBody.println("}");
				}
			}
		}
		getterWithoutSetters.removeAll(setters);
		Set<String> skippedAttributes = new HashSet<String>();
		// Each read-only property gets a backing field and a frozen flag; once _set assigns that
		// property, the overridden getter returns the stored value instead of calling the domain
		// getter.
		for (String attributeName : getterWithoutSetters) {
			JMethod getter = getMethodFromAttributeName(attributeName, isters, logger);
			JType attributeType = getter.getReturnType();
			setMethodBody.println("if(property.equals(\"%s\")) {",attributeName);
			setMethodBody.indent();
			// Arrays are cast to their declared type, while a scalar primitive needs its wrapper
			// type for the cast from Object.
			if(attributeType.isArray()!=null) {
				setMethodBody.println("this._japtsy_generated_%s=(%s)realValue;",attributeName, attributeType.getParameterizedQualifiedSourceName(), JAPTSYJsonUtilsGWTImpl.class.getSimpleName());
			} else {
				JType nonPrimitiveType = ensureNonPrimitive(attributeType, logger, context);
				setMethodBody.println("this._japtsy_generated_%s=(%s)realValue;",attributeName, nonPrimitiveType.getParameterizedQualifiedSourceName());
			}
			setMethodBody.println("this._japtsy_generated_%s_frozen = true;",attributeName);
			setMethodBody.outdent();
			setMethodBody.print("} else ");
			sw.println();
			sw.println("private %s _japtsy_generated_%s;",attributeType.getParameterizedQualifiedSourceName(),attributeName);
			sw.println("private boolean _japtsy_generated_%s_frozen = false;",attributeName);
			sw.println();			
			sw.println("@Override");
			sw.println("public %s %s() {",attributeType.getParameterizedQualifiedSourceName(),getter.getName());
			sw.println("	return (this._japtsy_generated_%1$s_frozen ? this._japtsy_generated_%1$s : super.%2$s());",attributeName,getter.getName());
			sw.println("}");
		}
		sw.println("@Override");
		// The containsKey guard skips an object already in the map, which keeps recursion over
		// cyclic object graphs finite; the object is added only when _addToMapWithValue is
		// non-null.
		sw.println("public void _ensureChildChanges(Map<Object, Boolean> _changedPropertyMap, Boolean _addToMapWithValue) throws %s {",JAPTSYServiceException.class.getSimpleName());
		sw.indent();
		sw.println("if(!_changedPropertyMap.containsKey(this)) {");
		sw.println("	if(_addToMapWithValue!=null) {");
		sw.println("		_changedPropertyMap.put(this, _addToMapWithValue);");
		sw.println("	}");
		sw.println();
		sw.indent();
		sw.println(ensureChildChangesBody.toString());
		sw.outdent();
		sw.println("}");
		sw.outdent();
		sw.println("}");
		sw.println();
		// _set tries read-only properties first and, through the chain's trailing "else", falls
		// through to the static set for writable ones; with no read-only properties the body is
		// only the static call.
		sw.println("@Override");
		sw.println("public void _set(String property, Object realValue) {");
		sw.println(setMethodBody.toString());
		sw.println("	%s.set(this, property, realValue);",japtsyObjectWrapGeneratedSimpleClassname);
		sw.println("}");
		sw.println();
		// A generic type needs the static method to declare its own type parameters, e.g. public
		// static <T> void set(Foo<T> object, String property, Object realValue).
		if (objectType.isGenericType()!=null) {
			sw.println("public static %s void set(%s%s object, String property, Object realValue) {",paramsDeclaration, objectType.getSimpleSourceName(), params);
		} else {
			sw.println("public static void set(%s object, String property, Object realValue) {",objectType.getSimpleSourceName());
		}
		// This block is the final else of the setter chain: unmatched properties go to the
		// superclass's wrap or, when there is none, are handled by the mismatch policy.
		setStaticMethodBody.println("{");
		setStaticMethodBody.indent();
		if (objectSuperclass != null) {
			// The superclass wrap name follows the naming in generate: package, name with dots
			// replaced by $, then Wrap.
			setStaticMethodBody.println("\n%s.set(object, property, realValue);",objectSuperclass.getPackage().getName() + "." + objectSuperclass.getName().replace(".", INNER_CLASS_SEPARATOR) + GENERATED_CLASS_SUFIX);
		} else {
			switch (domainPropertiesMismatchPolicy) {
			case IGNORE:
				setStaticMethodBody.println("logger.warn(\"Invalid property '{0}' for object of type {1}. Ensure client and server versions are up to date\", property, object.getClass());");				
				break;
			case RUNTIME_EXCEPTION:
				setStaticMethodBody.println("throw new %1$s(%1$s.%2$s.%3$s,%4$s.substitute(\"Invalid property '{0}' for object of type {1}. Ensure client and server versions are up to date\", property, object.getClass()));", JAPTSYClientException.class.getSimpleName(), JAPTSYClientException.ErrorCode.class.getSimpleName(), JAPTSYClientException.ErrorCode.INVALID_OBJECT_PROPERTY.name(), Format.class.getSimpleName());
				break;
			// A policy value not listed above stops generation with IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Cannot handler argument "+domainPropertiesMismatchPolicy);
			}
		}
		setStaticMethodBody.println("}");
		setStaticMethodBody.outdent();
		sw.println(setStaticMethodBody.toString());
		sw.println("}");
		sw.println();
		logger.log(TreeLogger.DEBUG, String.format("Getters not wrapped in %s: %s. They are not getters for any existing field.", objectType, skippedAttributes), null);
	}
	
	/**
	 * Only Array, List, Set, Interface and ObjectClass return true; every other data type returns
	 * false.
	 */
	private boolean isAddToChildChangesBody(JAPTSYDataTypeInfo type) {
		boolean addToChildChangesBody = false;
		switch(type.getType()) {
		case Array:
		case List:
		case Set:
		case Interface:
		case ObjectClass:
			addToChildChangesBody = true;
			break;
		}
		return addToChildChangesBody;
	}

	/**
	 * Rebuilds the getter name from the attribute using the "is" prefix for names seen on
	 * is-getters and "get" otherwise. It tries the capitalized attribute first, then the attribute
	 * unchanged; an attribute kept as URL also gives plainMethodName getURL. It searches up the
	 * class chain and aborts generation if neither name exists.
	 */
	private JMethod getMethodFromAttributeName(String attributeName,
			Set<String> isters, TreeLogger logger) throws UnableToCompleteException {
		boolean isIs = isters.contains(attributeName);
		String capitalizedMethodName = (!isIs ? "get" : "is") + Format.capitalize(attributeName);
		String plainMethodName = (!isIs ? "get" : "is") + attributeName;
		JClassType lookUpHere = objectType;
		JMethod getter = lookForMethod(capitalizedMethodName, lookUpHere);
		if(getter==null) {
			getter = lookForMethod(plainMethodName, lookUpHere);
			if(getter==null) {
				logger.log(TreeLogger.ERROR, String.format("Getter method %s or %s not found in class %s.", capitalizedMethodName, plainMethodName, objectType), null);
				throw new UnableToCompleteException();
			}
		}
		return getter;
	}

	/**
	 * Looks for a no-argument method with exactly this name, moving to the superclass on each
	 * miss; returns null once the top of the hierarchy is passed.
	 */
	private JMethod lookForMethod(String methodName, JClassType lookUpHere) {
		JMethod getter = null;
		do {
			getter = lookUpHere.findMethod(methodName, new JType[0]);
		} while(getter == null && (lookUpHere = lookUpHere.getSuperclass())!=null);
		return getter;
	}

	/**
	 * Strips two letters for an "is" prefix and three otherwise, which covers both "get" and
	 * "set". The remainder is used unchanged only if a field of exactly that name exists: getURL
	 * with a field URL gives URL, while getName without a field Name gives the decapitalized form.
	 */
	private String getAttributeNameFromMethodName(String methodName) {
		String attributeNameFirstCandidate;
		String attributeNameSecondCandidate;
		if(methodName.startsWith("is")) {
			attributeNameFirstCandidate = methodName.substring(2);
			attributeNameSecondCandidate = Format.decapitalize(attributeNameFirstCandidate);
		} else {
			attributeNameFirstCandidate = methodName.substring(3);
			attributeNameSecondCandidate = Format.decapitalize(attributeNameFirstCandidate);
		}
		String attributeName = attributeNameSecondCandidate;
		boolean found = containsAttributeName(attributeNameFirstCandidate);
		if(found) {
			attributeName = attributeNameFirstCandidate;
		}
		return attributeName;
	}
	
	/**
	 * Collects the fields of objectType and its superclasses, stopping before java.lang.Object,
	 * and caches a true or false answer per name so repeated lookups skip the scan.
	 */
	private boolean containsAttributeName(String attributeName) {
		if(containsAttributeCacheMap==null) {
			containsAttributeCacheMap = new HashMap<String, Boolean>();
		}
		Boolean found = containsAttributeCacheMap.get(attributeName);
		if(found == null) {
			Set<JField> allFields = new HashSet<JField>();
			for(JClassType clazz = objectType; clazz!=null && !"java.lang.Object".equals(clazz.getName()); clazz = clazz.getSuperclass()) {
				allFields.addAll(Arrays.asList(clazz.getFields()));
			}
			found = false;
			for (JField field : allFields) {
				if(field.getName().equals(attributeName)) {
					found = true;
					break;
				}
			}
			containsAttributeCacheMap.put(attributeName, found);
		}
		return found.booleanValue();
	}
	
	/**
	 * Emits statements that build one change entry; parameterName must be a Java expression for
	 * the value, and the surrounding generated code must declare _changedPropertyMap, as the
	 * setter and _ensureChildChanges both do.
	 */
	private void writeAndAddChange(TreeLogger logger, GeneratorContext context, SourceWriter sw, String attributeName, JAPTSYDataTypeInfo type, String parameterName, boolean checkChangeType) throws UnableToCompleteException {
		sw.indent();
		sw.println("%1$s _change = new %1$s();",JAPTSYObjectChange.class.getSimpleName());
		sw.println("_change.setPropertyName(\"%s\");",attributeName);
		// The following emitted lines use a variable named _type, so the statements written here
		// must declare it.
		writeDataTypeInfo("_type", type, logger, context, sw, 0, true);
		sw.println("_change.setType(_type);");
		// When requested and the runtime value implements JAPTSYProvidesChangesControl, the change
		// also carries that value's change type and operation list, with the operations' JSON
		// filled in first.
		if(checkChangeType) {
			sw.println("if(%s instanceof %s) {",parameterName,JAPTSYProvidesChangesControl.class.getSimpleName());
			sw.println("	%1$s _changesControl = (%1$s) %2$s;",JAPTSYProvidesChangesControl.class.getSimpleName(), parameterName);
			sw.println("	%s _changeType = _changesControl.getChangeType();",JAPTSYChangeType.class.getSimpleName());
			sw.println("	List<%s> _operations = _changesControl.getOperations();",JAPTSYObjectOperation.class.getSimpleName());
			sw.println("	%s.get().fillOperationsJson(_type, _operations, this._factory,this._nonPersistedEntityCache, this._nonPersistedEntitiesProperties,_changedPropertyMap);", JAPTSYJsonUtilsGWTImpl.class.getSimpleName());
			sw.println("	_change.setChangeType(_changeType);");
			sw.println("	_change.setOperations(_operations);");
			sw.println("}");
		}
		// The full JSON of the value is generated in every case, even when operations were
		// attached.
		sw.println("String _json = %s.get().generateJson(_type, %s, this._factory,this._nonPersistedEntityCache, this._nonPersistedEntitiesProperties,_changedPropertyMap);", JAPTSYJsonUtilsGWTImpl.class.getSimpleName(),parameterName);
		sw.println("_change.setJson(_json);");
		// Removing before adding drops any entry equal to the new change, so it is not duplicated
		// and the new entry sits last.
		sw.println("this._getChanges().remove(_change);");
		sw.println("this._getChanges().add(_change);");
		sw.outdent();
	}
	
	/**
	 * Maps a primitive to its wrapper through the type oracle, and a one-dimensional primitive
	 * array to an array of wrappers: int becomes java.lang.Integer and int[] becomes
	 * java.lang.Integer[]. For int[][] the component int[] is not primitive, so it is returned
	 * unchanged, as are all other types.
	 */
	protected JType ensureNonPrimitive(JType attributeType,
			TreeLogger logger, GeneratorContext context) throws NotFoundException, UnableToCompleteException {
		JType resolved = attributeType;
		TypeOracle oracle = context.getTypeOracle();
		if (resolved.isPrimitive() != null) {
			switch (resolved.isPrimitive()) {
			case BOOLEAN:
				resolved = oracle.getType(Boolean.class.getName());
				break;
			case BYTE:
				resolved = oracle.getType(Byte.class.getName());
				break;
			case CHAR:
				resolved = oracle.getType(Character.class.getName());
				break;
			case DOUBLE:
				resolved = oracle.getType(Double.class.getName());
				break;
			case FLOAT:
				resolved = oracle.getType(Float.class.getName());
				break;
			case INT:
				resolved = oracle.getType(Integer.class.getName());
				break;
			case LONG:
				resolved = oracle.getType(Long.class.getName());
				break;
			case SHORT:
				resolved = oracle.getType(Short.class.getName());
				break;
			case VOID:
				resolved = oracle.getType(Void.class.getName());
				break;
			default:
				logger.log(TreeLogger.ERROR, String.format("Unrecognized primitive type: %s", resolved.isPrimitive()), null); 
				throw new UnableToCompleteException();
			}
		} else {
			if(resolved.isArray()!=null) {
				if(resolved.isArray().getComponentType().isPrimitive()!=null) {
					resolved = oracle.getArrayType(ensureNonPrimitive(resolved.isArray().getComponentType(),logger,context));
				}
			}
		}
		return resolved;
	}
	
	/**
	 * Returns null when tryCreate reports the class already exists. For a generic type it also
	 * sets params from the parameterized name, e.g. "<K,V>" for com.x.Pair<K,V>. It builds
	 * paramsDeclaration by joining each type parameter's qualified source name with commas inside
	 * angle brackets.
	 */
	private SourceWriter getObjectWrapSourceWriter(TreeLogger logger,
			GeneratorContext ctx, String simpleClassname)
					throws UnableToCompleteException {
		JPackage classPkg = objectType.getPackage();
		String packageName = classPkg == null ? "" : classPkg.getName();
		PrintWriter printWriter = ctx.tryCreate(logger, packageName, simpleClassname);
		if (printWriter == null) {
			return null;
		}
		// params is reset on each call, so it stays null for non-generic types; paramsDeclaration
		// is reassigned only in the generic branch.
		params = null;
		if(objectType.isGenericType()!=null) {
			String pqs = objectType.getParameterizedQualifiedSourceName();
			int idx = pqs.indexOf('<');
			params = pqs.substring(idx);
			paramsDeclaration = "";
			paramsDeclaration += "<";
			for(int i = 0; i < objectType.isGenericType().getTypeParameters().length; i++) {
				JTypeParameter typeArg = objectType.isGenericType().getTypeParameters()[i];
				if(i!=0) {
					paramsDeclaration+=',';
				}
				paramsDeclaration+=typeArg.getQualifiedSourceName();
			}
			paramsDeclaration+=">";
			simpleClassname=simpleClassname+paramsDeclaration;
		}
		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(
				packageName, simpleClassname);
		String superClassName = objectType.getQualifiedSourceName();
		String[] imports = { 
				JAPTSYObjectProperty.class.getName(),
				superClassName,
				FormatterLogger.class.getName(),
				List.class.getName(),
				ArrayList.class.getName(),
				Map.class.getName(),
				JAPTSYJsonUtilsGWTImpl.class.getName(),
				JAPTSYGWTServiceFactory.class.getName(),
				JAPTSYGetterInfo.class.getName(),
				JAPTSYObjectProperty.class.getName(),
				JAPTSYObjectChange.class.getName(),
				JAPTSYDataType.class.getName(),
				JAPTSYDataTypeInfo.class.getName(),
				JAPTSYParameter.class.getName(),
				JAPTSYClientException.class.getName(),
				HashMap.class.getName(),
				JAPTSYNonPersistedEntity.class.getName(),
				Format.class.getName(),
				ObjectState.class.getName(),
				JAPTSYProvidesChangesControl.class.getName(),
				JAPTSYChangeType.class.getName(),
				JAPTSYObjectOperation.class.getName(),
				JAPTSYServiceException.class.getName()
		};
		for (String imp : imports) {
			composerFactory.addImport(imp);
		}
		// Type arguments are appended after the imports were registered, so the import list uses
		// the raw type name.
		if(params!=null) {
			superClassName+=params;
		}
		composerFactory.setSuperclass(superClassName);
		// The other writers emit their methods with @Override against these two interfaces.
		composerFactory.addImplementedInterface(JAPTSYObjectWrap.class.getName());
		composerFactory.addImplementedInterface(EntityFeaturesResolver.class.getName());
		return composerFactory.createSourceWriter(ctx, printWriter);
	}

	/**
	 * The generated introspect delegates to the service factory that the wrap received in its
	 * constructor.
	 */
	private void writeIntrospectMethod(TreeLogger logger,
			GeneratorContext context, SourceWriter sw) {
		sw.println("@Override");
		sw.println("public Map<String, %s> introspect(Object data, boolean isEntityObject) {", JAPTSYGetterInfo.class.getSimpleName());
		sw.indent();
		sw.println("return this._factory.introspect(data, isEntityObject);");
		sw.outdent();
		sw.println("}");
	}

	/**
	 * The generated method returns the entity flag resolved at generation time as a literal and
	 * does not consult its argument.
	 */
	private void writeIsEntityMethod(TreeLogger logger,
			GeneratorContext context, SourceWriter sw) {
		sw.println("@Override");
		sw.println("public boolean isEntity(Object data) throws %s {", JAPTSYClientException.class.getSimpleName());
		sw.indent();
		sw.println("return %s;", isEntity);
		sw.outdent();
		sw.println("}");
	}

	/**
	 * Each getter's entry is emitted in its own brace block, so gi, dti and value can be
	 * redeclared. Keys come from getAttributeNameFromMethodName, matching the setters. The
	 * superclass results are merged last, so a key present in both ends up holding the superclass
	 * wrap's entry.
	 */
	private void writeStaticGetInstropection(TreeLogger logger,
			GeneratorContext context, SourceWriter sw) throws UnableToCompleteException {
		// Only methods declared on this type are listed here. As for the wrap's properties, getters
		// that declare exceptions are left out, and inherited getters come from the superclass wrap.
		sw.println("public static Map<String, %1$s> getIntrospection(%2$s data) {",JAPTSYGetterInfo.class.getSimpleName(), objectType.getSimpleSourceName());
		sw.indent();
		sw.println("Map<String, %1$s> result = new HashMap<String,%1$s>();", JAPTSYGetterInfo.class.getSimpleName());
		sw.println();
		for (JMethod method : objectType.getMethods()) {
			boolean isGet = method.getName().startsWith("get");
			boolean isIs = method.getName().startsWith("is");
			if ((isGet || isIs) && method.getParameters().length == 0 && !method.getName().equals("getClass") && (method.getThrows()==null || method.getThrows().length==0)) {
				sw.println("{");
				sw.indent();
				sw.println("%1$s gi = new %1$s();", JAPTSYGetterInfo.class.getSimpleName());
				JAPTSYDataTypeInfo dti = assertValidType(method.getReturnType(),logger,context);
				writeDataTypeInfo("dti", dti, logger, context, sw, 0, true);
				sw.println("Object value = data.%s();", method.getName());
				sw.println("gi.setValue(value);");
				sw.println("gi.setDataTypeInfo(dti);", JAPTSYDataTypeInfo.class.getSimpleName());
				sw.println("result.put(\"%s\", gi);", getAttributeNameFromMethodName(method.getName()));
				sw.outdent();
				sw.println("}");
			}
		}
		sw.println();
		if (objectSuperclass != null) {
			sw.println("result.putAll(%s.getIntrospection(data));", objectSuperclass.getPackage().getName() + "." + objectSuperclass.getName().replace(".", INNER_CLASS_SEPARATOR) + GENERATED_CLASS_SUFIX);
		}
		sw.println("return result;");
		sw.outdent();
		sw.println("}");
	}

}
