/*
 * Generates a service object manager class that extends JAPTSYServiceObjectManagerImpl and
 * forwards creation, state lookup and detaching to the JAPTSY service factory it receives. The
 * manager type given at construction fixes the package of the output, while generate takes the
 * object manager type from typeName. generate looks that type up, opens a writer and calls the
 * write methods in a fixed order: constructor, create and createArray, getObjectState, then the
 * two detach overloads. Each write method indents before its output and outdents after it, so
 * every member lands one level inside the class body.
 */
package org.torrevio.commons.impl.gwt.rebind.service.japtsy.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYGWTServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYServiceObjectManagerImpl;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcMapping;
import org.torrevio.commons.integration.common.ObjectState;
import org.torrevio.commons.integration.service.Service;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYObjectWrap;
import org.torrevio.commons.utils.Format;

public class JAPTSYServiceObjectManagerGenerator extends JAPTSYServiceGeneratorBase
{
    private static final String GENERATED_CLASS_SUFIX = "Generated";
    /**
     * Type named by typeName in the last generate call; its simple name plus the suffix names the
     * output class.
     */
    private JClassType japtsySOMType;
    /**
     * Supplies the package for the generated class.
     */
    private JClassType japtsyServiceManagerType;

    public JAPTSYServiceObjectManagerGenerator(final JClassType japtsyServiceManagerType)
    {
        this.japtsyServiceManagerType = japtsyServiceManagerType;
    }

    @Override
    public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName) throws UnableToCompleteException
    {
        final TypeOracle typeOracle = context.getTypeOracle();
        assert typeOracle != null;
        // A type missing from the client type oracle stops compilation instead of producing a
        // class.
        this.japtsySOMType = typeOracle.findType(typeName);
        if (this.japtsySOMType == null)
        {
            logger.log(TreeLogger.ERROR, Format.substitute("The type '{0}' was not found in GWT Client classes context", typeName, RpcMapping.class), null);
            throw new UnableToCompleteException();
        }

        final String japtsySOMGeneratedSimpleClassname = this.japtsySOMType.getSimpleSourceName() + GENERATED_CLASS_SUFIX;
        // The package comes from the service manager, not from the object manager type, so the
        // generated class is placed beside the manager.
        final String japtsySOMGeneratedFullClassname = this.japtsyServiceManagerType.getPackage().getName() + "." + japtsySOMGeneratedSimpleClassname;
        logger.log(TreeLogger.Type.INFO, Format.substitute("Generating JAPTSY service object manager {0}...", japtsySOMGeneratedSimpleClassname));

        // Null when the class was already created in this context; the name is returned anyway so
        // GWT can reuse the existing class.
        final SourceWriter sw = getSOMSourceWriter(logger, context, japtsySOMGeneratedSimpleClassname);
        if (sw != null)
        {
            writeConstructor(japtsySOMGeneratedSimpleClassname, logger, context, sw);
            writeCreateMethods(logger, context, sw);
            writeGetObjectStateMethod(logger, context, sw);
            writeDetachMethod(logger, context, sw);
            sw.commit(logger);
        }
        return japtsySOMGeneratedFullClassname;
    }

    private SourceWriter getSOMSourceWriter(final TreeLogger logger, final GeneratorContext ctx, final String simpleClassname) throws UnableToCompleteException
    {
        final JPackage classPkg = this.japtsyServiceManagerType.getPackage();
        final String packageName = classPkg == null ? "" : classPkg.getName();
        final PrintWriter printWriter = ctx.tryCreate(logger, packageName, simpleClassname);
        if (printWriter == null)
        {
            return null;
        }
        final ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, simpleClassname);
        // The emitted code refers to these classes by simple name, so every class the write
        // methods name must be imported here.
        final String[] imports = { JAPTSYGWTServiceFactory.class.getName(), Service.class.getName(), ServiceObjectManagerMapper.class.getName(), ObjectState.class.getName(),
                Map.class.getName(), HashMap.class.getName(), JAPTSYObjectWrap.class.getName() };
        for (final String imp : imports)
        {
            composerFactory.addImport(imp);
        }
        composerFactory.setSuperclass(JAPTSYServiceObjectManagerImpl.class.getName());
        return composerFactory.createSourceWriter(ctx, printWriter);
    }

    private void writeConstructor(final String classname, final TreeLogger logger, final GeneratorContext context, final SourceWriter sw)
    {
        sw.indent();
        sw.println("public %s(%s factory, %s objectMapper, %s service) {", classname, JAPTSYGWTServiceFactory.class.getSimpleName(),
                ServiceObjectManagerMapper.class.getSimpleName(), Service.class.getSimpleName());
        sw.indent();
        // The generated constructor only passes its three arguments on to the superclass.
        sw.println("super(factory,objectMapper,service);");
        sw.outdent();
        sw.println("};");
        sw.outdent();
    }

    private void writeCreateMethods(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw)
    {
        sw.indent();
        sw.println("@Override");
        sw.println("public <T, V extends T> T create(String className) {");
        sw.indent();
        // Creation is delegated to the factory, which receives the class name together with this
        // manager.
        sw.println("return this.factory.create(className, this);");
        sw.outdent();
        sw.println("};");
        sw.outdent();

        sw.indent();
        sw.println("@Override");
        sw.println("public <T, V extends T> T[] createArray(String className, int length) {");
        sw.indent();
        // Arrays are built the same way, with the requested length passed through unchanged.
        sw.println("return this.factory.createArray(className, this, length);");
        sw.outdent();
        sw.println("};");
        sw.outdent();
    }

    private void writeGetObjectStateMethod(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw)
    {
        sw.indent();
        sw.println("@Override");
        sw.println("public %s getObjectState(Object object) {", ObjectState.class.getSimpleName());
        sw.indent();
        // The emitted code starts from ObjectState.TRANSIENT; the constant's string form is
        // written after the class name, so it must print as its own field name.
        sw.println("%1$s state = %1$s.%2$s;", ObjectState.class.getSimpleName(), ObjectState.TRANSIENT);
        // Only JAPTSYObjectWrap instances supply a state; any other object, including null, stays
        // TRANSIENT.
        sw.println("if(object instanceof %s) {", JAPTSYObjectWrap.class.getSimpleName());
        sw.indent();
        sw.println("%1$s wrap = (%1$s) object;", JAPTSYObjectWrap.class.getSimpleName());
        sw.println("state = wrap._getObjectState();");
        sw.outdent();
        sw.println("}");
        sw.println("return state;");
        sw.outdent();
        sw.println("};");
        sw.outdent();
    }

    private void writeDetachMethod(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw)
    {
        sw.indent();
        sw.println("@Override");
        sw.println("public <T> T detach(T object) {");
        sw.indent();
        // The one-argument form detaches attributes recursively by default.
        sw.println("return detach(object, true);");
        sw.outdent();
        sw.println("};");
        sw.outdent();

        sw.indent();
        sw.println("@Override");
        sw.println("public <T> T detach(T object, boolean attributesRecursively) {");
        sw.indent();
        // A fresh map is made on each call, so objects recorded during one detach never carry over
        // into the next.
        sw.println("Map<Object, Object> detachedObjectsMap = new HashMap<Object, Object>();");
        // The factory field is cast to JAPTSYGWTServiceFactory to reach its four-argument detach,
        // and that result replaces the argument.
        sw.println("object = ((%s)this.factory).detach(object, attributesRecursively, detachedObjectsMap, this);", JAPTSYGWTServiceFactory.class.getSimpleName());
        sw.println("return object;");
        sw.outdent();
        sw.println("};");
        sw.outdent();
    }
}
