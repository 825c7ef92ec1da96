/*
 * Generates, for one entity DAO mapping, a class named typeName in the data manager's package. The
 * class extends RFBaseIdImpl, implements the mapping's id interface, and has a constructor that
 * passes the proxy's EntityProxyId to super. It first calls super.generate so that the shared
 * manager type is loaded.
 */
package org.torrevio.commons.impl.gwt.rebind.dataaccess.requestfactory.generator;

import java.io.PrintWriter;

import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseIdImpl;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;

/**
 * Generates the id class of an entity DAO: the app's id interface over the proxy's EntityProxyId.
 */
public class RFIdGenerator extends RFGeneratorBase {

	private final DaoMapping mapping;

	public RFIdGenerator(DaoMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		// This fills rfDataManagerType when this is the first generator of the run; the package
		// name below depends on it.
		super.generate(logger, context, typeName);
		String packageName = rfDataManagerType.getPackage().getName();
		// tryCreate gives null when the type already exists in this context; then nothing is
		// written, but the name is still returned.
		PrintWriter printWriter = context.tryCreate(logger, packageName, typeName);
		if (printWriter != null) {
			ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, typeName);
			composerFactory.addImport(EntityProxyId.class.getName());
			composerFactory.setSuperclass(RFBaseIdImpl.class.getName());
			composerFactory.addImplementedInterface(mapping.id.getQualifiedSourceName());
			SourceWriter sw = composerFactory.createSourceWriter(context, printWriter);
			// The mapping must be an entity DAO mapping, since plain ones leave proxy null.
			sw.println("public %s(EntityProxyId<%s> entityProxyId) {", typeName, mapping.proxy.getQualifiedSourceName());
			sw.println("\tsuper(entityProxyId);");
			sw.println("}");
			sw.commit(logger);
		}
		// For example, package p.q with typeName FooIdImpl returns p.q.FooIdImpl.
		return packageName + "." + typeName;
	}
}
