/*
 * Resolves and checks the RPC service manager configuration shared by the RPC generators, using
 * static fields that every subclass and instance sees. The first generate call after a reset looks
 * up the manager type. It takes the service factory from the first type argument of the manager's
 * superclass and reads the RpcMapping annotation. It then checks that the annotation's services
 * match the types returned by the factory's methods one to one. Later calls skip this work while
 * the manager is still set, and the base generate always returns null.
 */
package org.torrevio.commons.impl.gwt.rebind.service.rpc.generator;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcMapping;
import org.torrevio.commons.utils.Format;

/**
 * Super class for top-level generators.
 *
 */
abstract class RpcGeneratorBase extends Generator 
{   
    /**
     * All three are static, so a generator created later sees the values the first one resolved.
     */
    protected static JClassType 	rpcServiceManagerType;
    protected static JClassType 	serviceFactoryClass;
    /**
     * reset does not clear this; it is only overwritten when a manager is resolved again.
     */
    protected static RpcMapping.MissingMethodsPolicy 	missingMethodsPolicy;
    
    /**
     * Pairs a service interface with the RPC interface that backs it.
     */
    public static class ServiceMapping
    {
        public JClassType service;
        public JClassType 	rpc;
    }
    
    // [SERVICE_CLASS --> RPC_CLASS]
    protected static final Map<JClassType, ServiceMapping> serviceMapping = new HashMap<JClassType, ServiceMapping>();
    
    protected void reset()
    {
        rpcServiceManagerType = null;
        serviceFactoryClass = null;
        serviceMapping.clear();
    }
    
    @Override
    public String generate( final TreeLogger logger, 
    				        final GeneratorContext context, 
    				        final String typeName )
                                throws UnableToCompleteException 
    {
        TypeOracle typeOracle = context.getTypeOracle();
        assert typeOracle != null;
        
        // The guard is what lets later generators reuse the cached state, ignoring their own
        // typeName for the lookup.
        if ( rpcServiceManagerType == null )
        {
            rpcServiceManagerType = typeOracle.findType( typeName );
            
            if ( rpcServiceManagerType == null )
            {
                logger.log( TreeLogger.ERROR, "Unable to find metadata for type '" + typeName + "'", null );
                throw new UnableToCompleteException();
            }
            
            // Requires a parameterized superclass, for example Base<AppServices>, which makes
            // serviceFactoryClass AppServices.
            JParameterizedType parametrized = rpcServiceManagerType.getSuperclass().isParameterized();
            JClassType [] types = parametrized.getTypeArgs();
            serviceFactoryClass = types[ 0 ]; 
            
            Set<JClassType> servicesFromFactory = getServicesFromFactory();
            
             // get the type mappings
            RpcMapping mapping = rpcServiceManagerType.getAnnotation( RpcMapping.class );
            if ( mapping == null )
            {
                logger.log( TreeLogger.ERROR, 
                			Format.substitute("The class '{0}' must be annotated by the annotation {1}", 
                			typeName, RpcMapping.class),
                			null);
                throw new UnableToCompleteException();
            }
            
            missingMethodsPolicy = mapping.missingMethodsPolicy();
            
            // type and serviceCT come from the same name, so the map key is the service type
            // itself.
            for ( RpcMapping.Service service : mapping.value() ) 
            {
                JClassType type = 
                        typeOracle.findType( service.service().getCanonicalName() );
                
                ServiceMapping serviceMapping = new ServiceMapping();
                
                JClassType serviceCT = typeOracle.findType( service.service().getCanonicalName() );
                JClassType rpcCT = typeOracle.findType( service.rpc().getCanonicalName() );
                serviceMapping.service = serviceCT;
                serviceMapping.rpc = rpcCT;
                
                // Removing from the set also rejects a service listed twice in the annotation,
                // because the second remove finds nothing.
                boolean found = servicesFromFactory.remove(serviceCT);
                if (!found) {
                    logger.log(TreeLogger.ERROR,
                    		   Format.substitute("The service '{0}' was not found in the service factory class {1}", serviceCT.getSimpleSourceName(), serviceFactoryClass.getSimpleSourceName()),
                    		   null);
                    throw new UnableToCompleteException();
                }
                
                RpcGeneratorBase.serviceMapping.put( type, serviceMapping );
            }
            
            // Whatever is left is a factory service with no annotation entry; every one is logged
            // before failing.
            if (!servicesFromFactory.isEmpty()) {
                for (JClassType jclass : servicesFromFactory) {
                    logger.log(TreeLogger.ERROR, Format.substitute("@{0} annotation for {1} service was not found on {2}", RpcMapping.class.getSimpleName(), jclass.getSimpleSourceName(), rpcServiceManagerType.getSimpleSourceName()), null);
                }
                throw new UnableToCompleteException();
            }
        }
        
        return null;
    }

    /**
     * @return all services for this service factory.
     */
    private Set<JClassType> getServicesFromFactory() {
        Set<JClassType> servicesFromFactory = new HashSet<JClassType>();
        // Overridable methods include inherited ones, so services returned by methods of
        // super-interfaces count too.
        for (JMethod method : serviceFactoryClass.getOverridableMethods()) {
        	JClassType returnClass = method.getReturnType().isClassOrInterface();
            servicesFromFactory.add(returnClass);
        }
        return servicesFromFactory;
    }
}
