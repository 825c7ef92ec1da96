/*
 * Generates a subclass of a RequestFactory service manager type, named with the "Generated"
 * suffix, as a GWT deferred-binding generator. generate first clears the shared base-class state
 * with reset and rebuilds it with the base generate call. It then asks the context for a new
 * source file. Only when that file is new does it go on. It may scan the packages listed on the
 * manager's annotation for proxy types, generating one wrap for each proxy and one for its domain
 * object and recording both in the shared proxyWrapperMapping. It then writes a logger field and a
 * newServiceFactory override, whose factory class comes from RFServiceFactoryGenerator.
 */
package org.torrevio.commons.impl.gwt.rebind.service.requestfactory.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ProxyForName;

import java.io.PrintWriter;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.RFMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.RFServiceManager;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class RFServiceManagerGenerator extends RFGeneratorBase 
{
    /**
     * Appended both to the file name created in getRFManagerSourceWriter and to the class name
     * returned by generate, so the two always agree.
     */
    final static String GENERATED_CLASS_SUFIX = "Generated";
    
    /**
     * Holds the name returned by RFServiceFactoryGenerator, which is written into the return
     * statement of the generated newServiceFactory.
     */
    private String  serviceFactoryGeneratedName;
    
    /**
     * Returns typeName plus the suffix even when no source is written, so later rebinds of the
     * same type resolve to the class made the first time; for example, "com.app.AppManager" gives
     * "com.app.AppManagerGenerated".
     */
    @Override
    public String generate( final TreeLogger logger,
                            final GeneratorContext context, 
                            final String typeName )
        throws UnableToCompleteException 
    {
        // Reset cache.
        reset();

        // Runs after reset, so the base state is rebuilt for this typeName; rfServiceManagerType
        // is dereferenced on the next line and must be set by this point.
        super.generate( logger, context, typeName );
        
        String rfServiceManagerSimpleSourceName = rfServiceManagerType.getSimpleSourceName();
        String rfServiceManagerGeneratedFullClassname = typeName + GENERATED_CLASS_SUFIX;
        
        logger.log(TreeLogger.Type.INFO, Format.substitute( "Generating RequestFactory services for {0} service manager.", 
                rfServiceManagerSimpleSourceName ) );

        SourceWriter sw = getRFManagerSourceWriter(logger, context);
        
        // A null writer means this class was already created in this context, so no wrappers or
        // factory are generated again and only the name is returned.
        if ( sw != null )
        {
            // Runs before the class body is written, so every wrap and the proxy wrapper exist,
            // and proxyWrapperGeneratedClassName is set, before writeServiceFactory starts.
            ensureProxyWrapper( logger, context );
            
            sw.println();
            sw.indent();
            // Emits a logger field keyed on the generated class itself, for example
            // AppManagerGenerated.class; FormatterLogger is imported in getRFManagerSourceWriter
            // for this line.
            sw.println( "private static final FormatterLogger logger = FormatterLogger.getLogger(%s.class);",
                        rfServiceManagerSimpleSourceName + GENERATED_CLASS_SUFIX );
            sw.println();
            
            writeServiceFactory( logger, context, sw );
            
            sw.println();
            
            sw.outdent();
            
            // Nothing is written to the generated file until commit runs; it comes after the final
            // outdent so that the closing brace lines up.
            sw.commit ( logger );
        }
        
        return rfServiceManagerGeneratedFullClassname;
    }

    // logic to create the proxy wrapper 
    private void ensureProxyWrapper( final TreeLogger logger, final GeneratorContext context ) 
            throws UnableToCompleteException 
    {
        // With useProxyWrapper off, no package is scanned and proxyWrapperGeneratedClassName is
        // not assigned here.
        if ( useProxyWrapper )
        {
            TypeOracle typeOracle = context.getTypeOracle();
            
            RFMapping mapping = rfServiceManagerType.getAnnotation(RFMapping.class);
            
            RFMapping.ProxyWrapper proxyWrapper = mapping.proxyWrapper();
            
            // A missing or empty packageNames list skips the scan, but the proxy wrapper class is
            // still generated below.
            if ( proxyWrapper != null && proxyWrapper.packageNames() != null && proxyWrapper.packageNames().length > 0 )
            {
                
                for ( String packageName : proxyWrapper.packageNames() )
                {
                    JPackage packageType = typeOracle.findPackage(packageName);
                    
                    // A package name the type oracle does not know aborts the whole rebind, after
                    // an error naming the package and the manager.
                    if ( packageType == null )
                    {
                        logger.log( TreeLogger.ERROR, 
                                    Format.substitute( "The package \'{0}\' declared on annotation @{1} on {2} service was not found", 
                                    packageName, 
                                    RFMapping.ProxyWrapper.class.getSimpleName(),
                                    rfServiceManagerType.getSimpleSourceName() ), 
                                    null );
                        
                        throw new UnableToCompleteException();
                    }
                    
                    writeDetectedProxiesOnPackage( logger, context, packageType );
                }
            }
            
            // The wrapper's type name is the manager's simple name plus "ProxyWrapper", for
            // example "AppManagerProxyWrapper"; the generated name it returns is kept in shared
            // state.
            proxyWrapperGeneratedClassName = writeProxyWrapper( logger, context, rfServiceManagerType.getSimpleSourceName() );
        }
    }
    
    /**
     * Emits an override of newServiceFactory and generates the factory class it instantiates. The
     * factory is generated in the middle, between the signature and the return line, because the
     * return line needs the generated name.
     */
    private void writeServiceFactory( final TreeLogger  logger, 
                                      final GeneratorContext context,
                                      final SourceWriter sw )
        throws UnableToCompleteException 
    {
        sw.println( "@Override" );
        sw.println( "protected %s newServiceFactory() {",
                    serviceFactoryClass.getSimpleSourceName() );
        
        sw.indent();
        
        // This assert is written into the generated method, not run here; it checks at runtime
        // that the manager was initialized before any factory is built.
        sw.println( "assert this.isInitialized() : \"Service Manager must be initialized\";" );
        
        RFServiceFactoryGenerator serviceGenerator = new RFServiceFactoryGenerator();
        
        // The type name passed on is "RF" plus the factory's name, for example "RFAppServices".
        serviceFactoryGeneratedName = serviceGenerator.generate( logger, 
                                                                 context, 
                                                                 Format.substitute("RF{0}", serviceFactoryClass.getName() ) );
        
        // Passes three manager fields to the generated factory's constructor, so that constructor
        // must accept them in this order.
        sw.println( "return new %s(this.dataFactory, this.queueRequests, this.objectMapper);",
                    serviceFactoryGeneratedName );
        
        sw.outdent();
        
        sw.println( "}" );
    }
    
    protected SourceWriter getRFManagerSourceWriter( final TreeLogger logger, 
                                                     final GeneratorContext ctx )
    {
        JPackage classPkg = rfServiceManagerType.getPackage();
        
        // A type with no package gets the default package, named by an empty string.
        String packageName = classPkg == null ? "" : classPkg.getName();
        
        String generatedClassSimpleName = rfServiceManagerType.getName() + GENERATED_CLASS_SUFIX;
        
        // tryCreate returns null when a type with this name has already been created, which the
        // caller treats as "already generated".
        PrintWriter printWriter = ctx.tryCreate(logger, packageName, generatedClassSimpleName );
        
        if ( printWriter == null )
            return null;
        else 
        {
            ClassSourceFileComposerFactory composerFactory = 
                    new ClassSourceFileComposerFactory( packageName, 
                                                        generatedClassSimpleName );
            // imports
            String [] imports = new String [] 
            {
               RFServiceManager.class.getName(),
               FormatterLogger.class.getName(),
               serviceFactoryClass.getQualifiedSourceName()
            };
            
            for ( String imp : imports )
            {
                composerFactory.addImport( imp );
            }
            
            // The generated class extends the manager, so the emitted newServiceFactory override
            // replaces the manager's own.
            composerFactory.setSuperclass( rfServiceManagerType.getQualifiedSourceName() );
            
            return composerFactory.createSourceWriter( ctx, printWriter );
        }
    }
    
    /**
     * Each type in the package that is assignable to BaseProxy gets a proxy wrap, keyed by the
     * proxy type, and a domain wrap, keyed by its domain type. Both entries point back to the
     * proxy through wrappedProxy.
     */
    private void writeDetectedProxiesOnPackage( final TreeLogger logger, 
                                                final GeneratorContext context, 
                                                final JPackage packageType )
            throws UnableToCompleteException
    {
        TypeOracle typeOracle = context.getTypeOracle();
        
        JClassType baseProxy = typeOracle.findType( BaseProxy.class.getCanonicalName() );
        int count = 0;
        
        for ( JClassType proxyClassType : packageType.getTypes() )
        {
            // Types that are not proxies are skipped silently and are not counted.
            if ( baseProxy.isAssignableFrom( proxyClassType ) )
            {
                // Only proxy keys are checked, so a package listed twice, or a proxy reached
                // twice, aborts the rebind here.
                if ( proxyWrapperMapping.containsKey( proxyClassType ) )
                {
                    logger.log( TreeLogger.ERROR, "Cannot generate a wrapper for the type '" + proxyClassType + "' twice ", 
                                null );
                    
                    throw new UnableToCompleteException();
                }
                
                ProxyWrapperMap proxyWrapMap = new ProxyWrapperMap();
                String proxyWrapGenerated = writeProxyWrap( logger, context, proxyClassType );
                
                proxyWrapMap.wrapping = WrapType.RFProxy;
                proxyWrapMap.className = proxyWrapGenerated;
                proxyWrapMap.wrappedProxy = proxyClassType;
                
                // The proxy entry is stored before its annotations are checked, so a failure below
                // still leaves it in the map until the next reset.
                proxyWrapperMapping.put( proxyClassType, proxyWrapMap );
                
                // ProxyFor names the domain class by Class object and ProxyForName by string; both
                // paths build the same DomainObject entry.
                if ( proxyClassType.isAnnotationPresent( ProxyFor.class) )
                {
                    ProxyFor proxyFor = proxyClassType.getAnnotation( ProxyFor.class );
                    JClassType domainObjectType = typeOracle.findType( proxyFor.value().getName() );
                    
                    // Null here means the domain class is absent from the type oracle, so no
                    // domain wrap can be generated.
                    if ( domainObjectType == null )
                    {
                        logger.log( TreeLogger.ERROR, 
                                    String.format( "Cannot find domain object type '%s' for proxy %s. Probably the domain object resulted into a invalid entity."
                                                   + " Try -logLevel DEBUG in order to find it out.", 
                                    proxyFor.value().getName(), proxyClassType ), 
                                    null );
                        
                        throw new UnableToCompleteException();
                    }
                    
                    ProxyWrapperMap domainWrapMap = new ProxyWrapperMap();
                    String domainWrapGenerated = writeDomainWrap( logger, context, domainObjectType, proxyClassType );
                    domainWrapMap.wrapping = WrapType.DomainObject;
                    domainWrapMap.className = domainWrapGenerated;
                    // wrappedProxy is the proxy even for the domain entry, so a lookup by domain
                    // type still leads to the proxy it maps to.
                    domainWrapMap.wrappedProxy = proxyClassType;
                    
                    logger.log( TreeLogger.INFO, String.format( "Wrapping %s with a %s %s", proxyClassType, 
                                                                domainWrapMap.wrapping,
                                                                domainWrapMap.className ) );
                    
                    // Domain keys are not checked for duplicates, so a second proxy for the same
                    // domain type replaces the earlier domain entry.
                    proxyWrapperMapping.put( domainObjectType, domainWrapMap );
                }
                else if ( proxyClassType.isAnnotationPresent( ProxyForName.class ) )
                {
                    ProxyForName proxyForName = proxyClassType.getAnnotation( ProxyForName.class );
                    JClassType domainObjectType = typeOracle.findType( proxyForName.value() );
                    
                    if ( domainObjectType == null )
                    {
                        logger.log( TreeLogger.ERROR, 
                                    String.format( "Cannot find domain object type '%s' for proxy %s. Probably the domain object resulted into a invalid entity."
                                                  + " Try -logLevel DEBUG in order to find it out.", 
                                    proxyForName.value(), proxyClassType ), 
                                    null );
                        
                        throw new UnableToCompleteException();
                    }
                    
                    ProxyWrapperMap domainWrapMap = new ProxyWrapperMap();
                    String domainWrapGenerated = writeDomainWrap( logger, context, domainObjectType, proxyClassType );
                    domainWrapMap.wrapping = WrapType.DomainObject;
                    domainWrapMap.className = domainWrapGenerated;
                    domainWrapMap.wrappedProxy = proxyClassType;

                    logger.log( TreeLogger.INFO, String.format( "Wrapping %s with a %s %s", proxyClassType, 
                                                                domainWrapMap.wrapping,
                                                                domainWrapMap.className ) );
                    
                    proxyWrapperMapping.put( domainObjectType, domainWrapMap);
                }
                else
                {
                    // A proxy with neither annotation stops the rebind; its proxy wrap has already
                    // been generated by then.
                    logger.log( TreeLogger.ERROR, 
                                "Missing either @ProxyFor or @ProxyForName annotation on type '" + proxyClassType, 
                                null );
                    
                    throw new UnableToCompleteException();
                }
                
                // Counts only proxies whose wraps were all recorded, which is the number reported
                // in the log below.
                count++;
            }
        }
        
        logger.log( TreeLogger.Type.INFO, "Writting wrapper for " + count + " proxies on " + packageType );
    }
    
    // write the auxiliar proxy wrap for each detected proxies
    private String writeProxyWrap( final TreeLogger logger, 
                                   final GeneratorContext context, 
                                   final JClassType proxyType )
        throws UnableToCompleteException 
    {
        logger.log( TreeLogger.Type.DEBUG, "Writting wrapper for " + proxyType );
        
        RFProxyWrapGenerator wrapperGenerator = RFProxyWrapGenerator.forWrappingProxy( proxyType );
        
        // The wrap generator gets the proxy's simple source name as its type name and returns the
        // name of the class it generated.
        return wrapperGenerator.generate( logger, context, proxyType.getSimpleSourceName() );
    }
    
    // write the auxiliar domain wrap for each detected domains
    private String writeDomainWrap( final TreeLogger logger, 
                                    final GeneratorContext context, 
                                    final JClassType domainType, 
                                    final JClassType proxyType )
        throws UnableToCompleteException 
    {
        logger.log( TreeLogger.Type.DEBUG, "Writting wrapper for " + domainType );
        
        RFProxyWrapGenerator wrapperGenerator = RFProxyWrapGenerator.forWrappingDomain( domainType, proxyType );
        
        // The domain wrap is named from the domain type's simple name but is also given the proxy
        // type, so the wrap can refer to both.
        return  wrapperGenerator.generate( logger, context, domainType.getSimpleSourceName() );
    }
    
    // write an auxiliar proxy wrapper
    private String writeProxyWrapper( final TreeLogger logger, 
                                      final GeneratorContext context, 
                                      final String typeName )
        throws UnableToCompleteException 
    {
        RFProxyWrapperGenerator wrapperGenerator = new RFProxyWrapperGenerator();
        
        // A new generator is made for each call, and the class name it returns becomes the shared
        // wrapper name.
        return wrapperGenerator.generate( logger, context, typeName + "ProxyWrapper" );
    }
}
