/*
 * Emits, at GWT compile time, the Java source of a mock class for one service interface. The
 * emitted class extends MockBaseService, parameterized with the mapped mock implementation, and
 * also implements the service. generate names the class; writeService then opens a source writer
 * and emits a constructor, one method per service method and a newObjectManager override, and
 * commits. Each service method is paired with a mock method of the same name and exact parameter
 * types. Unmatched methods either follow the missing-methods policy or stop the compile. The
 * service and the policy passed to the constructor are read at every step.
 */
package org.torrevio.commons.impl.gwt.rebind.service.mock.generator;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JConstructor;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseIdImpl;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.SimpleServiceOperationManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.MockMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal.MockBaseService;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal.MockServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal.MockServiceObjectManager;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.ServiceObjectManager;
import org.torrevio.commons.utils.Format;

/**
 * Generates the mock implementation of a single service
 */
public class MockServiceGenerator extends MockGeneratorBase {
	/**
	 * Service interface whose methods drive everything emitted; it is also the key into the static
	 * service-to-mock mapping.
	 */
	private JClassType service;
	/**
	 * Decides what is emitted when a service method has no same-named mock method; with
	 * COMPILATION_ERROR the lookup throws instead of returning null.
	 */
	private MockMapping.MissingMethodsPolicy missingMethodsPolicy;

	public MockServiceGenerator(JClassType service, MockMapping.MissingMethodsPolicy missingMethodsPolicy) {
		this.service = service;
		this.missingMethodsPolicy = missingMethodsPolicy;
	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		// Called before any inherited field, such as mockImplServiceManagerType, is read below.
		super.generate(logger, context, typeName);

		// The per-service class is named typeName plus the manager generator's suffix, e.g.
		// FooService becomes FooServiceGenerated. It lives in the mock service manager's package,
		// not in the service's package.
		String mockServiceGeneratedSimpleClassname = typeName + MockServiceManagerGenerator.GENERATED_CLASS_SUFIX;
		String mockServiceGeneratedFullClassname = mockImplServiceManagerType.getPackage().getName() + "." + mockServiceGeneratedSimpleClassname;

		logger.log(TreeLogger.Type.INFO, Format.substitute("Generating service {0}...", mockServiceGeneratedSimpleClassname));

		writeService(logger, context, mockServiceGeneratedSimpleClassname);
		// The full name is returned even when writeService emitted nothing because the class
		// already existed, so repeated requests resolve to the same class.
		return mockServiceGeneratedFullClassname;
	}

	protected void writeService(TreeLogger logger, GeneratorContext context, String mockServiceGeneratedSimpleClassname) throws com.google.gwt.core.ext.UnableToCompleteException {

		// Null means the context already holds a class of this name; then nothing is written or
		// committed.
		SourceWriter sw = getMockServiceSourceWriter(logger, context, mockServiceGeneratedSimpleClassname);
		if (sw != null) {
			ServiceMapping serviceMapping = getServiceMapping(logger);

			// The generated constructor keeps the mock implementation and hands the queue map and
			// object mapper to MockBaseService; the simple name Map compiles because of the
			// imports added when the writer was created.
			sw.println("private final %s mockImpl;", serviceMapping.mockImpl.getQualifiedSourceName());
			sw.println("public %s(%s mockImpl, Map<String, %s> queueRequests,%s objectMapper) {", mockServiceGeneratedSimpleClassname,
					serviceMapping.mockImpl.getQualifiedSourceName(), CommandQueue.class.getName(), ServiceObjectManagerMapper.class.getName());
			sw.println("	super(queueRequests,objectMapper);");
			sw.println("	this.mockImpl=mockImpl;");
			sw.println("}");

			sw.println();

			// Build list of Mock Implementation methods to allow find the exactly one
			Set<JMethod> gwtMockMethods = new HashSet<>(Arrays.asList(serviceMapping.mockImpl.getMethods()));

			// Iterate through service methods...
			for (JMethod method : service.getMethods()) {

				// Find the Mock Implementation method correspondent the service method
				JMethod gwtMockMethod = findGWTMockMethod(method, gwtMockMethods, !MockMapping.MissingMethodsPolicy.COMPILATION_ERROR.equals(missingMethodsPolicy), logger);

				// A null result arises only when no mock method carries the name and the policy is
				// not COMPILATION_ERROR; same-named methods with other parameters make
				// findGWTMockMethod throw under every policy.
				if (gwtMockMethod == null) {
					// Missing method policy check...
					switch (missingMethodsPolicy) {
					case RUNTIME_ERROR:
						writeRuntimeErrorServiceMethod(method, logger, context, mockServiceGeneratedSimpleClassname, sw);
						break;
					case NULL_RETURN:
						writeNullReturnServiceMethod(method, logger, context, mockServiceGeneratedSimpleClassname, sw);
						break;
					}
				} else {
					// The matched mock method is not passed on: the generated body calls mockImpl
					// by the service method's name and parameter names.
					writeServiceMethod(method, logger, context, mockServiceGeneratedSimpleClassname, sw);
				}
			}

			// Emitted after all service methods, just before commit finalizes the class.
			writeNewObjectManager(logger, context, sw);
			sw.commit(logger);
		}
	}

	/**
	 * Emits newObjectManager, which returns an anonymous MockServiceObjectManager whose
	 * create(className) instantiates a class used in this service's signatures and registers it
	 * with objectMapper. Each candidate becomes an if on className.endsWith of its qualified name.
	 * The branches are not exclusive, so when several match, the last one in set iteration order
	 * wins. A name that matches no branch ends in IllegalArgumentException.
	 */
	private void writeNewObjectManager(TreeLogger logger, GeneratorContext context, SourceWriter sw) throws UnableToCompleteException {
		sw.println("@Override");
		sw.println("public ServiceObjectManager newObjectManager() {");
		sw.indent();
		sw.println("return new %s(objectMapper, this) {", MockServiceObjectManager.class.getName());
		sw.indent();
		sw.println("@Override");
		sw.println("public <T, V extends T> T create(String className) {", serviceFactoryClass.getSimpleSourceName());
		sw.indent();
		sw.println("T value = null;");

		// Candidates come from return type arguments and parameter types; this loop then drops
		// abstract classes, enums, interfaces and anything whose package starts with java.lang.
		Set<JClassType> usedClasses = inspectInstantiableUsedClassesByServices();
		for (JClassType classType : usedClasses) {
			if (!classType.isAbstract() && classType.isEnum() == null
					&& classType.isInterface() == null
					&& classType.getPackage().getName().startsWith("java.lang") == false) {

				sw.println();
				sw.indent();
				// endsWith means a className of com.x.Foo matches the candidate com.x.Foo, and so
				// does any longer name ending in the same text.
				sw.println("if (className.endsWith(\"" + classType.getQualifiedSourceName() + "\")) {");
				sw.indent();
				JConstructor constructor = classType.findConstructor(new JType[0]);
				// There exists a public default constructor
				if (constructor != null && constructor.isPublic()) {
					sw.println("value = (T) new " + classType.getQualifiedSourceName() + "( );");
				} else {
					// There is no public default constructor: no instance
					// of it can be created
					sw.println("throw new %s(\"The class %s is not default instantiable\");", UnsupportedOperationException.class.getName(), classType.getQualifiedSourceName());
				}
				sw.outdent();
				sw.println("}");
				sw.outdent();
				sw.println();
			}
		}
		sw.indent();
		// value is still null here only if no branch matched, because a branch that throws never
		// reaches this point.
		sw.println("if(value!=null) {");
		sw.indent();
		sw.println("objectMapper.registerObjectManager(value, this);");
		sw.println();
		sw.println("return value;");
		sw.outdent();
		sw.println("}");
		sw.println("throw new %s(\"The class \" + className + \" cannot be instantiated because is not used in any referenced service\");", IllegalArgumentException.class.getName());
		sw.outdent();
		sw.println("}");
		sw.outdent();
		sw.println("};");
		sw.outdent();
		sw.outdent();
		sw.println("}");
	}

	/**
	 * Opens the writer for the per-service class in the mock service manager's package, or the
	 * empty package if it has none. It declares the imports, the MockBaseService superclass and
	 * the service interface.
	 */
	private SourceWriter getMockServiceSourceWriter(TreeLogger logger, GeneratorContext ctx, String mockServiceGeneratedSimpleClassname) throws UnableToCompleteException {
		String packageName;
		JPackage classPkg = mockImplServiceManagerType.getPackage();
		packageName = classPkg == null ? "" : classPkg.getName();
		PrintWriter printWriter = ctx.tryCreate(logger, packageName, mockServiceGeneratedSimpleClassname);
		if (printWriter == null) {
			// already created
			return null;
		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, mockServiceGeneratedSimpleClassname);
		{
			// Add required use classes to allow compilation
			String[] imports = { MockServiceFactory.class.getName(), Map.class.getName(), CommandQueue.class.getName(), serviceFactoryClass.getQualifiedSourceName(),
					SimpleServiceOperationManagerWrapper.class.getName(), RFBaseIdImpl.class.getName(), ServiceObjectManagerMapper.class.getName(), ServiceObjectManager.class.getName(),
					Receiver.class.getName(), Scheduler.class.getName(), ServiceObjectManagerMapper.class.getName(), RequestManager.class.getName() };
			for (String imp : imports) {
				composerFactory.addImport(imp);
			}
		}

		// Find ServiceMapping for service portion...
		ServiceMapping serviceMapping = getServiceMapping(logger);
		// The superclass type argument is the mapped mock implementation, e.g.
		// MockBaseService<com.x.FooMock>.
		composerFactory.setSuperclass(String.format("%s<%s>", MockBaseService.class.getName(), serviceMapping.mockImpl.getQualifiedSourceName()));

		// Import the mockImpl for this ServiceManager
		composerFactory.addImport(serviceMapping.mockImpl.getQualifiedSourceName());
		// Add required interface to allow compilation
		composerFactory.addImplementedInterface(service.getQualifiedSourceName());
		return composerFactory.createSourceWriter(ctx, printWriter);
	}

	/**
	 * Looks this service up in the static serviceMapping shared by every generator instance; a
	 * missing entry is logged as an error and aborts generation.
	 */
	protected ServiceMapping getServiceMapping(TreeLogger logger) throws UnableToCompleteException {
		ServiceMapping serviceMapping = MockGeneratorBase.serviceMapping.get(service);
		if (serviceMapping == null) {
			logger.log(TreeLogger.ERROR, Format.substitute("There is no mapping for the service '{0}' on the class {1}", service, mockImplServiceManagerType), null);
			throw new UnableToCompleteException();
		}
		return serviceMapping;
	}

	/**
	 * Emits a stub with the service method's signature that throws UnsupportedOperationException
	 * when called. The RequestManager type argument is the first type argument of the service
	 * return type, e.g. X<List<Foo>> gives RequestManager<List<Foo>>.
	 */
	private void writeRuntimeErrorServiceMethod(JMethod method, TreeLogger logger, GeneratorContext context, String mockServiceGeneratedSimpleClassname, SourceWriter sw) {
		JParameterizedType returnParametrized = method.getReturnType().isParameterized();

		sw.print("public RequestManager<%s> %s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
		writeParameters(true, method.getParameters(), logger, context, mockServiceGeneratedSimpleClassname, sw);
		sw.println(") {");
		sw.println();
		sw.println("	throw new %s(\"This method has not been implemented for this service.\");", UnsupportedOperationException.class.getName());
		sw.println("}");
	}

	/**
	 * Same signature as the runtime-error stub, but the generated method returns null, so callers
	 * receive no RequestManager.
	 */
	private void writeNullReturnServiceMethod(JMethod method, TreeLogger logger, GeneratorContext context, String mockServiceGeneratedSimpleClassname, SourceWriter sw) {
		JParameterizedType returnParametrized = method.getReturnType().isParameterized();

		sw.print("public RequestManager<%s> %s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
		writeParameters(true, method.getParameters(), logger, context, mockServiceGeneratedSimpleClassname, sw);
		sw.println(") {");
		sw.println();
		sw.println("	return null;");
		sw.println("}");
	}

	/**
	 * Emits the delegating method: it builds a SimpleServiceOperationManagerWrapper, wraps the
	 * mock call in fireMockMethod, and schedules fireOrQueue with Scheduler.scheduleFinally before
	 * returning the wrapper. Because the mock runs only after the caller's current code finishes,
	 * the caller can still set the queue name or trigger on the returned object.
	 */
	private void writeServiceMethod(JMethod method, TreeLogger logger, GeneratorContext context, String mockServiceGeneratedSimpleClassname, SourceWriter sw) throws UnableToCompleteException {
		JParameterizedType returnParametrized = method.getReturnType().isParameterized();

		sw.print("public RequestManager<%s> %s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
		writeParameters(true, method.getParameters(), logger, context, mockServiceGeneratedSimpleClassname, sw);
		sw.println(") {");
		sw.println();
		sw.println("	final %1$s<%2$s> om = new %1$s<%2$s>();",
				SimpleServiceOperationManagerWrapper.class.getSimpleName(),
				returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName());
		sw.println();
		sw.println("	final Scheduler.ScheduledCommand fireMockMethod = new Scheduler.ScheduledCommand() {");
		sw.println();
		sw.println("		@Override");
		sw.println("		public void execute() {");
		// The generated command signals operationBeginning only when a trigger was set on the
		// wrapper.
		sw.println("			if (om.getOperaTrigger() != null) {");
		sw.println("				om.getOperaTrigger().operationBeginning();");
		sw.println("			}");
		sw.println();
		sw.print("				try {");
		// The mock result type is the same first type argument used for RequestManager, and
		// arguments are passed by name in declaration order. Any Throwable from the mock is routed
		// to handleFail rather than escaping the scheduled command.
		sw.print("					%s _result = mockImpl.%s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
		writeParameters(false, method.getParameters(), logger, context, mockServiceGeneratedSimpleClassname, sw);
		sw.print(");");
		sw.println("				handleSuccess(om, _result);");
		sw.println("			} catch (Throwable caught) {");
		sw.println("				handleFail(om, caught);");
		sw.println("			}");
		sw.println("		}");
		sw.println("	};");
		sw.println();
		sw.println("	Scheduler.ScheduledCommand fireOrQueue = new Scheduler.ScheduledCommand() {");
		sw.println();
		sw.println("		@Override");
		sw.println("		public void execute() {");
		// A null or empty queue name runs the mock at once; otherwise fireMockMethod is handed to
		// fireOrQueue under that queue name.
		sw.println("			if(om.getQueueName()==null || om.getQueueName().isEmpty()) {");
		sw.println("				fireMockMethod.execute();");
		sw.println("			} else {");
		sw.println("				fireOrQueue(om.getQueueName(),fireMockMethod);");
		sw.println("			}");
		sw.println("		}");
		sw.println("	};");
		sw.println();
		sw.println("	Scheduler.get().scheduleFinally(fireOrQueue);");
		sw.println();
		sw.println("	return om;");
		sw.println("}");
	}

	/**
	 * Writes a comma-separated parameter list. With writeTypes it emits declarations such as final
	 * java.lang.String name, which must be final because the generated anonymous commands capture
	 * them. Without it, it emits just the names for a call, e.g. a, b. An empty array writes
	 * nothing.
	 */
	private void writeParameters(boolean writeTypes, JParameter[] parameters, TreeLogger logger, GeneratorContext context, String mockServiceGeneratedSimpleClassname, SourceWriter sw) {
		for (int i = 0; i < parameters.length; i++) {
			if (i != 0) {
				sw.print(", ");
			}
			JParameter parameter = parameters[i];
			if (writeTypes) {
				sw.print("final ");
				sw.print(parameter.getType().getParameterizedQualifiedSourceName());
				sw.print(" ");
			}
			sw.print(parameter.getName());
		}
	}

	/**
	 * Collects the classes used by the service's methods: the first type argument of every return
	 * type and each parameter type, walked through addCandidate. The result is a HashSet, so
	 * duplicates collapse and the order is unspecified.
	 */
	protected Set<JClassType> inspectInstantiableUsedClassesByServices() {
		Set<JClassType> classes = new HashSet<>();

		for (JMethod method : service.getMethods()) {

			// Every service method must return a parameterized type; its first type argument is
			// the payload class.
			JClassType returnParam = method.getReturnType().isParameterized().getTypeArgs()[0];
			addCandidate(classes, returnParam);

			for (JType type : method.getParameterTypes()) {
				addCandidate(classes, type);
			}
		}

		return classes;
	}

	/**
	 * Adds a type when it is a class that GWT reports as default-instantiable and its
	 * zero-argument constructor is public or not found; types that are not class or interface
	 * types are skipped. Parameterized types also recurse into their type arguments, e.g.
	 * List<Foo> adds no List, since it is an interface, but may add Foo.
	 */
	private void addCandidate(Set<JClassType> candidates, JType type) {
		JClassType clazz = type.isClassOrInterface();
		if (clazz != null) {
			JConstructor defaultConstructor = clazz.findConstructor(new JType[0]);
			if (clazz.isClass() != null && clazz.isDefaultInstantiable()
					&& (defaultConstructor == null || defaultConstructor.isPublic())) {
				candidates.add(clazz);
			}
			if (clazz.isParameterized() != null) {
				JParameterizedType parametrized = clazz.isParameterized();
				for (JClassType typeArg : parametrized.getTypeArgs()) {
					addCandidate(candidates, typeArg);
				}
			}
		}
	}

	/**
	 * Find the mock method correspondent to the ServiceMethod.
	 */
	private JMethod findGWTMockMethod(JMethod serviceMethod, Set<JMethod> gwtMockMethods, boolean nullWhenMissing, TreeLogger logger) throws UnableToCompleteException {

		StringBuffer allMethodNames = new StringBuffer();
		String serviceMethodName = serviceMethod.getName();
		int serviceParameterCount = serviceMethod.getParameters().length;

		// The three flags record how far any same-named candidate got (name, then count, then
		// types) and select the error message; return types are never compared. Example: service
		// save(A) against mock save(A, B) and save(C) ends with the name found and the count
		// matched but the types not, so the types message is logged.
		boolean found = false;
		boolean parameterCountMatch = false;
		boolean parameterTypesMatch = false;

		for (JMethod gwtMockMethod : gwtMockMethods) {
			String gwtMockMethodName = gwtMockMethod.getName();
			int gwtMockParameterCount = gwtMockMethod.getParameters().length;

			if (gwtMockMethodName.equals(serviceMethodName)) {
				found = true;

				if (serviceParameterCount == gwtMockParameterCount) {
					parameterCountMatch = true;
					JParameter[] serviceParameters = serviceMethod.getParameters();
					JParameter[] requestParameters = gwtMockMethod.getParameters();
					parameterTypesMatch = true;
					for (int i = 0; i < serviceParameterCount; i++) {
						JParameter serviceParameter = serviceParameters[i];
						JParameter requestParameter = requestParameters[i];
						JType requestParameterType = requestParameter.getType();
						JType serviceParameterType = serviceParameter.getType();
						// Types are compared by exact equality, position by position, so a
						// subtype, or a boxed versus a primitive type, counts as a mismatch.
						if (!serviceParameterType.equals(requestParameterType)) {
							parameterTypesMatch = false;
							break;
						}
					}
					if (parameterTypesMatch) {
						return gwtMockMethod;
					}
				}
			}
			// Reached for every method that did not match, so the message lists all mock method
			// names when none fits.
			allMethodNames.append('\n').append(gwtMockMethodName);
		}

		// With nullWhenMissing set, only a completely absent name returns null; count or type
		// mismatches still log an error and throw.
		if (!found) {
			if (nullWhenMissing) {
				return null;
			}
			logger.log(TreeLogger.ERROR, Format.substitute("Cannot found the GWT-Mock method '{0}' in the class '{1}. " + "Method names found: {2}'", serviceMethodName, getServiceMapping(logger).mockImpl,
					allMethodNames), null);
		} else if (!parameterCountMatch) {
			logger.log(TreeLogger.ERROR, Format.substitute("GWT-Mock method found '{0}' in the class '{1} but parameter length does not mitmatch between service and GWT-Mock.", serviceMethodName, getServiceMapping(
					logger).mockImpl), null);
		} else if (!parameterTypesMatch) {
			logger.log(TreeLogger.ERROR, Format.substitute("GWT-Mock method found '{0}' in the class '{1} but parameter types does not mitmatch.", serviceMethodName,
					getServiceMapping(logger).mockImpl), null);
		}

		throw new UnableToCompleteException();
	}
}
