/*
 * Generates, at GWT compile time, a concrete subclass of a service manager type. The subclass adds
 * only a static logger and a serviceFactory() implementation. generate reads the factory interface
 * from the manager's generic superclass and opens a source writer through
 * getRpcManagerSourceWriter. writeServiceFactory then has JAPTSYServiceFactoryGenerator produce
 * the factory class itself, and emits a method that instantiates it. generate and
 * getRpcManagerSourceWriter derive the generated class name the same way and must agree, because
 * the name generate returns is the class GWT instantiates.
 */
package org.torrevio.commons.impl.gwt.rebind.service.japtsy.generator;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYServiceManager;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYGWTServiceFactory;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class JAPTSYServiceManagerGenerator extends Generator
{
    /**
     * Appended to the manager's name to form the generated class name; package-visible, not
     * private.
     */
    final static String GENERATED_CLASS_SUFIX = "Generated";
    /**
     * Holds the class name returned by the factory generator, so the emitted return statement can
     * instantiate it; overwritten on each writeServiceFactory call.
     */
    private String serviceFactoryGeneratedName;

    @Override
    public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName) throws UnableToCompleteException
    {
        final TypeOracle typeOracle = context.getTypeOracle();
        assert typeOracle != null;
        final JClassType japtsyServiceManagerType = typeOracle.findType(typeName);
        // The manager must extend a parameterized class, for example Base<MyFactory>; the first
        // type argument is taken as the service factory interface.
        final JParameterizedType parametrized = japtsyServiceManagerType.getSuperclass().isParameterized();
        final JClassType []types = parametrized.getTypeArgs();
        final JClassType serviceFactoryClass = types[0];

        final String japtsyServiceManagerSimpleSourceName = japtsyServiceManagerType.getSimpleSourceName();
        // For manager Outer.Manager in package p this yields p.Outer$ManagerGenerated, the same
        // name the source writer creates.
        final String japtsyServiceManagerGeneratedFullClassname = japtsyServiceManagerType.getPackage().getName() + "."
                + japtsyServiceManagerType.getName().replace(".", "$") + GENERATED_CLASS_SUFIX;

        logger.log(TreeLogger.Type.INFO, Format.substitute("Generating JAPTSY factory for {0} service manager.", japtsyServiceManagerSimpleSourceName));

        final SourceWriter sw = getRpcManagerSourceWriter(japtsyServiceManagerType, serviceFactoryClass, logger, context);
        // A null writer means the class already exists in this compile context, so nothing is
        // written but its name is still returned.
        if (sw != null)
        {
            sw.println();
            sw.indent();
            // The emitted logger is keyed on the generated class itself, not on the manager type.
            sw.println("private static final FormatterLogger logger = FormatterLogger.getLogger(%s.class);", japtsyServiceManagerType.getName().replace(".", "$")
                    + GENERATED_CLASS_SUFIX);
            sw.println();
            writeServiceFactory(japtsyServiceManagerType, serviceFactoryClass, logger, context, sw);
            sw.outdent();
            sw.commit(logger);
        }
        logger.log(TreeLogger.Type.INFO, Format.substitute("... JAPTSY artifacts generated OK."));
        return japtsyServiceManagerGeneratedFullClassname;
    }

    private void writeServiceFactory(final JClassType japtsyServiceManagerType, final JClassType serviceFactoryClass, final TreeLogger logger, final GeneratorContext context,
            final SourceWriter sw) throws UnableToCompleteException
    {
        sw.println("@Override");
        sw.println("public %s serviceFactory() {", serviceFactoryClass.getSimpleSourceName());
        sw.indent();
        // The factory class is generated first, so its name is known before the return statement
        // below is written.
        this.serviceFactoryGeneratedName = new JAPTSYServiceFactoryGenerator(japtsyServiceManagerType, serviceFactoryClass).generate(logger, context, JAPTSYGWTServiceFactory.class.getSimpleName());
        // In the generated code rpc, queueRequests and objectMapper are read as fields inherited
        // from the manager type, so that type must expose them.
        sw.println("return new %s(this.rpc, this.queueRequests, this.objectMapper);",this.serviceFactoryGeneratedName);
        sw.outdent();
        sw.println("}");
    }

    protected SourceWriter getRpcManagerSourceWriter(final JClassType japtsyServiceManagerType, final JClassType serviceFactoryClass, final TreeLogger logger, final GeneratorContext ctx)
    {
        final JPackage classPkg = japtsyServiceManagerType.getPackage();
        final String packageName = classPkg == null ? "" : classPkg.getName();
        // A nested manager "Outer.Manager" gives "Outer$ManagerGenerated".
        final String generatedClassSimpleName = japtsyServiceManagerType.getName().replace(".", "$") + GENERATED_CLASS_SUFIX;
        final PrintWriter printWriter = ctx.tryCreate(logger, packageName, generatedClassSimpleName);
        if (printWriter == null)
        {
            return null;
        }

        final ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, generatedClassSimpleName);

        final String[] imports = { JAPTSYServiceManager.class.getName(), FormatterLogger.class.getName(), serviceFactoryClass.getQualifiedSourceName() };
        for (final String imp : imports)
        {
            composerFactory.addImport(imp);
        }
        // The generated class extends the manager type, so the emitted serviceFactory() overrides
        // the manager's own method.
        composerFactory.setSuperclass(japtsyServiceManagerType.getQualifiedSourceName());
        return composerFactory.createSourceWriter(ctx, printWriter);
    }
}
