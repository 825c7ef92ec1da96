/*
 * Generates the concrete RPC service factory, a class named typeName plus "Generated" in the
 * manager's package that extends RpcServiceFactory and implements the factory interface. It relies
 * on the mapping state resolved by the base generate. For each mapped service it writes a field,
 * then a getter that generates the service implementation with RpcServiceGenerator and creates it
 * on first call around the GWT-created async RPC proxy.
 */
package org.torrevio.commons.impl.gwt.rebind.service.rpc.generator;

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
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcServiceFactory;
import org.torrevio.commons.utils.Format;

public class RpcServiceFactoryGenerator extends RpcGeneratorBase 
{
    @Override
    public String generate( final TreeLogger logger, final GeneratorContext context, 
                            final String typeName )
        throws UnableToCompleteException 
    {
        // When a manager is already cached, the base call skips all lookups, so typeName here only
        // names the generated factory.
        super.generate( logger, context, typeName );
        
        String rpcServiceFactoryGeneratedSimpleClassname = typeName + "Generated";
        // For example, typeName "RpcAppServices" with manager package com.app returns
        // "com.app.RpcAppServicesGenerated".
        String rpcServiceGeneratedFullClassname = rpcServiceManagerType.getPackage().getName() 
                                                  + "." + rpcServiceFactoryGeneratedSimpleClassname;
        
        SourceWriter sw = getRpcServiceFactorySourceWriter( logger, context, rpcServiceFactoryGeneratedSimpleClassname );
        
        if ( sw != null )
        {
            sw.println();
            sw.indent();
            
            // One field for each service, named by decapitalizing its simple name, for example
            // UserService gives userService; HashMap order decides the member order.
            for ( JClassType service : serviceMapping.keySet() )
            {
                sw.println( "private %s %s;", service.getQualifiedSourceName(), Format.decapitalize( service.getSimpleSourceName() ) );
            }
            
            sw.println();
            
            writeConstructor(logger, context, sw, rpcServiceFactoryGeneratedSimpleClassname);
            
            sw.println();
            
            for ( JClassType service : serviceMapping.keySet() )
            {
                ServiceMapping serviceMap = serviceMapping.get( service );
                writeServiceGetter( logger, context, sw, serviceMap, missingMethodsPolicy);
            }
            
            sw.outdent();
            
            sw.commit( logger );
        }
        
        return rpcServiceGeneratedFullClassname;
    }

    private void writeConstructor( final TreeLogger logger, final GeneratorContext context, 
    							   final SourceWriter sw, final String rfDaoFactoryGeneratedSimpleClassname) {
        // The constructor passes the queue map and object mapper straight to RpcServiceFactory;
        // Map is written unqualified because it is imported.
        sw.println( "public %s(Map<String, %s> queueRequests, %s objectMapper) {", rfDaoFactoryGeneratedSimpleClassname, CommandQueue.class.getName(),
    			    ServiceObjectManagerMapper.class.getName()); 
        sw.indent();
        sw.println( "super(queueRequests, objectMapper);");
        sw.outdent();
        sw.println( "}" );
    }

    private void writeServiceGetter( final TreeLogger logger, 
                                     final GeneratorContext context, 
                                     final SourceWriter sw,
                                     final ServiceMapping serviceMapping, 
                                     final RpcMapping.MissingMethodsPolicy missingMethodsPolicy) throws UnableToCompleteException 
    {
        // Each service gets its own generator, which follows the shared missing-methods policy.
        RpcServiceGenerator serviceGenerator = new RpcServiceGenerator(serviceMapping.service, missingMethodsPolicy);
        String serviceClassname = serviceMapping.service.getName();
        String serviceAttribute = Format.decapitalize( serviceClassname );
        
        // The implementation is generated under the name "Rpc" plus the service name, and the
        // class name it returns is the one instantiated below.
        String serviceImplClassname = serviceGenerator.generate( logger, context, 
                                                                 Format.substitute("Rpc{0}", serviceClassname ) );
        logger.log( TreeLogger.Type.INFO, "Writting " + serviceImplClassname );
        sw.println( "@Override");
        sw.println( "public %s %s() {", serviceClassname, serviceAttribute );
        sw.indent();
        // Lazy creation: the first call builds the service and later calls return the same
        // instance from the field.
        sw.println("if (this.%s == null) {", serviceAttribute );
        sw.indent();
        // The async type is the RPC interface name plus "Async", for example com.app.UserRpc gives
        // GWT.<com.app.UserRpcAsync>create(com.app.UserRpc.class).
        sw.println("this.%1$s = new %2$s(GWT.<%3$s>create(%4$s.class),this.queueRequests,this.objectMapper);",
                   serviceAttribute, serviceImplClassname, serviceMapping.rpc.getQualifiedSourceName() + "Async", serviceMapping.rpc.getQualifiedSourceName() );
        
        sw.outdent();
        
        sw.println("}");
        sw.println("return this.%s;", serviceAttribute );
        sw.println("}");
        sw.outdent();
    }

    protected SourceWriter getRpcServiceFactorySourceWriter( final TreeLogger logger, 
                                                             final GeneratorContext ctx,
                                                             final String rpcServiceFactoryGeneratedSimpleClassname ) 
    {
        JPackage classPkg = rpcServiceManagerType.getPackage();
        // A manager with no package puts the factory in the default package.
        String packageName = classPkg == null ? "" : classPkg.getName();
        
        // Null when this factory class was already created in this context, in which case generate
        // writes nothing.
        PrintWriter printWriter = ctx.tryCreate( logger, packageName, rpcServiceFactoryGeneratedSimpleClassname );
        
        if ( printWriter == null ) 
            return null;
        else 
        {
            ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory( packageName, rpcServiceFactoryGeneratedSimpleClassname );
            // imports
            String [] imports = new String [] 
            {
               RpcServiceFactory.class .getName(),
               Map.class.getName(),
               serviceFactoryClass.getQualifiedSourceName(),
               GWT.class.getName(), 
               CommandQueue.class.getName()
               
            };
            
            for ( String imp : imports )
            {
                composerFactory.addImport( imp );
            }
            
            // Imports every service and RPC type so the emitted getters can use their names.
            for ( ServiceMapping serviceMap : serviceMapping.values() )
            {
                composerFactory.addImport( serviceMap.service.getQualifiedSourceName() );
                composerFactory.addImport( serviceMap.rpc.getQualifiedSourceName() );
            }
            
            composerFactory.setSuperclass( String.format("%s", RpcServiceFactory.class.getName() ) );
            // Uses getName rather than the qualified name, so the factory's import above is what
            // resolves it.
            composerFactory.addImplementedInterface( serviceFactoryClass.getName() );
            
            return composerFactory.createSourceWriter( ctx, printWriter );
        }
    }
}
