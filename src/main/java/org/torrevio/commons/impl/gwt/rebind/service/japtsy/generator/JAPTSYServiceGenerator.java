/*
 * Generates, during GWT rebind, a client class that extends JAPTSYBaseService and implements one
 * service interface. generate picks the class name and package, and writeService writes a
 * constructor, one method for each overridable interface method not declared by Service, and
 * newObjectManager. Each method is first validated: its return type must be a parameterized
 * RequestManager, and the server-side class must have a public method with the same name and
 * parameter classes. The emitted method body builds a JAPTSYRequest from the arguments, sends it
 * through rpc, and passes the outcome to handleSuccess or handleFail. The send is deferred with
 * Scheduler.scheduleFinally and can be queued by name.
 */
package org.torrevio.commons.impl.gwt.rebind.service.japtsy.generator;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolation;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.SimpleServiceOperationManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYBaseService;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYGWTServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYServiceAsync;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.integration.service.ServiceObjectManager;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYParameter;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYRequest;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class JAPTSYServiceGenerator extends
		JAPTSYServiceGeneratorBase {

	/**
	 * Appended to the dollar-separated type name to form the generated class's simple name.
	 */
	private static final String GENERATED_CLASS_SUFIX = "Generated";

	/**
	 * Client interface whose methods are implemented; the generated class declares that it
	 * implements this interface.
	 */
	protected final JClassType service;
	/**
	 * Server class that each client method is checked against by reflection; its binary name is
	 * sent in every request as the service class name.
	 */
	protected final Class<?> serverSide;
	/**
	 * Name written verbatim into the generated newObjectManager as the class to instantiate, so it
	 * must resolve in the generated file.
	 */
	private final String objectManagerClassname;
	/**
	 * Only its package is used, as the package of every generated service class.
	 */
	private JClassType japtsyServiceManagerType;

	/**
	 * Only its qualified source name is used, added to the generated file's imports.
	 */
	private JClassType serviceFactoryClass;

	/**
	 * Stores the mapping's service and server classes; nothing is generated until generate is
	 * called.
	 */
	public JAPTSYServiceGenerator(JAPTSYServiceFactoryGenerator.ServiceMapping serviceMapping,
			JClassType japtsyServiceManagerType, JClassType serviceFactoryClass, String objectManagerClassname) {
		this.serverSide = serviceMapping.serverSide;
		this.service = serviceMapping.service;
		this.japtsyServiceManagerType = japtsyServiceManagerType;
		this.serviceFactoryClass = serviceFactoryClass;
		this.objectManagerClassname = objectManagerClassname;
	}

	/**
	 * Returns the fully qualified name of the generated class. The same name is returned when
	 * writeService writes nothing because a class of that name already exists in this context.
	 */
	public String generate(TreeLogger logger, GeneratorContext context,
			String typeName) throws UnableToCompleteException {

		TypeOracle typeOracle = context.getTypeOracle();
		assert (typeOracle != null);

		// The generated class is placed in the package of japtsyServiceManagerType, not the
		// service's package. Dots become "$", so a nested "JAPTSYOuter.FooService" gives the simple
		// name "JAPTSYOuter$FooServiceGenerated".
		String japtsyServiceGeneratedSimpleClassname = typeName.replace(".", "$")
				+ GENERATED_CLASS_SUFIX;
		String japtsyServiceGeneratedFullClassname = japtsyServiceManagerType
				.getPackage().getName()
				+ "." + japtsyServiceGeneratedSimpleClassname;

		logger.log(TreeLogger.Type.INFO, Format.substitute(
				"Generating JAPTSY service {0}...", japtsyServiceGeneratedSimpleClassname));
		// Throws UnableToCompleteException if any service method is invalid, so no name is
		// returned in that case.
		writeService(logger, context, japtsyServiceGeneratedSimpleClassname);

		return japtsyServiceGeneratedFullClassname;
	}

	protected void writeService(TreeLogger logger, GeneratorContext context,
			String japtsyServiceGeneratedSimpleClassname)
			throws UnableToCompleteException {

		// sw is null when the class was already created earlier in this compile; then no method is
		// validated or written.
		SourceWriter sw = getJAPTSYServiceSourceWriter(logger, context,
				japtsyServiceGeneratedSimpleClassname);
		TypeOracle typeOracle = context.getTypeOracle();
		
		if (sw != null) {
			
			// Emits a static logger for the generated class; %1$s repeats the logger class name
			// for both the type and the factory call.
			sw.println("private static final %1$s logger = %1$s.getLogger(%2$s.class);",FormatterLogger.class.getSimpleName(),japtsyServiceGeneratedSimpleClassname);
			// The generated constructor passes all four arguments to JAPTSYBaseService. The
			// generated newObjectManager uses this.factory and objectMapper, which this emitted
			// class does not declare.
			sw.println("public %s(%s rpc, %s factory, Map<String, %s> queueRequests,%s objectMapper) {",japtsyServiceGeneratedSimpleClassname,JAPTSYServiceAsync.class.getSimpleName(),JAPTSYGWTServiceFactory.class.getSimpleName(),CommandQueue.class.getSimpleName(),ServiceObjectManagerMapper.class.getSimpleName());
			sw.println("\tsuper(rpc, factory, queueRequests,objectMapper);");
			sw.println("}");
				
			sw.println();

			// requestManagerType is the return type that checkValidMethod requires; serviceType
			// marks methods to skip.
			JClassType requestManagerType = typeOracle
					.findType(RequestManager.class.getName());
			JClassType serviceType = typeOracle
					.findType(Service.class.getName());

			// Combined with &=, so every method is validated and every error is logged before the
			// build fails, instead of stopping at the first bad method.
			boolean ok = true;
			for (JMethod serviceMethod : service.getOverridableMethods()) {
				// Only methods declared directly by Service are skipped, compared by binary name;
				// methods from any other superinterface still get an implementation.
				if (!serviceMethod.getEnclosingType()
						.getQualifiedBinaryName()
						.equals(serviceType.getQualifiedBinaryName())) {
					ok &= writeServiceMethod(serviceMethod, logger, context,
							japtsyServiceGeneratedSimpleClassname, sw,
							requestManagerType);
				}
			}

			// The source written so far is never committed, and the exception aborts this rebind.
			if (!ok) {
				logger.log(TreeLogger.ERROR,
						"Error trying to write service "
								+ japtsyServiceGeneratedSimpleClassname, null);
				throw new UnableToCompleteException();
			}
			
			
			// Written after every service method and before commit, so it closes the class body.
			writeNewObjectManager(logger, context,sw);
			

			sw.commit(logger);

		}
	}

	/**
	 * Emits an override that builds the configured object manager from the factory, the mapper and
	 * the generated service itself.
	 */
	private void writeNewObjectManager(TreeLogger logger,
			GeneratorContext context, SourceWriter sw) throws UnableToCompleteException {
		sw.println("@Override");
		sw.println("public ServiceObjectManager newObjectManager() {");
		sw.indent();
		sw.println("return new %s(this.factory, objectMapper, this);",objectManagerClassname);
		sw.outdent();
		sw.println("}");
		
	}

	/**
	 * Returns null when tryCreate yields no writer, meaning a class with this name was already
	 * generated.
	 */
	private SourceWriter getJAPTSYServiceSourceWriter(TreeLogger logger,
			GeneratorContext ctx, String rpcServiceGeneratedSimpleClassname)
			throws UnableToCompleteException {

		JPackage classPkg = japtsyServiceManagerType.getPackage();
		// A type with no package maps to the default package, the empty string.
		String packageName = classPkg == null ? "" : classPkg.getName();
		PrintWriter printWriter = ctx.tryCreate(logger, packageName,
				rpcServiceGeneratedSimpleClassname);

		if (printWriter == null) {
			return null;
		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(
				packageName, rpcServiceGeneratedSimpleClassname);
		
		// The emitted code refers to classes by simple name, so any class newly referenced in the
		// generated text must be added to this list.
		String[] imports = { JAPTSYGWTServiceFactory.class.getName(),
				Map.class.getName(), HashMap.class.getName(),
				CommandQueue.class.getName(),
				serviceFactoryClass.getQualifiedSourceName(),
				SimpleServiceOperationManagerWrapper.class.getName(),
				ServiceObjectManagerMapper.class.getName(),
				ServiceObjectManager.class.getName(),
				Receiver.class.getName(),Scheduler.class.getName(),
				ServiceObjectManagerMapper.class.getName(),
				RequestManager.class.getName(),
				AsyncCallback.class.getName(),
				
				JAPTSYRequest.class.getName(),
				JAPTSYResponse.class.getName(),
				
				JAPTSYDataTypeInfo.class.getName(),
				JAPTSYDataType.class.getName(),
				JAPTSYParameter.class.getName(),
				
				JAPTSYClientException.class.getName(),
				JAPTSYServiceException.class.getName(),
        JAPTSYGetterInfo.class.getName(),
				
				JAPTSYServiceAsync.class.getName(),
				
				JAPTSYGWTServiceFactory.class.getName(),
				JAPTSYObjectProperty.class.getName(),
				List.class.getName(),
				JAPTSYNonPersistedEntity.class.getName(),
				ConstraintViolation.class.getName(),
				FormatterLogger.class.getName(),
				};
		for (String imp : imports) {
			composerFactory.addImport(imp);
		}

		// The superclass is JAPTSYBaseService; formatting with %s only passes its name through.
		composerFactory.setSuperclass(String.format("%s",
				JAPTSYBaseService.class.getName()));
		composerFactory.addImplementedInterface(service.getQualifiedSourceName());

		return composerFactory.createSourceWriter(ctx, printWriter);
	}

	/**
	 * Returns false without writing anything when checkValidMethod rejects the method, and true
	 * after writing it. The emitted method creates _om, defines fireRpcMethod to build and send
	 * the request, and defines fireOrQueue to run it now or queue it. It schedules fireOrQueue
	 * with scheduleFinally and returns _om at once, so the queue name, required properties and
	 * trigger are read when the command runs, not when the method is called.
	 */
	private boolean writeServiceMethod(JMethod serviceMethod, TreeLogger logger,
			GeneratorContext context,
			String rpcServiceGeneratedSimpleClassname, SourceWriter sw,
			JClassType requestManagerType) throws UnableToCompleteException {

		boolean ok = checkValidMethod(serviceMethod, requestManagerType,
				logger, context);

		if (!ok) {
			return false;
		}

		// checkValidMethod has guaranteed a parameterized type with at least one argument; the
		// first argument is the result type, so RequestManager<List<Foo>> yields List<Foo>.
		JParameterizedType returnParametrized = serviceMethod.getReturnType()
				.isParameterized();

		JClassType realReturnParam = returnParametrized.getTypeArgs()[0];
		
		sw.print("public %s<%s> %s(", RequestManager.class.getSimpleName(),realReturnParam.getParameterizedQualifiedSourceName(), serviceMethod.getName());

		writeParameters(true, serviceMethod.getParameters(), logger, context,
				rpcServiceGeneratedSimpleClassname, sw);

		sw.println(") {");
		sw.println();
				
		// Declared final so the anonymous commands and the callback can capture it.
		sw.println("\tfinal %1$s<%2$s> _om = new %1$s<%2$s>();",SimpleServiceOperationManagerWrapper.class.getSimpleName(),realReturnParam.getParameterizedQualifiedSourceName());
		sw.println();
		sw.println("\tfinal Scheduler.ScheduledCommand fireRpcMethod = new Scheduler.ScheduledCommand() {");
		sw.println();
		sw.println("\t\t@Override");
		sw.println("\t\tpublic void execute() {");
		sw.println("\t\t  try {");
		
		// The trigger, if any, is told the operation has begun before the request is built.
		sw.println("\t\t\tif (_om.getOperaTrigger() != null) {");
		sw.println("\t\t\t\t_om.getOperaTrigger().operationBeginning();");
		sw.println("\t\t\t}");
		sw.println();
		sw.println("\t\t\t%1$s _request = new %1$s();",JAPTSYRequest.class.getSimpleName());
		sw.println();
		// These three maps are shared by all parameters of one call, so generateJson and
		// addNonPersistedEntitiesProperties work against the same caches.
		sw.println("\t\t\tMap<String, List<%1$s>> _nonPersistedEntitiesProperties = new HashMap<String, List<%1$s>>();",JAPTSYObjectProperty.class.getSimpleName());
		sw.println("\t\t\tMap<Object, %1$s> _nonPersistedEntityCache = new HashMap<Object, %1$s>();",JAPTSYNonPersistedEntity.class.getSimpleName());
		sw.println("\t\t\tMap<Object, Boolean> _changedPropertyMap = new HashMap<Object, Boolean>();");
		// The array length is the parameter count, fixed when the code is generated.
		sw.println("\t\t\t%1$s[] _parameters = new %1$s[%2$s];",JAPTSYParameter.class.getSimpleName(),serviceMethod.getParameters().length);
		sw.println();
		// Three indents line the per-parameter code up with the emitted \t\t\t lines; they are
		// undone after the loop.
		sw.indent();
		sw.indent();
		sw.indent();
		// Becomes true once any parameter is processed, so it stays false only for methods with no
		// parameters; it picks the catch clause below.
		boolean generateJsonUsed = false;
		for (int i = 0; i < serviceMethod.getParameters().length; i++) {
			JParameter parameter = serviceMethod.getParameters()[i];
			JType parameterType = parameter.getType();
			// Each parameter's code sits in its own block so that _type and _json can be declared
			// again for the next parameter.
			sw.println("_parameters[%s] = new %s();",i, JAPTSYParameter.class.getSimpleName());
			sw.println("{");
			sw.indent();
			// The type info is emitted as the local _type for serialisation and also drives the
			// switch below.
			JAPTSYDataTypeInfo dti = assertValidType(parameterType, logger, context);
			writeDataTypeInfo("_type", dti, logger, context, sw, 0, true);
			sw.println("_parameters[%s].setType(_type);",i);
			sw.println();
			sw.println("String _json = generateJson(_type,%s,_nonPersistedEntityCache,_nonPersistedEntitiesProperties,_changedPropertyMap);",parameter.getName());
			generateJsonUsed = true;
			sw.println("_parameters[%s].setJson(_json);",i);
			sw.outdent();
			sw.println("}");
			
			// Class or interface parameters send their binary name; arrays send the JVM descriptor
			// form, so a Foo[] in package a gives "[La.Foo;". Primitive parameters get no class
			// name.
			if (parameterType.isClassOrInterface()!=null) {
			  sw.println("_parameters[%s].setClassName(\"%s\");",i,parameterType.getQualifiedBinaryName());
			} else if (parameterType.isArray()!=null) {
        sw.println("_parameters[%s].setClassName(\"[L%s;\");",i,parameterType.isArray().getComponentType().getQualifiedBinaryName());
		  }
			
			// Plain object or interface parameters are always registered as possible non-persisted
			// entities. Lists, sets and arrays are registered only when their first type parameter
			// is an object class or interface, and other types are not registered.
			switch (dti.getType()) {
				case List:
				case Set:
				case Array:
	                if (dti.getParametrizedTypes()[0].getType()==JAPTSYDataType.ObjectClass || dti.getParametrizedTypes()[0].getType()==JAPTSYDataType.Interface) {
	                	sw.println("addNonPersistedEntitiesProperties(%s, _nonPersistedEntitiesProperties,_nonPersistedEntityCache);",parameter.getName());
	                }
	                break;
				case Interface:
				case ObjectClass:
					sw.println("addNonPersistedEntitiesProperties(%s, _nonPersistedEntitiesProperties,_nonPersistedEntityCache);",parameter.getName());
					break;
				default:
					break;
			}
			

		}
		sw.outdent();
		sw.outdent();
		sw.outdent();
		sw.println();
		// Class.getName gives the binary name, with $ for nested classes.
		sw.println("\t\t\t_request.setServiceClassName(\"%s\");",serverSide.getName());
		sw.println("\t\t\t_request.setMethodName(\"%s\");",serviceMethod.getName());
		// Read from _om when the command runs, so the caller can set it on the returned manager
		// first.
		sw.println("\t\t\t_request.setRequiredProperties(_om.getRequiredProperties());");
		sw.println("\t\t\t_request.setParameters(_parameters);");
		sw.println("\t\t\t_request.setNonPersistedEntitiesProperties(_nonPersistedEntitiesProperties);");
		sw.println("\t\t\t_request.setDebugOptions(getGlobalDebugOptions());");
		sw.println();
		sw.println("\t\t\trpc.send(_request, new AsyncCallback<%s>() {",JAPTSYResponse.class.getSimpleName());
		sw.println();
		sw.println("\t\t\t\t@Override");
		sw.println("\t\t\t\tpublic void onSuccess(%s response) {",JAPTSYResponse.class.getSimpleName());
		
		{
			// The result type info is emitted inside onSuccess as resultTypeInfo and rebuilt for
			// each response.
			JAPTSYDataTypeInfo dti = assertValidType(realReturnParam,logger,context);
			writeDataTypeInfo("resultTypeInfo",dti, logger, context, sw,0,true);
		}
		
		// Logs a warning naming the interface and method, both fixed at generation, when the
		// server ignored some requested properties.
		sw.println("if(response.getIgnoredRequiredProperties()!=null && !response.getIgnoredRequiredProperties().isEmpty()) {");
		sw.println("\tlogger.warn(\"Some requested properties were ignored on %s.%s call: \" + response.getIgnoredRequiredProperties());",serviceMethod.getEnclosingType(),serviceMethod.getName());
		sw.println("}");
		sw.println("\t\t\t\t  try {");
		// The unchecked cast targets the type argument. Any Throwable from processSucess or from
		// handleSuccess itself is logged and sent to handleFail.
		sw.println("\t\t\t\t\t\t%1$s _result = (%1$s) processSucess(resultTypeInfo, response);",realReturnParam.getParameterizedQualifiedSourceName());
		
		sw.println();
		sw.println("\t\t\t\t\t\thandleSuccess(_om, _result);");
		sw.println("\t\t  \t\t  } catch(Throwable e) {");
		// The doubled backslashes become \n escapes in the generated string, and {0} is replaced
		// by the response when the message is logged.
		sw.println("\t\t  \t\t  \t\tlogger.error(e, \"Error processing method %s:\\nResponse:\\n{0}\\n------\", response);",serviceMethod.getName());
		sw.println("\t\t\t\t\t\thandleFail(_om, e);");
		sw.println("\t\t\t\t  }");
		sw.println("\t\t\t\t}");
		sw.println();
		sw.println("\t\t\t\t@Override");
		// Transport or server failures reported by the RPC layer go straight to handleFail.
		sw.println("\t\t\t\tpublic void onFailure(Throwable caught) {");
		sw.println("\t\t\t\t\thandleFail(_om, caught);");
		sw.println("\t\t\t\t}");
		sw.println();
		sw.println("\t\t\t});");
		sw.println();
		// JAPTSYServiceException is added to the multi-catch only when at least one generateJson
		// call was emitted, which means only when the method has parameters.
		if (!generateJsonUsed) {
			sw.println("\t  } catch(%s e) {",JAPTSYClientException.class.getSimpleName());
		} else {
			sw.println("\t  } catch(%s | %s e) {",JAPTSYClientException.class.getSimpleName(),JAPTSYServiceException.class.getSimpleName());
		}
		sw.println("\t\t  \t\t\thandleFail(_om, e);");
		sw.println("\t\t  }");
		sw.println("\t\t}");
		sw.println("\t};");
		sw.println();
		sw.println("\tScheduler.ScheduledCommand fireOrQueue = new Scheduler.ScheduledCommand() {");
		sw.println();
		sw.println("\t\t@Override");
		sw.println("\t\tpublic void execute() {");
		// A null or empty queue name sends immediately; otherwise the command is passed to
		// fireOrQueue under that queue name.
		sw.println("\t\t\tif(_om.getQueueName()==null || _om.getQueueName().isEmpty()) {");
		sw.println("\t\t\t\tfireRpcMethod.execute();");
		sw.println("\t\t\t} else {");
		sw.println("\t\t\t\tfireOrQueue(_om.getQueueName(),fireRpcMethod);");
		sw.println("\t\t\t}");
		sw.println("\t\t}");
		sw.println("\t};");
		sw.println();
		// scheduleFinally runs the command after the current event's code finishes, not inside the
		// service call.
		sw.println("\tScheduler.get().scheduleFinally(fireOrQueue);");
		sw.println();
		sw.println("\treturn _om;");
		sw.println("}");

		return true;

	}

	/**
	 * Logs and returns false at the first failed check, in this order: the raw return type is
	 * RequestManager, it has at least one type argument, and the server class has a matching
	 * public method. The server method's return type is not compared.
	 */
	private boolean checkValidMethod(JMethod serviceMethod,
			JClassType requestManagerType, TreeLogger logger, GeneratorContext context) {

		if (!requestManagerType.getQualifiedBinaryName().equals(
				serviceMethod.getReturnType().getQualifiedBinaryName())) {
			logger.log(TreeLogger.Type.ERROR,
					Format.substitute(
							"Method {0} of service {1} must return a {2} type",
							serviceMethod, serviceMethod.getEnclosingType(),
							requestManagerType));
			return false;
		}

		if (serviceMethod.getReturnType().isParameterized() == null || serviceMethod.getReturnType().isParameterized()
				.getTypeArgs().length < 1) {
			logger.log(
					TreeLogger.Type.ERROR,
					Format.substitute(
							"Method {0} of service {1} must return a {2} type with at least one parameter",
							serviceMethod, serviceMethod.getEnclosingType(),
							requestManagerType));
			return false;
		}
		
		final String methodName = serviceMethod.getName();
		try {
			// If a parameter type cannot be converted to a Class, the failure is logged again and
			// the method is rejected.
			Class<?>[] parameterTypes = jtypesToClasses(serviceMethod.getParameterTypes(),logger);
			//check on server-side
			try {
				
				// getMethod finds public methods only, including inherited ones, matched by exact
				// parameter classes.
				serverSide.getMethod(methodName, parameterTypes);
				
			} catch (NoSuchMethodException e) {
				logger.log(TreeLogger.Type.ERROR,Format.substitute("Method\n\t{0}\nfrom client-side\n\t{1}\nnot found or do not contain the same arguments\non server-side\n\t{2}\n\nIf you are developing with SUPER DEV MODE and have just added or modified the method, stop it and start it over.",serviceMethod,serviceMethod.getEnclosingType(),serverSide));
				return false;
			} catch (SecurityException e) {
				logger.log(TreeLogger.Type.ERROR,Format.substitute("Method {0} from from server-side {1} must be accesible", serviceMethod,serverSide),e);
				return false;
			}
		} catch (UnableToCompleteException e) {
			logger.log(TreeLogger.Type.ERROR,Format.substitute("Error trying to get parameter type classes for method {0}", serviceMethod),e);
			return false;
		}

		return true;

	}

	/**
	 * Builds a Class array in the same order as the parameter types, using getClassForPrimitive
	 * for each one; no parameters give an empty array. The first failure is logged and rethrown,
	 * and later entries are not converted.
	 */
	private Class<?>[] jtypesToClasses(JType[] parameterTypes, TreeLogger logger) throws UnableToCompleteException {
		Class<?> [] classes = new Class<?>[parameterTypes.length];
		for (int i=0; i<parameterTypes.length; i++) {
			JType parameterType = parameterTypes[i];
			try {
				classes[i] = getClassForPrimitive(parameterType, logger);
			} catch (UnableToCompleteException e) {
				logger.log(TreeLogger.Type.ERROR,Format.substitute("Error getting real class from type {0}", parameterType),e);
				throw e;
			}
		}
		return classes;
	}

}
