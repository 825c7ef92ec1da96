/*
 * Shared first stage of the mock generators. It resolves the mock service manager type, its
 * service factory interface and the MockMapping annotation. It checks that the annotation and the
 * factory list exactly the same services, and stores the result in static fields. Because the
 * fields are static, every subclass instance sees the same data; generate fills them only while
 * the manager type is null, and reset() clears them so another manager can be processed.
 * Subclasses call super.generate first and then read the fields; the base writes no code and
 * returns null.
 */
package org.torrevio.commons.impl.gwt.rebind.service.mock.generator;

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

import org.torrevio.commons.impl.gwt.integration.client.service.mock.MockMapping;
import org.torrevio.commons.utils.Format;

abstract class MockGeneratorBase extends Generator
{
    /**
     * Pairs a service interface with the type that provides its mock implementation.
     */
    public static class ServiceMapping
    {
        public JClassType service;
        public JClassType mockImpl;
    }

    protected static JClassType mockImplServiceManagerType;
    protected static JClassType serviceFactoryClass;
    protected final static Map<JClassType, ServiceMapping> serviceMapping = new HashMap<JClassType, ServiceMapping>();
    protected static MockMapping.MissingMethodsPolicy missingMethodsPolicy;

    protected void reset()
    {
        mockImplServiceManagerType = null;
        serviceFactoryClass = null;
        serviceMapping.clear();
    }

    @Override
    public String generate(final TreeLogger logger, final GeneratorContext context, final String typeName) throws UnableToCompleteException
    {
        final TypeOracle typeOracle = context.getTypeOracle();
        assert typeOracle != null;
        // Later calls skip all lookup and validation and keep the data from the first manager.
        if (mockImplServiceManagerType == null)
        {
            mockImplServiceManagerType = typeOracle.findType(typeName);
            if (mockImplServiceManagerType == null)
            {
                logger.log(TreeLogger.ERROR, "Unable to find metadata for type '" + typeName + "'", null);
                throw new UnableToCompleteException();
            }

            // The first type argument of the manager's generic superclass is the service factory
            // interface.
            final JParameterizedType parametrized = mockImplServiceManagerType.getSuperclass().isParameterized();
            final JClassType[] types = parametrized.getTypeArgs();
            serviceFactoryClass = types[0];

            // Starts with the return type of each factory method; each annotated service is
            // removed, so whatever is left has no mapping.
            final Set<JClassType> servicesFromFactory = getServicesFromFactory();

            final MockMapping mapping = mockImplServiceManagerType.getAnnotation(MockMapping.class);
            if (mapping == null)
            {
                logger.log(TreeLogger.ERROR, Format.substitute("The class '{0}' must be annotated by the annotation {1}", typeName, MockMapping.class), null);
                throw new UnableToCompleteException();
            }
            missingMethodsPolicy = mapping.missingMethodsPolicy();
            final MockMapping.Service[] services = mapping.services();
            for (final MockMapping.Service service : services)
            {
                final JClassType type = typeOracle.findType(service.service().getCanonicalName());
                final ServiceMapping serviceMapping = new ServiceMapping();
                final JClassType serviceCT = typeOracle.findType(service.service().getCanonicalName());
                final JClassType mockCT = typeOracle.findType(service.mockImpl().getCanonicalName());
                serviceMapping.service = serviceCT;
                serviceMapping.mockImpl = mockCT;
                // False when the service is not returned by any factory method or was already
                // removed, so listing one service twice in the annotation also fails.
                final boolean found = servicesFromFactory.remove(serviceCT);
                if (!found)
                {
                    logger.log(TreeLogger.ERROR, Format.substitute("The service '{0}' was not found in the service factory class {1}", serviceCT.getSimpleSourceName(),
                            serviceFactoryClass.getSimpleSourceName()), null);
                    throw new UnableToCompleteException();
                }
                MockGeneratorBase.serviceMapping.put(type, serviceMapping);
            }
            // Every unmapped service is logged before compilation stops, rather than only the
            // first.
            if (!servicesFromFactory.isEmpty())
            {
                for (final JClassType jclass : servicesFromFactory)
                {
                    logger.log(TreeLogger.ERROR, Format.substitute("@{0} annotation for {1} service was not found on {2}", MockMapping.class.getSimpleName(),
                            jclass.getSimpleSourceName(), mockImplServiceManagerType.getSimpleSourceName()), null);
                }
                throw new UnableToCompleteException();
            }
        }
        return null;
    }

    private Set<JClassType> getServicesFromFactory()
    {
        final Set<JClassType> servicesFromFactory = new HashSet<JClassType>();

        // getOverridableMethods includes inherited methods, so services declared in a
        // super-interface of the factory are counted as well.
        for (final JMethod method : serviceFactoryClass.getOverridableMethods())
        {
            final JClassType returnClass = method.getReturnType().isClassOrInterface();
            servicesFromFactory.add(returnClass);
        }
        return servicesFromFactory;
    }
}
