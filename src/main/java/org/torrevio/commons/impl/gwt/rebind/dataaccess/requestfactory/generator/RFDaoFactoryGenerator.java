/*
 * Generates, at GWT compile time, a subclass of RFDaoFactory that implements the requested DAO
 * factory interface. It reads state inherited from RFGeneratorBase after super.generate runs: the
 * manager type, the DAO list, and the request factory and DAO factory classes. The output gets one
 * field per DAO, a constructor forwarding to the superclass, and a lazy getter per DAO. Each
 * getter's implementation class is produced by a nested RFDaoGenerator.
 */
package org.torrevio.commons.impl.gwt.rebind.dataaccess.requestfactory.generator;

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
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFDaoFactory;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RequestProvider;
import org.torrevio.commons.utils.Format;

public class RFDaoFactoryGenerator extends RFGeneratorBase {

    @Override
    public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName) throws UnableToCompleteException {
        super.generate(logger, context, typeName);

        // The generated class is named typeName plus "Generated" and placed in the manager type's
        // package.
        final String rfDaoFactoryGeneratedSimpleClassname = typeName + "Generated";
        final String rfDaoFactoryGeneratedFullClassname = rfDataManagerType.getPackage().getName() + "." + rfDaoFactoryGeneratedSimpleClassname;

        final SourceWriter sw = getRFDaoFactorySourceWriter(logger, context, rfDaoFactoryGeneratedSimpleClassname);

        // tryCreate gives no writer when this class already exists in the compilation. Writing is
        // then skipped, but the same full name is still returned.
        if (sw != null) {
            sw.println();
            sw.indent();

            for (final JClassType dao : daos) {
                // One field per DAO, all starting null; the getters fill them on first use.
                sw.println("private %s %s;", dao.getQualifiedSourceName(), Format.decapitalize(dao.getSimpleSourceName()));
            }
            sw.println();

            writeConstructor(logger, context, sw, rfDaoFactoryGeneratedSimpleClassname);

            sw.println();

            for (final JClassType dao : daos) {
                writeDaoGetter(logger, context, sw, dao);
            }

            sw.outdent();
            sw.commit(logger);
        }

        return rfDaoFactoryGeneratedFullClassname;
    }

    private void writeConstructor(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw, final String rfDaoFactoryGeneratedSimpleClassname) {
        // Must match the RFDaoFactory constructor. RequestProvider and Map appear unqualified,
        // which relies on the imports added in getRFDaoFactorySourceWriter.
        sw.println("public %s(RequestProvider<%s> requestProvider, Map<String, RequestQueue> queueRequests) {", rfDaoFactoryGeneratedSimpleClassname, requestFactoryClass.getName());
        sw.indent();
        sw.println("super(requestProvider, queueRequests);");
        sw.outdent();
        sw.println("}");
    }

    private void writeDaoGetter(final TreeLogger logger, final GeneratorContext context, final SourceWriter sw, final JClassType dao) throws UnableToCompleteException {

        final RFDaoGenerator daoGenerator = new RFDaoGenerator(dao);
        final String daoClassname = dao.getName();
        final String daoAttribute = Format.decapitalize(daoClassname);
        // Generating the DAO implementation happens here, under the name "RF" plus the DAO name.
        // The class name that comes back is the one this getter instantiates.
        final String daoImplClassname = daoGenerator.generate(logger, context, Format.substitute("RF{0}", daoClassname));

        sw.println("@Override");
        sw.println("public %s %s() {", daoClassname, daoAttribute);
        sw.indent();
        // The first call creates the DAO; later calls return that same instance.
        sw.println("if (this.%s == null) {", daoAttribute);
        sw.indent();
        sw.println("this.%s = new %s(requestProvider, queueRequests);", daoAttribute, daoImplClassname);
        sw.outdent();
        sw.println("}");
        sw.println("return this.%s;", daoAttribute);
        sw.println("}");
        sw.outdent();
    }

    protected SourceWriter getRFDaoFactorySourceWriter(final TreeLogger logger, final GeneratorContext ctx, final String rfDaoFactoryGeneratedSimpleClassname) {
        final JPackage classPkg = rfDataManagerType.getPackage();
        // A null package falls back to the default package.
        final String packageName = (classPkg == null) ? "" : classPkg.getName();
        final PrintWriter printWriter = ctx.tryCreate(logger, packageName, rfDaoFactoryGeneratedSimpleClassname);

        if (printWriter == null) {
            return null;
        } else {
            final ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, rfDaoFactoryGeneratedSimpleClassname);
            final String[] imports = {RFDaoFactory.class.getName(), RequestProvider.class.getName(), Map.class.getName(), RequestQueue.class.getName(), daoFactoryClass.getQualifiedSourceName(), requestFactoryClass.getQualifiedSourceName()};
            for (final String imp : imports) {
                composerFactory.addImport(imp);
            }
            for (final JClassType dao : daos) {
                composerFactory.addImport(dao.getQualifiedSourceName());
            }
            // The superclass is RFDaoFactory parameterized with the request factory type, and the
            // DAO factory interface is added as the implemented type.
            composerFactory.setSuperclass(String.format("%s<%s>", RFDaoFactory.class.getName(), requestFactoryClass.getName()));
            composerFactory.addImplementedInterface(daoFactoryClass.getName());
            return composerFactory.createSourceWriter(ctx, printWriter);
        }
    }
}
