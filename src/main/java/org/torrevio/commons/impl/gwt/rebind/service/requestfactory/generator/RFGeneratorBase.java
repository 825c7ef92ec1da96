/*
 * Builds shared compile-time metadata for GWT RequestFactory generators from the type being
 * rebound. The first call to generate resolves that type and reads its superclass's first two type
 * arguments as the service factory and the request factory. It then checks the @RFMapping service
 * entries against the return types of the factory's methods, one for one, and checks the first
 * declared proxy-wrapper package. All results live in static fields shared by every subclass and
 * instance, so they are built only while rfServiceManagerType is null, and reset() must run before
 * building them again. writeParameters helps subclasses emit method signatures.
 */
package org.torrevio.commons.impl.gwt.rebind.service.requestfactory.generator;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.SourceWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.RFMapping;
import org.torrevio.commons.utils.Format;

abstract class RFGeneratorBase extends Generator {
	
	/**
	 * Pairs a service type with its request type; entries are keyed in serviceMapping by the
	 * service type.
	 */
	public static class ServiceMapping {
		public JClassType service;
		public JClassType request;
	}

	public static class ProxyWrapperMap {
		public WrapType wrapping;
		public String className;
		public JClassType wrappedProxy;
	}

	/**
	 * These static fields are shared by every generator instance of every subclass, so one
	 * generator's results are visible to the next.
	 */
	protected static JClassType rfServiceManagerType;
	protected static JClassType serviceFactoryClass;
	protected static JClassType requestFactoryClass;
	protected static final Map<JClassType, ServiceMapping> serviceMapping=new HashMap<JClassType, RFGeneratorBase.ServiceMapping>();	
	protected static final Map<JClassType, ProxyWrapperMap> proxyWrapperMapping=new HashMap<JClassType, ProxyWrapperMap>();
	protected static boolean useProxyWrapper=false;
	protected static String proxyWrapperGeneratedClassName;
	
	/**
	 * Clears every static field so that the next generate call resolves the metadata from scratch.
	 */
	protected void reset() {
		rfServiceManagerType=null;
		serviceFactoryClass=null;
		requestFactoryClass=null;
		serviceMapping.clear();
		proxyWrapperMapping.clear();
		useProxyWrapper=false;
		proxyWrapperGeneratedClassName=null;
	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		TypeOracle typeOracle=context.getTypeOracle();
		assert (typeOracle != null);
		
		// Only the first call builds the metadata; later calls reuse it whatever typeName they
		// pass.
		if(rfServiceManagerType == null) {
			rfServiceManagerType=typeOracle.findType(typeName);
			if (rfServiceManagerType == null) {
				logger.log(TreeLogger.ERROR, "Unable to find metadata for type '" + typeName + "'", null);
				throw new UnableToCompleteException();
			}
			
			// Assumes the superclass is parameterized, with the service factory as its first type
			// argument and the request factory as its second.
			JParameterizedType parametrized=rfServiceManagerType.getSuperclass().isParameterized();
			
			JClassType[] types=parametrized.getTypeArgs();
			serviceFactoryClass=types[0];
			requestFactoryClass=types[1];
			
			// Each mapped service removes its own entry from this set, so whatever remains
			// afterwards has no annotation entry.
			Set<JClassType> servicesFromFactory = getServicesFromFactory();
			
			//
			// retrieving the mapping annotation on the service manager
			//
			RFMapping mapping=rfServiceManagerType.getAnnotation(RFMapping.class);
			if(mapping == null) {
				logger.log(TreeLogger.ERROR, Format.substitute("The class '{0}' must be annotated by the annotation {1}", typeName, RFMapping.class), null);
				throw new UnableToCompleteException();
			}
			//
			// populate the service mapping
			//
			for (RFMapping.Service service : mapping.services()) {
				JClassType type=typeOracle.findType(service.service().getCanonicalName());
				ServiceMapping serviceMapping=new ServiceMapping();
				JClassType serviceCT=typeOracle.findType(service.service().getCanonicalName());
				JClassType requestCT=typeOracle.findType(service.request().getCanonicalName());
				serviceMapping.service=serviceCT;
				serviceMapping.request=requestCT;
					
				// remove both tests membership and consumes the entry, so a service listed twice
				// in the annotation fails on its second occurrence.
				boolean found=servicesFromFactory.remove(serviceCT);
				if(!found) {
					logger.log(TreeLogger.ERROR, Format.substitute("The service '{0}' was not found in the service factory class {1}", serviceCT.getSimpleSourceName(), serviceFactoryClass.getSimpleSourceName()), null);
					throw new UnableToCompleteException();
				}

				//TODO: verify les services contenu dans la classe 'serviceFactoryClass', 
				//TODO: verify la presence des methodes necessaires pour les services et la request correspondante.
				
				RFGeneratorBase.serviceMapping.put(type, serviceMapping);
			}
			// Every unmapped factory service is logged before failing, so the user sees all of
			// them in one build.
			if(!servicesFromFactory.isEmpty()) {
				for (JClassType jClassType : servicesFromFactory) {
					logger.log(TreeLogger.ERROR, 
							Format.substitute("@{0} annotation for {1} service was not found on {2}", 
							RFMapping.class.getSimpleName(), jClassType.getSimpleSourceName(), rfServiceManagerType.getSimpleSourceName()), null);
				}
				throw new UnableToCompleteException();
			}

			RFMapping.ProxyWrapper proxyWrapper = mapping.proxyWrapper();
			// The check runs only when at least one package name is declared.
			if(proxyWrapper!=null && proxyWrapper.packageNames()!=null && proxyWrapper.packageNames().length>0) {
				for (String packageName : proxyWrapper.packageNames()) {
					JPackage packageType=typeOracle.findPackage(packageName);
					if(packageType == null) {
						logger.log(TreeLogger.ERROR, Format.substitute("The package '{0}' declared on annotation @{1} on {2} service was not found", packageName, RFMapping.ProxyWrapper.class.getSimpleName(), rfServiceManagerType.getSimpleSourceName()), null);
						throw new UnableToCompleteException();
					}
					//TODO: faire le traitement voulu a partir des classes contenues dans le package.
					
					useProxyWrapper=true;
					// only the first declared package is checked
					break;
				}
			}
		}
		
		// Returning null tells GWT that no replacement type was produced; subclasses call this for
		// its side effects and return their own class name.
		return null;
	}

	/**
	 * Collects the return type of each factory method; the set merges duplicates, so two methods
	 * returning the same service count once.
	 */
	private Set<JClassType> getServicesFromFactory() {
		Set<JClassType> servicesFromFactory = new HashSet<JClassType>();
		for (JMethod m : serviceFactoryClass.getMethods()) {
			JClassType returnClass=m.getReturnType().isClassOrInterface();
			servicesFromFactory.add(returnClass);
		}
		return servicesFromFactory;
	}

	/**
	 * Writes a comma-separated "type name" list without parentheses, so (String a, int b) becomes
	 * "java.lang.String a, int b" and an empty array writes nothing.
	 */
	protected void writeParameters(JParameter[] methodParameters, TreeLogger logger, GeneratorContext context, SourceWriter sw) {
		for (int i=0;i<methodParameters.length;i++) {
			if(i!=0)
				sw.print(", ");
			JParameter mp=methodParameters[i];
			sw.print(mp.getType().getParameterizedQualifiedSourceName());
			sw.print(" ");
			sw.print(mp.getName());
		}
	}

}
