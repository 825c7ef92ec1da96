/*
 * Generates, at GWT rebind time, a service factory class that extends RFServiceFactory and
 * implements serviceFactoryClass. It emits one field and one lazily creating getter for each entry
 * in serviceMapping. Each getter's implementation class comes from running RFServiceGenerator for
 * that service while the factory is being written. So the service classes are generated as side
 * effects of writing the factory's getters, before commit. The inherited fields read here are used
 * only after super.generate has run.
 */
package org.torrevio.commons.impl.gwt.rebind.service.requestfactory.generator;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal.RFServiceFactory;
import org.torrevio.commons.utils.Format;

public class RFServiceFactoryGenerator extends RFGeneratorBase {

	public RFServiceFactoryGenerator() {

		super();

	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context,String typeName) throws UnableToCompleteException {
		super.generate(logger, context, typeName);

		// For a typeName of X this gives XGenerated, placed in the package of
		// rfServiceManagerType.
		String rfServiceFactoryGeneratedSimpleClassname = typeName +"Generated";
		String rfServiceGeneratedFullClassname = rfServiceManagerType.getPackage().getName() +"."+rfServiceFactoryGeneratedSimpleClassname;

		SourceWriter sw = getRFServiceFactorySourceWriter(logger, context,rfServiceFactoryGeneratedSimpleClassname);

		if (sw != null) {
			sw.println();
			sw.indent();

			// Each field is named by decapitalizing the service's simple name, so FooService
			// becomes fooService; writeServiceGetter derives the same name for its getter.
			for(JClassType service:serviceMapping.keySet()){
				sw.println("private %s %s;",service.getQualifiedSourceName(),Format.decapitalize(service.getSimpleSourceName()));
			}
			sw.println();

			// The constructor passes its three arguments unchanged to the RFServiceFactory
			// constructor.
			writeConstructor(logger,context,sw,rfServiceFactoryGeneratedSimpleClassname);
			sw.println();
			
			for(JClassType service:serviceMapping.keySet()){

				writeServiceGetter(logger,context,sw,serviceMapping.get(service));
				
			}

			sw.outdent();
			sw.commit(logger);

		
		}

		return rfServiceGeneratedFullClassname;
	}

	private void writeConstructor(TreeLogger logger, GeneratorContext context,SourceWriter sw,String rfServiceFactoryGeneratedSimpleClassname) {
		// The parameter types use simple names, which resolve through the imports added in
		// getRFServiceFactorySourceWriter.
		sw.println("public %s(%s requestFactory,Map<String, %s> queueRequests,%s objectMapper) {",rfServiceFactoryGeneratedSimpleClassname,requestFactoryClass.getName(),RequestQueue.class.getName(),ServiceObjectManagerMapper.class.getName());
		sw.indent();
		sw.println("super(requestFactory,queueRequests,objectMapper);");
		sw.outdent();
		sw.println("}");
		
	}

	private void writeServiceGetter(TreeLogger logger, GeneratorContext context,SourceWriter sw, ServiceMapping serviceMapping) throws UnableToCompleteException {
			
			// A separate generator runs for each service and is asked for a type named "RF" plus
			// the service's name; the class name it returns becomes the getter's implementation.
			RFServiceGenerator serviceGenerator = new RFServiceGenerator(serviceMapping.service);
			
			String serviceClassname = serviceMapping.service.getName();
			// The same name as the field declared in generate.
			String serviceAttribute = Format.decapitalize(serviceMapping.service.getSimpleSourceName());
			
			String serviceImplClassname = serviceGenerator.generate(logger, context, Format.substitute("RF{0}",serviceClassname));
			
			logger.log(TreeLogger.Type.DEBUG,"Writting "+serviceImplClassname);
			
			sw.println("@Override");
			// Because of @Override, the generated class compiles only if a supertype declares a
			// no-argument method with this name.
			sw.println("public %s %s() {",serviceClassname,serviceAttribute);
			sw.indent();
			// The first call builds the service from the factory's own requestFactory,
			// queueRequests and objectMapper; later calls return the cached instance.
			sw.println("if (this.%s == null) {",serviceAttribute);
			sw.indent();
			// %1$s is used twice here, so the field name appears on both sides of the assignment
			// from a single argument.
			sw.println("this.%1$s = new %2$s(this.requestFactory, this.queueRequests, this.objectMapper);",serviceAttribute,serviceImplClassname);
			sw.outdent();
			sw.println("}");
			sw.println();
			sw.println("return this.%s;",serviceAttribute);
			sw.outdent();
			sw.println("}");
			
	}
	
	

	protected SourceWriter getRFServiceFactorySourceWriter(TreeLogger logger,GeneratorContext ctx, String rfServiceFactoryGeneratedSimpleClassname) {

		JPackage classPkg = rfServiceManagerType.getPackage();

		String packageName = classPkg == null ? "" : classPkg.getName();

		PrintWriter printWriter = ctx.tryCreate(logger, packageName,rfServiceFactoryGeneratedSimpleClassname);

		// Null means the type was already created in this context, and generate then writes
		// nothing.
		if (printWriter == null) {

			return null;

		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName,rfServiceFactoryGeneratedSimpleClassname);

		String[] imports = { 
				RFServiceFactory.class.getName(),
				Map.class.getName(),
				RequestQueue.class.getName(),
				requestFactoryClass.getQualifiedSourceName(),
				serviceFactoryClass.getQualifiedSourceName(),
				GWT.class.getName()};

		for (String imp : imports) {

			composerFactory.addImport(imp);

		}
		
		// Both the service and request types of every mapping are imported so that the generated
		// code can refer to them.
		for(ServiceMapping serviceMap:serviceMapping.values()){
			composerFactory.addImport(serviceMap.service.getQualifiedSourceName());
			composerFactory.addImport(serviceMap.request.getQualifiedSourceName());
		}

		// The superclass is parameterised with the request factory type, giving
		// RFServiceFactory<R>.
		composerFactory.setSuperclass(String.format("%s<%s>",RFServiceFactory.class.getName(),requestFactoryClass.getName()));
		composerFactory.addImplementedInterface(serviceFactoryClass.getName());

		return composerFactory.createSourceWriter(ctx, printWriter);

	}

}
