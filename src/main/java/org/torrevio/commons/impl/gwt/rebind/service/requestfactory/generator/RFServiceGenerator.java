package org.torrevio.commons.impl.gwt.rebind.service.requestfactory.generator;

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
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFReceiver;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal.RFBaseService;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal.RFServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal.RFServiceOperationManagerWrapper;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.utils.Format;

/**
 * Generator for a Generated service class based on the given service interface.
 */
public class RFServiceGenerator extends RFGeneratorBase {
	
	private JClassType service;
	
	/**
	 * Constructor. Receives the service interface which will be implemented by the generated class.
	 */
	public RFServiceGenerator(JClassType service) {
		this.service = service;
	}
	
	@Override
	public String generate(TreeLogger logger, GeneratorContext context,
			String typeName) throws UnableToCompleteException {

		// Called first so the base class runs its setup before the inherited fields used below are
		// read.
		super.generate(logger, context, typeName);

		// For typeName "FooService" this yields "FooServiceGenerated", placed in
		// rfServiceManagerType's package rather than the service's package.
		String rfServiceGeneratedSimpleClassname = typeName + "Generated";
		String rfServiceGeneratedFullClassname = rfServiceManagerType.getPackage().getName() + "." + rfServiceGeneratedSimpleClassname;
		logger.log(TreeLogger.Type.INFO, Format.substitute("Generating service {0}...", rfServiceGeneratedSimpleClassname));

		writeService(logger, context, rfServiceGeneratedSimpleClassname);

		return rfServiceGeneratedFullClassname;
	}
	
	/**
	 * Writes the generated service class: constructor, service methods and the getNewRequestContext method.
	 * @param logger
	 * @param context
	 * @param rfServiceGeneratedSimpleClassname
	 * @throws UnableToCompleteException
	 */
	protected void writeService(TreeLogger logger, GeneratorContext context, String rfServiceGeneratedSimpleClassname) throws UnableToCompleteException {

		SourceWriter sw = getRFServiceSourceWriter(logger, context, rfServiceGeneratedSimpleClassname);

		// A null writer means tryCreate found the class already generated in this compilation;
		// nothing is written, but generate still returns the class name.
		if (sw != null) {
			
			// writes the construtor
			
			sw.println("public %s(%s requestFactory, Map<String, %s> queueRequests, %s objectMapper) {", 
					rfServiceGeneratedSimpleClassname, requestFactoryClass.getName(), RequestQueue.class.getName(), ServiceObjectManagerMapper.class.getName() );
			// A null or empty wrapper class name passes null to the super constructor instead of a
			// wrapper instance.
			if(proxyWrapperGeneratedClassName!=null && !proxyWrapperGeneratedClassName.isEmpty()) {
				sw.println("\tsuper(requestFactory, queueRequests, objectMapper, %s.get());", proxyWrapperGeneratedClassName);
			} else {
				sw.println("\tsuper(requestFactory, queueRequests, objectMapper, null);");
			}
			sw.println("}");
			sw.println();

			TypeOracle typeOracle = context.getTypeOracle();
			JClassType requestManagerType = typeOracle.findType(RequestManager.class.getName());
			JClassType serviceTypes = typeOracle.findType(Service.class.getName());
			
			ServiceMapping serviceMapping = getServiceMapping(logger);
			// Sets drop the same JMethod reached through more than one interface; HashSet order is
			// unspecified, so the order of generated methods can vary between builds.
			Set<JMethod> serviceMethods = new HashSet<JMethod>();
			Set<JMethod> requestMethods = new HashSet<JMethod>();
			serviceMethods.addAll(Arrays.asList(service.getMethods()));
			requestMethods.addAll(Arrays.asList(serviceMapping.request.getMethods()));
			
			// Methods inherited from superinterfaces are added so the generated class implements
			// them too.
			addInterfaceMethods(service.getImplementedInterfaces(), serviceTypes, serviceMethods);
			
			// writes service methods
			
			for (JMethod serviceMethod : serviceMethods) {
				JType returnParametrized = serviceMethod.getReturnType();
				// Only the qualified source name is compared, so any parameterization of
				// RequestManager passes; every other method is skipped with a warning.
				if(!returnParametrized.getQualifiedSourceName().equals(requestManagerType.getQualifiedSourceName())) {
					logger.log(TreeLogger.WARN, Format.substitute("The method '{0}' won't be implemented because it doesn't return an {1} type",serviceMethod.getName(),RequestManager.class),null);
					continue;
				}
				JMethod requestMethod = findRequestMethod(serviceMethod, requestMethods, logger);
				writeServiceMethod(serviceMethod, requestMethod, logger, context, rfServiceGeneratedSimpleClassname, sw, false);
			}
			
			// writes newRequestContext method
			
			writeNewRequestContext(logger, context, sw);
			sw.commit(logger);
		}
	}
	
	/**
	 * Add interface methods to the set of methods
	 * @param implementedInterfaces
	 * @param serviceType 
	 * @param serviceMethods
	 */
	private void addInterfaceMethods(JClassType[] implementedInterfaces, JClassType serviceType, Set<JMethod> serviceMethods) {
		// Recursion stops at the Service type, so neither Service's methods nor those of its
		// superinterfaces are collected.
		for (JClassType interfaze : implementedInterfaces) {
			if(!interfaze.getQualifiedSourceName().equals(serviceType.getQualifiedSourceName())) { // exclude service super type
				serviceMethods.addAll(Arrays.asList(interfaze.getMethods()));
				addInterfaceMethods(interfaze.getImplementedInterfaces(), serviceType, serviceMethods);
			}
		}
	}
	
	/**
	 * Both flags start false; errorMessage is set only when a parameter type mismatch is found.
	 */
	private static class ParameterCheck {
		boolean parameterCountMatch = false;
		boolean parameterTypesMatch = false;
		String errorMessage;
	}
	
	/**
	 * Find the corresponding method among the request methods.
	 * @param serviceMethod
	 * @param requestMethods
	 * @param logger
	 * @throws UnableToCompleteException
	 * @return the request method
	 */
	private JMethod findRequestMethod(JMethod serviceMethod, Set<JMethod> requestMethods, TreeLogger logger) throws UnableToCompleteException {
		
		StringBuffer allMethodNames = new StringBuffer();
		String serviceMethodName = serviceMethod.getName();
		int found = 0;
		ParameterCheck pc = null;
		
		// Overloads are handled by trying every request method with the same name; the first one
		// whose parameter count and types both match is returned.
		for (JMethod requestMethod : requestMethods) {
			String requestMethodName = requestMethod.getName();
			if(requestMethodName.equals(serviceMethodName)) {
				found++;
				pc = doParameterCheck(serviceMethod, requestMethod, logger);
				if(pc.parameterCountMatch && pc.parameterTypesMatch) {
					return requestMethod;
				}
			}
			// Every request method name is collected, matching ones included, for the "not found"
			// message.
			allMethodNames.append('\n').append(requestMethodName);
		}
		
		// Only the check from the last same-named candidate is kept, so with several overloads
		// only that candidate's type error is logged.
		if(pc != null && pc.errorMessage != null) {
			logger.log(TreeLogger.ERROR, pc.errorMessage, null);
		}

		if(found == 0) {
			logger.log(TreeLogger.ERROR, Format.substitute(
					"Cannot found the request method '{0}' in the class '{1}. Method names found: {2}'",
					serviceMethodName, getServiceMapping(logger).request, allMethodNames), null);
		}
		else if(!pc.parameterCountMatch){
			logger.log(TreeLogger.ERROR, Format.substitute(
					"Request method found '{0}' in {1} but parameter length does not mitmatch between service and request.",
					serviceMethodName, getServiceMapping(logger).request), null);
		}
		else if(!pc.parameterTypesMatch) {
			logger.log(TreeLogger.ERROR, Format.substitute(
					"Request method found '{0}' in {1} but parameter types does not mitmatch.",
					serviceMethodName, getServiceMapping(logger).request), null);
		}

		// Reached for every unmatched service method after the specific cause is logged, which
		// stops generation.
		throw new UnableToCompleteException();
	}
	
	/**
	 * Compares the parameters of the service method with those of the request method.
	 * @param serviceMethod
	 * @param requestMethod
	 * @param logger
	 * @return a check whose parameterCountMatch is true if both methods have the same parameter count,
	 * whose parameterTypesMatch is true if all parameter types match, and whose errorMessage tells where the parameters don't match.
	 */
	protected ParameterCheck doParameterCheck(JMethod serviceMethod, JMethod requestMethod, TreeLogger logger) {

		ParameterCheck pc = new ParameterCheck();
		String serviceMethodName = serviceMethod.getName();
		int serviceParameterCount = serviceMethod.getParameters().length;
		int requestParameterCount = requestMethod.getParameters().length;
		
		// On a count mismatch both flags stay false and errorMessage stays null, so the caller
		// reports the count message instead.
		if(serviceParameterCount != requestParameterCount) {
			return pc;
		}
		
		pc.parameterCountMatch = true;
		
		JParameter[] serviceParameters = serviceMethod.getParameters();
		JParameter[] requestParameters = requestMethod.getParameters();
		
		pc.parameterTypesMatch = true;
		for (int i = 0; i < serviceParameterCount; i++) {
			JParameter serviceParameter = serviceParameters[i];
			JParameter requestParameter = requestParameters[i];
			
			JType requestParameterType = requestParameter.getType();
			JType serviceParameterType = serviceParameter.getType();
			
			// A mismatch is recorded only for the first failing position, and the loop stops
			// there, so errorMessage names just that one parameter. Another class is accepted only
			// where its wrap mapping wraps the request's proxy (collections are left to
			// ensureProxies).
			if(	!serviceParameterType.equals(requestParameterType) && 
				( requestParameterType.isClassOrInterface() == null || requestParameterType.isParameterized() == null
					&& ( proxyWrapperMapping.get(serviceParameterType.isClassOrInterface()) == null
					|| !requestParameterType.equals(proxyWrapperMapping.get(serviceParameterType.isClassOrInterface()).wrappedProxy) ) ) ) {
				// The position shown is 1-based: a mismatch at i = 0 reads "Parameter no 1".
				pc.errorMessage = Format.substitute("\tParameter types mismatch at method '{0}': Parameter no {3} {1} != {2}", serviceMethodName, serviceParameter, requestParameter, (i+1));
				pc.parameterTypesMatch = false;
				break;
			}
		}

		return pc;
	}
	
	/**
	 * Writes the getNewRequestContext method.
	 * @param logger
	 * @param context
	 * @param sw
	 */
	protected void writeNewRequestContext(TreeLogger logger, GeneratorContext context, SourceWriter sw) {

		// Read from the static map without the null check of getServiceMapping; writeService has
		// already called getServiceMapping, which throws when the entry is missing.
		ServiceMapping mapping = serviceMapping.get(service);

		sw.println("protected %1$s getNewRequestContext() {", mapping.request.getSimpleSourceName());
		sw.indent();
		// Calls the request factory accessor named after the request type, with the decapitalized
		// simple name.
		sw.println("return this.requestFactory.%1$s();", Format.decapitalize(mapping.request.getSimpleSourceName()));
		sw.outdent();
		sw.println("}");
	}

	/**
	 * Create a source writer to write the generated service class.
	 * @param logger
	 * @param ctx
	 * @param rfDaoGeneratedSimpleClassname
	 * @return the source writer, or null if the class was already generated
	 * @throws UnableToCompleteException
	 */
	private SourceWriter getRFServiceSourceWriter(TreeLogger logger, GeneratorContext ctx,
			String rfDaoGeneratedSimpleClassname) throws UnableToCompleteException {
		JPackage classPkg = rfServiceManagerType.getPackage();

		// A missing package maps to the default package, "".
		String packageName = classPkg == null ? "" : classPkg.getName();
		// tryCreate returns null when this type was already created in the current compilation.
		PrintWriter printWriter = ctx.tryCreate(logger, packageName,
				rfDaoGeneratedSimpleClassname);

		if (printWriter == null) {
			return null;
		}

		ClassSourceFileComposerFactory composerFactory =
			new ClassSourceFileComposerFactory(packageName, rfDaoGeneratedSimpleClassname);

		String[] imports = { RFServiceFactory.class.getName(),
				serviceFactoryClass.getQualifiedSourceName(), EntityProxyId.class.getName(),
				Map.class.getName(), RequestQueue.class.getName(),
				requestFactoryClass.getQualifiedSourceName(), RFServiceOperationManagerWrapper.class.getName(),
				RFReceiver.class.getName(), WrapType.class.getName() };

		for (String imp : imports) {
			composerFactory.addImport(imp);
		}

		ServiceMapping serviceMapping = getServiceMapping(logger);
		composerFactory.setSuperclass(String.format("%s<%s,%s>", RFBaseService.class.getName(),
				serviceMapping.request.getName(), requestFactoryClass.getName()));
		composerFactory.addImport(serviceMapping.service.getQualifiedSourceName());
		composerFactory.addImport(serviceMapping.request.getQualifiedSourceName());
		composerFactory.addImplementedInterface(service.getName());
		return composerFactory.createSourceWriter(ctx, printWriter);
	}
	/**
	 * Retrieve the mapping of the service 
	 * @param logger
	 * @return the service mapping
	 * @throws UnableToCompleteException
	 */
	protected ServiceMapping getServiceMapping(TreeLogger logger) throws UnableToCompleteException {
		ServiceMapping serviceMapping = RFGeneratorBase.serviceMapping.get(service);
		
		if(serviceMapping == null) {
			logger.log(TreeLogger.ERROR, Format.substitute("There is no mapping for the service '{0}' on the class {1}", service, rfServiceManagerType), null);
			throw new UnableToCompleteException();
		}
		
		return serviceMapping;
	}

	/**
	 * Generates the service method that wraps the request operation.
	 * @param serviceMethod
	 * @param requestMethod
	 * @param logger
	 * @param context
	 * @param rfRequestGeneratedSimpleClassname
	 * @param sw
	 * @param isEntityDao
	 * @throws UnableToCompleteException
	 */
	private void writeServiceMethod(JMethod serviceMethod, JMethod requestMethod, TreeLogger logger,
			GeneratorContext context, String rfRequestGeneratedSimpleClassname, SourceWriter sw, boolean isEntityDao) throws UnableToCompleteException {

		sw.println("@Override");

		JParameterizedType returnParametrized = serviceMethod.getReturnType().isParameterized();
		sw.print("public %s %s(", returnParametrized.getParameterizedQualifiedSourceName(),
				serviceMethod.getName());
		writeParameters(serviceMethod.getParameters(), logger, context, sw);
		sw.print(") {");

		sw.println();
		sw.indent();

		writeServiceMethodBody(serviceMethod, requestMethod, logger, context, sw);

		sw.outdent();
		sw.println("}");

	}
	
	/**
	 * Write the body of the interface implementation. It doesn't query and retrieve objects back, it just returns
	 * the operation manager wrapper, compatible with RequestManager.
	 * @param serviceMethod
	 * @param requestMethod
	 * @param logger
	 * @param context
	 * @param sw
	 * @throws UnableToCompleteException
	 */
	private void writeServiceMethodBody(JMethod serviceMethod, JMethod requestMethod, TreeLogger logger, GeneratorContext context, SourceWriter sw) throws UnableToCompleteException {

		JParameter[] serviceMethodParameters = serviceMethod.getParameters();
		JParameter[] requestMethodParameters = requestMethod.getParameters();

		// findRequestMethod has already matched the parameter counts; this check guards direct
		// callers and aborts generation on a mismatch.
		if(serviceMethodParameters.length != requestMethodParameters.length) {
			ServiceMapping serviceMapping = getServiceMapping(logger);
			logger.log(TreeLogger.ERROR,
					Format.substitute("Parameters between request and service does not match:\n{0}.{2}({3} parameters)\n{1}.{4}({5} parameters)",
					serviceMapping.service.getSimpleSourceName(), serviceMapping.request.getSimpleSourceName(),
					serviceMethod.getName(), serviceMethodParameters.length,
					requestMethod.getName(), requestMethodParameters.length), null);
			throw new UnableToCompleteException();
		}
		
		sw.println();
		
		// The request context method is called by the service method's name, which
		// findRequestMethod guaranteed the request method shares.
		sw.print("%s om = getRFOperationManagerWrapper(this.mainRequestContext.%s(", 
				RFServiceOperationManagerWrapper.class.getSimpleName(), serviceMethod.getName());
		// A comma goes before every argument except the first, so zero parameters produce an empty
		// call "find()".
		for (int i = 0; i < serviceMethodParameters.length; i++) {
			if(i!=0) {
				sw.print(",");
			}
			
			JParameter serviceMethodParameter = serviceMethodParameters[i];
			JParameter requestMethodParameter = requestMethodParameters[i];
			
			JType requestMethodParameterType = requestMethodParameter.getType();
			// Primitives are passed as they are. Other arguments go through ensureProxies and are
			// cast to the request parameter's type, e.g. "(com.x.FooProxy) ensureProxies(foo)".
			if( requestMethodParameterType.isPrimitive() == null && useProxyWrapper ) { // is not primitive
				sw.print("(%s) ",requestMethodParameterType.getParameterizedQualifiedSourceName()); // cast to the request parameter type
				sw.print("ensureProxies(%s)",serviceMethodParameter.getName());
			} else {
				sw.print(serviceMethodParameter.getName());
			}
			
		}
		
		sw.println("));");
		
		if(this.useProxyWrapper) {
			
			JParameterizedType returnParametrized = serviceMethod.getReturnType().isParameterized();
			// Takes the first type argument of the return type, e.g. FooProxy from
			// RequestManager<FooProxy>; a type argument that is not a class or interface yields
			// null, and no wrap type is set.
			JClassType returnedObject = returnParametrized.getTypeArgs()[0].isClassOrInterface();
			if(returnedObject != null) {
				ProxyWrapperMap pw = proxyWrapperMapping.get(returnedObject);
				if(pw != null) {
					// The wrap type is emitted only when the returned type has a proxy wrapper
					// mapping.
					sw.println("om.setWrapProxiesOnSuccessType(%s.%s);",WrapType.class.getSimpleName(),pw.wrapping.name());
				}
			}
			
		}
		sw.println("return om;");
	}


}
