/*
 * Generates, at GWT compile time, a subclass of the mock service manager type, named with the
 * Generated suffix. The subclass holds a static FormatterLogger and a serviceFactory override.
 * generate calls reset and the base setup, then opens a source writer. Only when the class is new
 * does it write the logger and the factory method and commit. Writing the factory method runs
 * MockServiceFactoryGenerator and embeds the class name that generator returns.
 */
package org.torrevio.commons.impl.gwt.rebind.service.mock.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;

import org.torrevio.commons.impl.gwt.integration.client.service.mock.MockServiceManager;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal.MockServiceFactory;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

/**
 * Generate RPC Service wrappers for a given mock service manager
 */
public class MockServiceManagerGenerator extends MockGeneratorBase {

	/**
	 * Also appended by MockServiceGenerator to each per-service class name.
	 */
	static final String GENERATED_CLASS_SUFIX = "Generated";
	/**
	 * Set while serviceFactory is written; holds the class name returned by the factory generator.
	 */
	private String serviceFactoryGeneratedName;

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		// Called before super.generate, ahead of any use of inherited fields.
		reset();
		super.generate(logger, context, typeName);

		// Get the mock ServiceManger Simple Source Name...
		String mockServiceManagerSimpleSourceName = mockImplServiceManagerType.getSimpleSourceName();

		// Get the mock ServiceManger Generated implementation...
		String mockServiceManagerGeneratedFullClassname = typeName + GENERATED_CLASS_SUFIX;
		logger.log(TreeLogger.Type.INFO, Format.substitute("Generating RPC service wrappers for {0} service manager.", mockServiceManagerSimpleSourceName));

		SourceWriter sw = getMockManagerSourceWriter(logger, context);

		if (sw != null) {
			// Write the logger...
			sw.println();
			sw.indent();
			sw.println("private static final FormatterLogger logger = FormatterLogger.getLogger(%s.class);", mockServiceManagerSimpleSourceName + GENERATED_CLASS_SUFIX);
			sw.println();

			// Write serviceFactory...
			writeServiceFactory(logger, context, sw);

			sw.outdent();
			sw.commit(logger);
		}

		// Returns typeName plus the suffix whether or not the writer was new; the class itself is
		// written under the manager type's own name in its package.
		return mockServiceManagerGeneratedFullClassname;
	}

	private void writeServiceFactory(TreeLogger logger, GeneratorContext context, SourceWriter sw) throws UnableToCompleteException {

		sw.println("@Override");
		sw.println("public %s serviceFactory() {", serviceFactoryClass.getSimpleSourceName());
		sw.indent();

		// The factory class is generated here, in the middle of writing this method, and the name
		// it returns goes straight into the new expression below.
		serviceFactoryGeneratedName = new MockServiceFactoryGenerator().generate(logger, context, MockServiceFactory.class.getSimpleName());

		// The generated factory receives this manager's queueRequests and objectMapper through its
		// constructor.
		sw.println("return new %s(this.queueRequests, this.objectMapper);", serviceFactoryGeneratedName);
		sw.outdent();
		sw.println("}");
	}

	protected SourceWriter getMockManagerSourceWriter(TreeLogger logger, GeneratorContext ctx) {

		String packageName;
		JPackage classPkg = mockImplServiceManagerType.getPackage();
		packageName = classPkg == null ? "" : classPkg.getName();

		String generatedClassSimpleName = mockImplServiceManagerType.getName() + GENERATED_CLASS_SUFIX;

		// Null means the class was already generated; generate then writes nothing.
		PrintWriter printWriter = ctx.tryCreate(logger, packageName, generatedClassSimpleName);
		if (printWriter == null) {
			return null;
		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, generatedClassSimpleName);

		// Add required use classes to allow compilation
		String[] imports = { MockServiceManager.class.getName(), FormatterLogger.class.getName(), serviceFactoryClass.getQualifiedSourceName() };
		for (String imp : imports) {
			composerFactory.addImport(imp);
		}

		// Specify the mock ServiceManager is its superclass
		composerFactory.setSuperclass(mockImplServiceManagerType.getQualifiedSourceName());

		return composerFactory.createSourceWriter(ctx, printWriter);
	}
}
