/*
 * Loads a data manager's DAO setup once per run and checks it. generate reads the manager type,
 * takes the DAO factory and RequestFactory from its superclass, collects the DAOs the factory
 * returns, and resolves each RFMapping entry through map. The results sit in static fields, so
 * subclasses call super.generate and then read them, until reset clears them for another manager.
 */
package org.torrevio.commons.impl.gwt.rebind.dataaccess.requestfactory.generator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.RFMapping;
import org.torrevio.commons.utils.Format;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

/**
 * Base of the DAO generators. The first call reads the data manager being generated: its DAO
 * factory D and RequestFactory F (the type arguments of its direct superclass RFDataManager), the
 * DAOs that D gives, and the {@link RFMapping} that maps each of them to its RequestContext (and,
 * for entity DAOs, to its proxy and id). The state is shared by the chained generators until
 * {@link #reset()}.
 */
public abstract class RFGeneratorBase extends Generator {

	/**
	 * Resolved types of one DAO's mapping; proxy and id stay null for plain DAOs.
	 */
	public static class DaoMapping {
		public JClassType request;
		public JClassType proxy;
		public JClassType id;
	}

	/**
	 * Null means the setup has not run yet; generate checks it to run the setup only once.
	 */
	protected static JClassType rfDataManagerType;
	protected static JClassType daoFactoryClass;
	protected static JClassType requestFactoryClass;
	/**
	 * daos holds every DAO the factory returns, in factory order; entityDaos holds only those
	 * mapped as entity DAOs.
	 */
	protected static final Collection<JClassType> daos = new ArrayList<JClassType>();
	protected static final Collection<JClassType> entityDaos = new ArrayList<JClassType>();
	protected static final Map<JClassType, DaoMapping> daoMapping = new HashMap<JClassType, DaoMapping>();

	protected void reset() {
		rfDataManagerType = null;
		daoFactoryClass = null;
		requestFactoryClass = null;
		daos.clear();
		entityDaos.clear();
		daoMapping.clear();
	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		// Later calls reuse the first manager's data, even for another typeName, until reset.
		if (rfDataManagerType == null) {
			TypeOracle typeOracle = context.getTypeOracle();
			rfDataManagerType = typeOracle.findType(typeName);
			if (rfDataManagerType == null) {
				logger.log(TreeLogger.ERROR, "Unable to find metadata for type '" + typeName + "'", null);
				throw new UnableToCompleteException();
			}
			// Type arguments are taken by position: index 0 is the DAO factory and index 1 is the
			// RequestFactory.
			JParameterizedType parametrized = rfDataManagerType.getSuperclass().isParameterized();
			daoFactoryClass = parametrized.getTypeArgs()[0];
			requestFactoryClass = parametrized.getTypeArgs()[1];
			// A LinkedHashSet keeps the factory's method order and gives one entry for a DAO
			// returned by several methods. A primitive return adds null.
			Set<JClassType> unmapped = new LinkedHashSet<JClassType>();
			for (JMethod method : daoFactoryClass.getOverridableMethods()) {
				unmapped.add(method.getReturnType().isClassOrInterface());
			}
			// The DAOs are copied here, before map removes the mapped ones from unmapped.
			daos.addAll(unmapped);

			RFMapping mapping = rfDataManagerType.getAnnotation(RFMapping.class);
			if (mapping == null) {
				logger.log(TreeLogger.ERROR, Format.substitute("The class '{0}' must be annotated by the annotation {1}", typeName, RFMapping.class), null);
				throw new UnableToCompleteException();
			}
			for (RFMapping.Dao dao : mapping.plainDaos()) {
				map(logger, typeOracle, unmapped, dao.dao(), dao.request(), null, null);
			}
			for (RFMapping.EntityDao dao : mapping.entityDaos()) {
				entityDaos.add(map(logger, typeOracle, unmapped, dao.entityDao(), dao.request(), dao.proxy(), dao.id()));
			}
			// Each unmapped DAO is logged before failing, so they are all reported in one run.
			if (!unmapped.isEmpty()) {
				for (JClassType dao : unmapped) {
					logger.log(TreeLogger.ERROR, Format.substitute("@{0} annotation for {1} dao was not found on {2}", RFMapping.class.getSimpleName(),
							dao.getSimpleSourceName(), rfDataManagerType.getSimpleSourceName()), null);
				}
				throw new UnableToCompleteException();
			}
		}
		return null;
	}

	private JClassType map(TreeLogger logger, TypeOracle typeOracle, Set<JClassType> unmapped, Class<?> dao, Class<?> request, Class<?> proxy,
			Class<?> id) throws UnableToCompleteException {
		JClassType daoType = typeOracle.findType(dao.getCanonicalName());
		// Remove returns false for a DAO that the factory does not give, or that is mapped a
		// second time. For example, the same DAO listed in both plainDaos and entityDaos fails on
		// its entityDaos entry.
		if (!unmapped.remove(daoType)) {
			logger.log(TreeLogger.ERROR, Format.substitute("The dao '{0}' was not found in the dao factory class {1}", dao.getSimpleName(),
					daoFactoryClass.getSimpleSourceName()), null);
			throw new UnableToCompleteException();
		}
		DaoMapping mapping = new DaoMapping();
		mapping.request = typeOracle.findType(request.getCanonicalName());
		// Plain DAOs are mapped with null proxy and null id.
		mapping.proxy = proxy != null ? typeOracle.findType(proxy.getCanonicalName()) : null;
		mapping.id = id != null ? typeOracle.findType(id.getCanonicalName()) : null;
		daoMapping.put(daoType, mapping);
		return daoType;
	}
}
