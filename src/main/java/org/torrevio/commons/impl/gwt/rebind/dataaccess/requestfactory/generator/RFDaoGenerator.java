/*
 * Generates, at GWT rebind time, a class that implements one dao interface on top of
 * RequestFactory. generate picks the entity or plain variant by whether the dao appears in
 * entityDaos. It writes a class named after the requested type plus "Generated" into the package
 * of rfDataManagerType. Both variants open a SourceWriter whose superclass and imports come from
 * the dao's DaoMapping, emit fixed members, then one override per dao method. Each override either
 * forwards its arguments straight to the mapped request or, when a parameter is an IsEntityId,
 * emits nested RFReceiver callbacks that load each referenced proxy in turn before making the
 * request.
 */
package org.torrevio.commons.impl.gwt.rebind.dataaccess.requestfactory.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RFReceiver;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.RequestQueue;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseDao;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseEntityDao;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseIdImpl;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFDaoFactory;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFDaoOperationManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFSubscriptor;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RequestProvider;
import org.torrevio.commons.integration.dataaccess.dao.IsEntityId;
import org.torrevio.commons.integration.dataaccess.dao.Subscriptor;
import org.torrevio.commons.utils.Format;

/**
 * Generates a dao implementation based on the RequestFactory requests mapped
 * for it.
 */
public class RFDaoGenerator extends RFGeneratorBase {
	/**
	 * The dao interface being implemented, fixed at construction; it is the key for every
	 * DaoMapping lookup and the interface the generated class declares.
	 */
	private JClassType dao;
	/**
	 * Set after the first patch warning so that one generator instance logs it only once, however
	 * many parameters need the fallback check.
	 */
	private boolean bugWarned;

	public RFDaoGenerator(JClassType dao) {
		super();
		this.dao = dao;
	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context,
			String typeName) throws UnableToCompleteException {
		// Runs the base generator's step first; the inherited fields read below, such as
		// entityDaos, rfDataManagerType and requestFactoryClass, are declared there.
		super.generate(logger, context, typeName);

		// set parameters for the implementor
		String rfDaoGeneratedSimpleClassname = typeName + "Generated";
		// The package comes from rfDataManagerType, not from the dao, so for typeName "UserDao"
		// the result is "<data manager package>.UserDaoGenerated".
		String rfDaoGeneratedFullClassname = rfDataManagerType
				.getPackage().getName() + "." + rfDaoGeneratedSimpleClassname;

		// Membership in entityDaos decides whether the class gets id, create and subscriptor
		// support and the pendingOpStart/pendingOpEnd bookkeeping.
		if (entityDaos.contains(dao)) {
			logger.log(TreeLogger.Type.INFO, Format.substitute(
					"Generating entity dao {0}...",
					rfDaoGeneratedSimpleClassname));
			writeEntityDao(logger, context, rfDaoGeneratedSimpleClassname);
		} else {
			logger.log(TreeLogger.Type.INFO, Format.substitute(
					"Generating plain dao {0}...",
					rfDaoGeneratedSimpleClassname));
			writePlainDao(logger, context, rfDaoGeneratedSimpleClassname);
		}

		// The name is returned even when tryCreate found the class already present and nothing was
		// written.
		return rfDaoGeneratedFullClassname;
	}

	protected void writeEntityDao(TreeLogger logger, GeneratorContext context,
			String rfDaoGeneratedSimpleClassname)
			throws UnableToCompleteException {
		SourceWriter sw = getRFEntityDaoSourceWriter(logger, context,
				rfDaoGeneratedSimpleClassname);

		// A null writer means the class was already generated in this context, so every step below
		// is skipped.
		if (sw != null) {
			DaoMapping daoMapping = getDaoMapping(logger);
			// The constructor only forwards both arguments to the RFBaseEntityDao superclass;
			// RequestQueue resolves through the imports added when the writer was created.
			sw.println(
					"public %s(RequestProvider<%s> useProvider, Map<String, %s> queueRequests) {",
					rfDaoGeneratedSimpleClassname,
					requestFactoryClass.getName(),
					RequestQueue.class.getSimpleName());
			sw.println("\tsuper(useProvider, queueRequests);");
			sw.println("}");
			sw.println();

			sw.println("@Override");
			sw.println(
					"public %s getRequest(%s<%s> p) {",
					daoMapping.request.getName(),
					RequestProvider.class.getSimpleName(),
					requestFactoryClass.getName());
			sw.println("\treturn p.getRequest(%s.class);",
					daoMapping.request.getName());
			sw.println("}");
			sw.println();

			sw.println("@Override");
			sw.println("public %s create() {", daoMapping.proxy.getName());
			sw.println("\treturn createInternal(%s.class);",
					daoMapping.proxy.getName());
			sw.println("}");
			sw.println();

			// Generates the id implementation class named "RF" plus the id's simple name, for
			// example "RFUserId" for an id type UserId, and uses the returned class name in getId
			// below.
			RFIdGenerator idGenerator = new RFIdGenerator(daoMapping);

			String idImplClassname = idGenerator.generate(logger, context,
					Format.substitute("RF{0}",
							daoMapping.id.getSimpleSourceName()));

			// The generated getId maps null to null, wraps a proxy's stableId or a bare
			// EntityProxyId in the id class, and throws IllegalArgumentException for any other
			// object.
			sw.println("@SuppressWarnings(\"unchecked\")");
			sw.println("@Override");
			sw.println("public %s getId(Object obj) {",
					daoMapping.id.getName());
			sw.println("\tif (obj == null) {");
			sw.println("\t\treturn null;");
			sw.println("\t} else if (obj instanceof %s) {",
					daoMapping.proxy.getName());
			sw.println("\t\treturn new %s(((%s) obj).stableId());",
					idImplClassname, daoMapping.proxy.getName());
			sw.println("\t} else if (obj instanceof EntityProxyId<?>) {");
			sw.println("\t\treturn new %s(((EntityProxyId<%s>) obj));",
					idImplClassname, daoMapping.proxy.getName());
			sw.println("\t}");
			sw.println();
			sw.println("\tthrow new IllegalArgumentException(Format.substitute(");
			sw.println("\t\t\t\"The object \'{0}\' is not or not contain any ID\", obj));");
			sw.println("}");

			sw.println("@Override");
			sw.println("public %s<%s, %s> subscriptor() {",
					Subscriptor.class.getSimpleName(),
					daoMapping.proxy.getName(), daoMapping.id.getName());
			sw.println("\tClass<%1$s> theClazz = %1$s.class;",
					daoMapping.proxy.getName());
			// The subscriptor is created on the first call, bound to the proxy class, the data
			// factory's event bus and this dao, and the cached instance is returned afterwards.
			sw.println(
					"\treturn (this.subscriptor == null) ? (this.subscriptor = new %s<%s, %s, %s>(theClazz, this.getDataFactory().getEventBus(), this)) : this.subscriptor;",
					RFSubscriptor.class.getSimpleName(),
					daoMapping.proxy.getName(), daoMapping.id.getName(),
					this.daoFactoryClass.getName());
			sw.println("}");

			// Every method of the dao interface gets an override; true makes entity-id lookups
			// wrap each find in pendingOpStart/pendingOpEnd.
			for (JMethod method : dao.getMethods()) {
				writeDaoMethod(method, logger, context,
						rfDaoGeneratedSimpleClassname, sw, true);
			}

			sw.commit(logger);
		}
	}

	protected void writePlainDao(TreeLogger logger, GeneratorContext context,
			String rfDaoGeneratedSimpleClassname)
			throws UnableToCompleteException {
		SourceWriter sw = getRFPlainDaoSourceWriter(logger, context,
				rfDaoGeneratedSimpleClassname);

		if (sw != null) {
			DaoMapping daoMapping = getDaoMapping(logger);
			// Same constructor shape as the entity variant, with RequestQueue written literally
			// instead of through getSimpleName.
			sw.println(
					"public %s(RequestProvider<%s> useProvider, Map<String, RequestQueue> queueRequests) {",
					rfDaoGeneratedSimpleClassname,
					requestFactoryClass.getName());
			sw.println("\tsuper(useProvider, queueRequests);");
			sw.println("}");
			sw.println();

			sw.println("@Override");
			sw.println(
					"public %s getRequest(RequestProvider<%s> p) {",
					daoMapping.request.getName(),
					requestFactoryClass.getName());
			sw.println("\treturn p.getRequest(%s.class);",
					daoMapping.request.getName());
			sw.println("}");
			sw.println();

			// false here means the generated lookups do not call pendingOpStart or pendingOpEnd,
			// which this superclass is not asked to provide.
			for (JMethod method : dao.getMethods()) {
				writeDaoMethod(method, logger, context,
						rfDaoGeneratedSimpleClassname, sw, false);
			}

			sw.commit(logger);
		}
	}

	private SourceWriter getRFEntityDaoSourceWriter(TreeLogger logger,
			GeneratorContext ctx, String rfDaoGeneratedSimpleClassname)
			throws UnableToCompleteException {
		JPackage classPkg = rfDataManagerType.getPackage();
		String packageName = classPkg == null ? "" : classPkg.getName();
		// tryCreate gives null when a class with this name already exists in the package; a
		// package-less data manager type yields the default package.
		PrintWriter printWriter = ctx.tryCreate(logger, packageName,
				rfDaoGeneratedSimpleClassname);

		if (printWriter == null) {
			// The class already exists, no need to continue.
			return null;
		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(
				packageName, rfDaoGeneratedSimpleClassname);

		// Type arguments and generated bodies are written with simple names, so each type they use
		// must be imported here for the generated source to compile.
		String[] imports = {
				RFDaoFactory.class.getName(),
				RequestProvider.class.getName(),
				Map.class.getName(),
				RequestQueue.class.getName(),
				daoFactoryClass.getQualifiedSourceName(),
				requestFactoryClass.getQualifiedSourceName(),
				EntityProxyId.class.getName(),
				Format.class.getName(),
				RFDaoOperationManagerWrapper.class.getName(),
				RFBaseIdImpl.class.getName(),
				RFReceiver.class.getName(),
				Subscriptor.class.getName(),
				RFSubscriptor.class.getName() };

		for (String imp : imports) {
			composerFactory.addImport(imp);
		}

		composerFactory.addImport(dao.getQualifiedSourceName());

		DaoMapping daoMapping = getDaoMapping(logger);
		// Superclass type arguments are proxy, request, id, dao factory and RequestFactory, in
		// that order, using simple names resolved by the imports.
		composerFactory.setSuperclass(String.format(
				"%s<%s,%s,%s,%s,%s>",
				RFBaseEntityDao.class.getName(),
				daoMapping.proxy.getName(),
				daoMapping.request.getName(),
				daoMapping.id.getName(),
				daoFactoryClass.getName(),
				requestFactoryClass.getName()));
		composerFactory.addImport(daoMapping.proxy.getQualifiedSourceName());
		composerFactory.addImport(daoMapping.request.getQualifiedSourceName());
		composerFactory.addImport(daoMapping.id.getQualifiedSourceName());
		composerFactory.addImplementedInterface(dao.getName());

		return composerFactory.createSourceWriter(ctx, printWriter);
	}

	private SourceWriter getRFPlainDaoSourceWriter(TreeLogger logger,
			GeneratorContext ctx, String rfDaoGeneratedSimpleClassname)
			throws UnableToCompleteException {
		JPackage classPkg = rfDataManagerType.getPackage();
		String packageName = classPkg == null ? "" : classPkg.getName();
		PrintWriter printWriter = ctx.tryCreate(logger, packageName,
				rfDaoGeneratedSimpleClassname);

		if (printWriter == null) {
			// The class already exists, no need to continue.
			return null;
		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(
				packageName, rfDaoGeneratedSimpleClassname);

		String[] imports = { RFDaoFactory.class.getName(),
				RequestProvider.class.getName(),
				Map.class.getName(),
				RequestQueue.class.getName(),
				daoFactoryClass.getQualifiedSourceName(),
				EntityProxyId.class.getName(),
				requestFactoryClass.getQualifiedSourceName(),
				RFDaoOperationManagerWrapper.class.getName(),
				RFBaseIdImpl.class.getName(),
				RFReceiver.class.getName() };

		for (String imp : imports) {
			composerFactory.addImport(imp);
		}

		// The loop variable shadows the dao field, which is why the field is read as this.dao
		// below; every known dao is imported, not just this one.
		for (JClassType dao : daos) {
			composerFactory.addImport(dao.getQualifiedSourceName());
		}

		DaoMapping daoMapping = getDaoMapping(logger);
		// The plain base class takes only request, dao factory and RequestFactory types, since a
		// plain dao has no proxy or id.
		composerFactory.setSuperclass(String.format(
				"%s<%s,%s,%s>",
				RFBaseDao.class.getName(),
				daoMapping.request.getName(),
				this.daoFactoryClass.getName(),
				requestFactoryClass.getName()));
		composerFactory.addImport(daoMapping.request.getQualifiedSourceName());
		composerFactory.addImplementedInterface(this.dao.getName());

		return composerFactory.createSourceWriter(ctx, printWriter);
	}

	protected DaoMapping getDaoMapping(TreeLogger logger)
			throws UnableToCompleteException {
		// Reads the mapping table declared in RFGeneratorBase, keyed by the dao type.
		DaoMapping daoMapping = RFGeneratorBase.daoMapping.get(dao);

		// Without a mapping no superclass or request type can be named, so generation stops after
		// logging which dao and data manager are involved.
		if (daoMapping == null) {
			logger.log(
					TreeLogger.ERROR,
					Format.substitute(
							"There is no mapping for the dao \'{0}\' on the class {1}",
							dao, rfDataManagerType), null);
			throw new UnableToCompleteException();
		}

		return daoMapping;
	}

	private void writeDaoMethod(JMethod method, TreeLogger logger,
			GeneratorContext context, String rfDaoGeneratedSimpleClassname,
			SourceWriter sw, boolean isEntityDao)
			throws UnableToCompleteException {
		sw.println("@Override");
		// Dao methods must return a parameterized type; its first type argument also types the
		// operation wrappers written on the entity-id path.
		JParameterizedType returnParametrized = method.getReturnType()
				.isParameterized();

		sw.print("public %s %s(",
				returnParametrized.getParameterizedQualifiedSourceName(),
				method.getName());

		boolean containsEntityId = writeParameters(method.getParameters(),
				logger, context, rfDaoGeneratedSimpleClassname, sw);

		sw.print(") {");
		sw.println();

		sw.indent();
		// writeParameters both prints the signature and reports whether an IsEntityId parameter
		// exists, which selects between a direct request call and the proxy-loading chain.
		if (!containsEntityId) {
			// simple method
			writeSimpleDaoMethodBody(method, logger, context, sw);
		} else {
			writeWithEntitiesIdDaoMethodBody(method, logger, context, sw,
					isEntityDao);
		}
		sw.outdent();

		sw.println("}");
	}

	/**
	 * Write method parameters and return true if some parameter is EntityId.
	 */
	private boolean writeParameters(JParameter[] parameters, TreeLogger logger,
			GeneratorContext context, String rfDaoGeneratedSimpleClassname,
			SourceWriter sw) {
		JClassType jClassIsEntityId = context.getTypeOracle().findType(
				IsEntityId.class.getName());

		// check if the parameters contains an IsEntityId
		boolean containsEntityId = false;

		// First pass only classifies; printing waits until it is known whether every parameter
		// must be final.
		for (int i = 0; i < parameters.length; i++) {
			JParameter parameter = parameters[i];
			JClassType jClass = parameter.getType().isClassOrInterface();
			boolean isEntityId = jClass != null
					&& jClass.isAssignableTo(jClassIsEntityId);

			// The name-based fallback runs only while no entity id has been found, since the
			// outcome is already decided once one is found.
			if (!containsEntityId && !isEntityId) {
				isEntityId = patchCheckIsEntityId(logger, jClass,
						jClassIsEntityId);
			}

			containsEntityId |= isEntityId;
		}

		// write parameters
		for (int i = 0; i < parameters.length; i++) {
			if (i != 0) {
				sw.print(", ");
			}
			JParameter parameter = parameters[i];

			// Parameters become final whenever the chain is generated, because the anonymous
			// RFReceiver classes in the body read them and Java requires captured locals to be
			// final or effectively final.
			if (containsEntityId) {
				sw.print("final ");
			}

			sw.print(parameter.getType().getParameterizedQualifiedSourceName());
			sw.print(" ");
			sw.print(parameter.getName());
		}

		return containsEntityId;
	}

	/**
	 * GWT has a bug that the interface hierarchy of {@link IsEntityId} is not
	 * well resolved, thus we will check all super interfaces...
	 * 
	 * @return true if found a {@link IsEntityId}
	 */
	protected boolean patchCheckIsEntityId(TreeLogger logger, JClassType jClass,
			JClassType jClassIsEntityId) {
		boolean isEntityId = false;
		JClassType[] implementedInterfaces = null;

		// Compares qualified source names against each interface returned by
		// getImplementedInterfaces, stopping at the first match; a null type gives false.
		if (jClass != null
				&& (implementedInterfaces = jClass.getImplementedInterfaces()) != null) {
			for (JClassType interfz : implementedInterfaces) {
				if (interfz.getQualifiedSourceName().equals(
						jClassIsEntityId.getQualifiedSourceName())) {
					isEntityId = true;
					if (!bugWarned) {
						logger.log(TreeLogger.WARN, "Bug still continues. Applying patch...", null);
						bugWarned = true;
					}
					break;
				}
			}
		}
		
		return isEntityId;
	}

	/**
	 * Generate the body of the method, delegating directly to the request.
	 */
	private void writeSimpleDaoMethodBody(JMethod method, TreeLogger logger,
			GeneratorContext context, SourceWriter sw)
			throws UnableToCompleteException {
		JParameter[] parameters = method.getParameters();

		// The generated body obtains the mapped request from useProvider and returns the operation
		// wrapper around the call, passing parameters in declaration order, for example
		// "req.find(a,b)".
		DaoMapping daoMapping = getDaoMapping(logger);

		// initialize the generated request class
		sw.println("%s req = this.getRequest(useProvider);",
				daoMapping.request.getName());
		sw.println();

		// call the method
		sw.print("return getRFOperationManagerWrapper(req.%s(",
				method.getName());

		for (int i = 0; i < parameters.length; i++) {
			if (i != 0) {
				sw.print(",");
			}
			JParameter parameter = parameters[i];
			sw.print(parameter.getName());
		}

		sw.println("));", method.getName());
	}

	/**
	 * Process a method in order to find any {@link IsEntityId} on it and write
	 * the {@link EntityProxy} retrieving body.
	 */
	private void writeWithEntitiesIdDaoMethodBody(JMethod method,
			TreeLogger logger, GeneratorContext context, SourceWriter sw,
			boolean isEntityDao) throws UnableToCompleteException {
		JParameterizedType returnParametrized = method.getReturnType()
				.isParameterized();

		// The generated method returns this wrapper at once, typed with the return type's first
		// argument, while the proxy lookups run asynchronously; the real operation is later
		// attached to it through bindTo.
		sw.println(
				"final RFDaoOperationManagerWrapper<%1$s> emptyOm = new RFDaoOperationManagerWrapper<%1$s>();",
				returnParametrized
						.getTypeArgs()[0].getParameterizedQualifiedSourceName());

		// Shared across all recursion levels, this list collects in order the argument names for
		// the final request call, with proxyN in place of the Nth parameter when it is an entity
		// id.
		List<String> finalNames = new ArrayList<String>();
		writeFindProxyBody(0, method, logger, context, sw, finalNames,
				isEntityDao);

		sw.println("return emptyOm;");
	}

	/**
	 * Locate a proxy for a given {@link IsEntityId}.
	 */
	private JType findProxyType(JType paramType, TreeLogger logger)
			throws UnableToCompleteException {
		// get the real proxy type
		for (JClassType entityDao : entityDaos) {
			// Linear search over the entity dao mappings for one whose id type matches the
			// parameter's qualified name; the matching proxy type is what the lookup loads.
			DaoMapping daoInfo = daoMapping.get(entityDao);
			if (daoInfo.id.getQualifiedSourceName().equals(
					paramType.getQualifiedSourceName())) {
				return daoInfo.proxy;
			}
		}

		logger.log(
				TreeLogger.ERROR,
				String.format(
						"In order to able to use the %s entity id class you must annotate an entity dao for it on %s",
						paramType.getSimpleSourceName(),
						rfDataManagerType.getSimpleSourceName()), null);
		throw new UnableToCompleteException();
	}

	/**
	 * Get the entity proxy if {@link IsEntityId} and make the proper call by
	 * writing as much code as needed. if parameter is not an
	 * {@link IsEntityId}, just return it directly.
	 * 
	 * @throws UnableToCompleteException
	 */
	private void writeFindProxyBody(int startBy, JMethod method,
			TreeLogger logger, GeneratorContext ctx, SourceWriter sw,
			List<String> finalNames, boolean isEntityDao)
			throws UnableToCompleteException {
		JClassType jClassIsEntityId = ctx.getTypeOracle().findType(
				IsEntityId.class.getName());

		boolean foundEntityId = false;

		// Each call handles parameters from startBy onward, adding plain names until the first
		// entity id, which gets a receiver whose success method recurses from i + 1, and then
		// breaking. For m(String a, UserId b, OrderId c), receiver1 nests receiver2, and only the
		// innermost level writes the request with names [a, proxy1, proxy2].
		for (int i = startBy; i < method.getParameterTypes().length; i++) {
			JType paramType = method.getParameterTypes()[i];
			JClassType jClassType = paramType.isClassOrInterface();
			boolean isEntityId = jClassType != null
					&& jClassType.isAssignableTo(jClassIsEntityId);

			// foundEntityId starts false at each level and the loop breaks as soon as it turns
			// true, so the fallback runs for every non-entity parameter that is checked.
			if (!foundEntityId && !isEntityId) {
				isEntityId = patchCheckIsEntityId(logger, jClassType,
						jClassIsEntityId);
			}

			foundEntityId |= isEntityId;
			String paramName = method.getParameters()[i].getName();

			if (!foundEntityId) {
				finalNames.add(paramName);

				continue;
			}

			JType proxyType = findProxyType(paramType, logger);

			// For i = 1 the generated names are proxy1Id, receiver1 and the success parameter
			// proxy1, so each level's names stay distinct inside the nested callbacks.
			finalNames.add("proxy" + i);

			// generate the proxy retriever
			sw.println(
					"EntityProxyId<%1$s> proxy%2$dId = (%3$s != null) ? "
							+ "(EntityProxyId<%1$s>) ((%4$s) %3$s).getEntityProxyId() : null;",
					proxyType.getQualifiedSourceName(), i, paramName,
					RFBaseIdImpl.class.getName());
			sw.println();

			// Each entity-dao lookup marks an operation as pending here; the onEnd override
			// generated below ends it.
			if (isEntityDao) {
				sw.println("pendingOpStart();");
			}

			sw.println();
			sw.println(
					"RFReceiver<%1$s> receiver%2$d = new RFReceiver<%1$s>() {",
					proxyType.getQualifiedSourceName(), i);
			if (isEntityDao) {
				sw.println("	@Override");
				sw.println("	public void onEnd(boolean success) {");
				sw.println("		super.onEnd(success);");
				sw.println();
				sw.println("		pendingOpEnd();");
				sw.println("	}");
				sw.println();
			}

			sw.println("	@Override");
			sw.println("	public void success(final %s proxy%d) {",
					proxyType.getQualifiedSourceName(), i);
			// Indentation only shapes the nested generated source, so each indent here is matched
			// by the outdent after the recursive call returns.
			sw.indent();
			sw.indent();
			sw.indent();

			// process next parameter
			writeFindProxyBody(i + 1, method, logger, ctx, sw, finalNames,
					isEntityDao);

			sw.outdent();
			sw.outdent();
			sw.outdent();
			sw.println("	}");
			sw.println("};");
			// A null id skips the server find and calls the receiver's onSuccess with null, so the
			// chain still reaches the request with a null proxy argument.
			sw.println("if (proxy%dId != null) {", i);
			sw.println("	getDataFactory().find(proxy%1$dId).fire(receiver%1$d);",
					i);
			sw.println("} else {");
			sw.println("	receiver%1$d.onSuccess(null);", i);
			sw.println("}");

			// Parameters after this one have already been handled by the recursive call inside the
			// receiver, so the loop must stop here.
			break;
		}

		// Only the level that found no entity id, which is the innermost one, writes the actual
		// request call using all names gathered in finalNames.
		if (!foundEntityId) {
			DaoMapping daoInfo = daoMapping.get(dao);
			JParameterizedType returnParametrized = method.getReturnType()
					.isParameterized();

			sw.println("%s req = getRequest(useProvider);",
					daoInfo.request.getName());
			sw.println();

			sw.print(
					"RFDaoOperationManagerWrapper<%s> om = getRFOperationManagerWrapper(req.%s(",
					returnParametrized.getTypeArgs()[0]
							.getParameterizedQualifiedSourceName(), method
							.getName());

			for (int j = 0; j < finalNames.size(); j++) {
				String parameterName = finalNames.get(j);

				if (j != 0) {
					sw.print(",");
				}
				sw.print(parameterName);
			}

			sw.println("));");
			sw.println();

			// Attaching the real operation to emptyOm lets callers who already hold the returned
			// wrapper see this request's outcome.
			sw.println("om.bindTo(emptyOm);");
		}
	}
}
