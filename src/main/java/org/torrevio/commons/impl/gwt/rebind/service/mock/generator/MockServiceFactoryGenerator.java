/*
 * Writes the mock implementation of a service factory: a MockServiceFactory subclass that also
 * implements the factory interface and returns one lazily created mock service per mapped service.
 * generate first lets the base class resolve and validate the mapping into its static fields. It
 * then emits a field per service, a constructor, and a getter per service. Each getter's service
 * class is produced by MockServiceGenerator inside writeServiceGetter, so those classes are
 * generated while this one is still being written. Each mock service wraps an instance of the
 * mapped mock implementation together with the factory's queueRequests and objectMapper.
 */
package org.torrevio.commons.impl.gwt.rebind.service.mock.generator;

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

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.MockMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.mock.rebind.internal.MockServiceFactory;
import org.torrevio.commons.utils.Format;

public class MockServiceFactoryGenerator extends MockGeneratorBase
{
    @Override
    public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName) throws UnableToCompleteException
    {
        // Fills the static mapping and factory fields used by the rest of this method; the base's
        // return value is ignored.
        super.generate(logger, context, typeName);

        // The generated name is typeName with Generated appended, placed in the manager type's
        // package.
        final String mockServiceFactoryGeneratedSimpleClassname = typeName + "Generated";
        final String mockServiceGeneratedFullClassname = mockImplServiceManagerType.getPackage().getName() + "."
                + mockServiceFactoryGeneratedSimpleClassname;

        // Null when this class already exists in the context; the body is then skipped and only
        // the name is returned.
        final SourceWriter sw = getMockServiceFactorySourceWriter(logger, context, mockServiceFactoryGeneratedSimpleClassname);
        if (sw != null)
        {
            sw.println();
            sw.indent();
            // One field per service, named by its decapitalized simple name, for example
            // userService for UserService; the getters below fill these fields.
            for (final JClassType service : serviceMapping.keySet())
            {
                sw.println("private %s %s;", service.getQualifiedSourceName(), Format.decapitalize(service.getSimpleSourceName()));
            }
            sw.println();
            writeConstructor(logger, context, sw, mockServiceFactoryGeneratedSimpleClassname);
            sw.println();
            for (final JClassType service : serviceMapping.keySet())
            {
                writeServiceGetter(logger, context, sw, serviceMapping.get(service), missingMethodsPolicy);
            }
            sw.outdent();
            sw.commit(logger);
        }
        return mockServiceGeneratedFullClassname;
    }

    private void writeConstructor(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw, final String rfDaoFactoryGeneratedSimpleClassname)
    {
        // CommandQueue and ServiceObjectManagerMapper are written fully qualified, so the
        // constructor does not depend on the import list.
        sw.println("public %s(Map<String, %s> queueRequests, %s objectMapper) {", rfDaoFactoryGeneratedSimpleClassname, CommandQueue.class.getName(),
                ServiceObjectManagerMapper.class.getName());
        sw.indent();
        sw.println("super(queueRequests, objectMapper);");
        sw.outdent();
        sw.println("}");
    }

    private void writeServiceGetter(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw, final ServiceMapping serviceMapping,
            final MockMapping.MissingMethodsPolicy missingMethodsPolicy) throws UnableToCompleteException
    {
        // Each service gets its own generator, carrying the missing methods policy read by the
        // base class.
        final MockServiceGenerator serviceGenerator = new MockServiceGenerator(serviceMapping.service, missingMethodsPolicy);

        final String serviceClassname = serviceMapping.service.getName();
        final String serviceAttribute = Format.decapitalize(serviceClassname);
        // For a service named UserService the mock class is requested as MockUserService, and the
        // returned name is what the getter instantiates.
        final String serviceImplClassname = serviceGenerator.generate(logger, context, Format.substitute("Mock{0}", serviceClassname));
        logger.log(TreeLogger.Type.INFO, "Writting " + serviceImplClassname);
        sw.println("@Override");
        sw.println("public %s %s() {", serviceClassname, serviceAttribute);
        sw.indent();
        // The mock service is built on the first call and cached in its field, so later calls
        // return the same instance.
        sw.println("if (this.%s == null) {", serviceAttribute);
        sw.indent();
        // Each mock service gets a new instance of its mapped mock implementation plus the
        // inherited queue and mapper.
        sw.println("this.%1$s = new %2$s(new %3$s(),this.queueRequests,this.objectMapper);", serviceAttribute, serviceImplClassname, serviceMapping.mockImpl.getQualifiedSourceName());
        sw.outdent();
        sw.println("}");
        sw.println("return this.%s;", serviceAttribute);
        sw.println("}");
        sw.outdent();
    }

    protected SourceWriter getMockServiceFactorySourceWriter(final TreeLogger logger, final GeneratorContext ctx, final String mockServiceFactoryGeneratedSimpleClassname)
    {
        final JPackage classPkg = mockImplServiceManagerType.getPackage();
        final String packageName = classPkg == null ? "" : classPkg.getName();
        final PrintWriter printWriter = ctx.tryCreate(logger, packageName, mockServiceFactoryGeneratedSimpleClassname);
        if (printWriter == null)
        {
            return null;
        }

        final ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, mockServiceFactoryGeneratedSimpleClassname);

        final String[] imports = { MockServiceFactory.class.getName(), Map.class.getName(), serviceFactoryClass.getQualifiedSourceName(), GWT.class.getName(), CommandQueue.class.getName() };
        for (final String imp : imports)
        {
            composerFactory.addImport(imp);
        }
        // Both the service interface and its mock implementation are imported for each mapping.
        for (final ServiceMapping serviceMap : serviceMapping.values())
        {
            composerFactory.addImport(serviceMap.service.getQualifiedSourceName());
            composerFactory.addImport(serviceMap.mockImpl.getQualifiedSourceName());
        }
        composerFactory.setSuperclass(String.format("%s", MockServiceFactory.class.getName()));
        // Implementing the factory interface is what lets the emitted getters carry @Override.
        composerFactory.addImplementedInterface(serviceFactoryClass.getName());
        return composerFactory.createSourceWriter(ctx, printWriter);
    }
}
