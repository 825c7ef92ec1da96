/*
 * Generates, at GWT compile time, a subclass of the RPC service manager type whose
 * serviceFactory() returns an instance of a factory class that RpcServiceFactoryGenerator produces
 * in the same pass. generate calls reset and then the base generation, writes the subclass with a
 * static FormatterLogger and the serviceFactory override, and returns typeName plus the Generated
 * suffix.
 */
package org.torrevio.commons.impl.gwt.rebind.service.rpc.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.TreeLogger.Type;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;

import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcServiceManager;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcServiceFactory;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class RpcServiceManagerGenerator extends RpcGeneratorBase {


    /**
     * Suffix for the generated manager class name, also used by RpcServiceGenerator for the
     * service classes.
     */
    static final String GENERATED_CLASS_SUFIX = "Generated";
    /**
     * Holds the factory class name returned by the nested generator, which the emitted
     * serviceFactory instantiates.
     */
    private String serviceFactoryGeneratedName;


    @Override
    public String generate(TreeLogger logger, GeneratorContext context, String typeName)
            throws UnableToCompleteException {

        // Reset cache.
        reset();

        super.generate(logger, context, typeName);

        final String rpcServiceManagerSimpleSourceName = rpcServiceManagerType.getSimpleSourceName();

        String rpcServiceManagerGeneratedFullClassname = typeName + GENERATED_CLASS_SUFIX;

        logger.log(Type.INFO, Format.substitute("Generating RPC service wrappers for {0} service manager.", rpcServiceManagerSimpleSourceName));

        // A null writer means the class was already generated, in which case only its name is
        // returned.
        SourceWriter sw = getRpcManagerSourceWriter(logger, context);
        if (sw != null) {

            sw.println();
            sw.indent();

            // The generated class gets a logger keyed by its own class, e.g.
            // FooManagerGenerated.class for a manager named FooManager.
            sw.println("private static final FormatterLogger logger = FormatterLogger.getLogger(%s.class);",
                    rpcServiceManagerSimpleSourceName + GENERATED_CLASS_SUFIX);

            sw.println();

            writeServiceFactory(logger, context, sw);

            sw.outdent();
            sw.commit(logger);
        }

        return rpcServiceManagerGeneratedFullClassname;
    }

    private void writeServiceFactory(TreeLogger logger, GeneratorContext context, SourceWriter sw)
            throws UnableToCompleteException {

        sw.println("@Override");
        sw.println("public %s serviceFactory() {", serviceFactoryClass.getSimpleSourceName());
        sw.indent();

        RpcServiceFactoryGenerator serviceFactoryGenerator = new RpcServiceFactoryGenerator();
        // The factory is generated while this method body is being written, and the name it
        // returns goes straight into the return statement below.
        serviceFactoryGeneratedName = serviceFactoryGenerator.generate(logger, context, RpcServiceFactory.class.getSimpleName());

        // The emitted code reads queueRequests and objectMapper through this, so both must be
        // accessible on the manager superclass.
        sw.println("return new %s(this.queueRequests, this.objectMapper);", serviceFactoryGeneratedName);

        sw.outdent();
        sw.println("}");
    }


    protected SourceWriter getRpcManagerSourceWriter(TreeLogger logger, GeneratorContext ctx) {

        // Generate class source code
        JPackage classPkg = rpcServiceManagerType.getPackage();
        String packageName = classPkg == null ? "" : classPkg.getName();

        String generatedClassSimpleName = rpcServiceManagerType.getName() + GENERATED_CLASS_SUFIX;

        // tryCreate returns null when a type of this name was already created in the current
        // compilation.
        PrintWriter printWriter = ctx.tryCreate(logger, packageName, generatedClassSimpleName);
        if (printWriter == null) {
            return null;
        }

        ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, generatedClassSimpleName);

        String[] imports = {
                RpcServiceManager.class.getName(),
                FormatterLogger.class.getName(),
                serviceFactoryClass.getQualifiedSourceName()
                };

        for (String imp : imports) {
            composerFactory.addImport(imp);
        }

        composerFactory.setSuperclass(rpcServiceManagerType.getQualifiedSourceName());

        return composerFactory.createSourceWriter(ctx, printWriter);
    }
}
