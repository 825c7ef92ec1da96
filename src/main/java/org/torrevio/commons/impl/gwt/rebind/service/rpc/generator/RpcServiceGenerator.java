/*
 * Generates, at GWT compile time, the client-side source of a class that implements one service
 * interface by passing each of its methods on to the matching method of a GWT-RPC async interface.
 * generate builds the class name from the requested type name. writeService then opens a source
 * writer, emits a constructor, one method per service method and a newObjectManager override, and
 * commits the file. Each service method is paired with an RPC method by name, parameter count and
 * exact parameter types. When no RPC method shares its name, the missing-methods policy decides
 * whether to fail compilation or emit a stub that throws or returns null. The RPC interface comes
 * from a static mapping keyed by the service type, and rpcServiceManagerType and
 * serviceFactoryClass are inherited fields that this class only reads.
 */
package org.torrevio.commons.impl.gwt.rebind.service.rpc.generator;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.TreeLogger.Type;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JConstructor;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.flowcontrol.common.Receiver;
import org.torrevio.commons.impl.gwt.integration.client.dataaccess.requestfactory.rebind.internal.RFBaseIdImpl;
import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.SimpleServiceOperationManagerWrapper;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.RpcMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcBaseService;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.rpc.rebind.internal.RpcServiceObjectManager;
import org.torrevio.commons.integration.common.RequestManager;
import org.torrevio.commons.integration.service.ServiceObjectManager;
import org.torrevio.commons.utils.Format;

/**
 * This generator created a client-side service based in a GWT-Rpc service that gives all the functionality
 * described in <code>ServiceOperationManager</code>. For each method defined for a service interface a method
 * will be created in this generated service.
 * </p>
 * In Each method the <code>ServiceOperationManager</code> will be instantiated and configured, some of its
 * fields will be used for the GWT-RPC's <code>AsyncCallback</code> methos and finally the GWT-RPC method will
 * be called through the <code>ScheduledCommand</code> interface ({@link com.google.gwt.core.client.Scheduler}).
 * Also a queue management will be handled for those <code>ServiceOperationManager</code> which configures a non
 * <code>null</code> value on <code>queueName</code> field.
 * </p>
 * This generator will take the <code>MissingMethodsPolicy</code> attribute to evalute what to do when a service
 * method has not corresponding method defined in the GWT-Rpc (matched by method name and parameter types and
 * lengths) in the GWT-Rpc that contain the real remote operation implementation.
 * </p>
 */
public class RpcServiceGenerator extends RpcGeneratorBase {


    /**
     * Service interface whose methods the generated class implements; it is also the key for the
     * RPC mapping lookup and the source of the types scanned for newObjectManager.
     */
    private JClassType service;
    /**
     * Decides what is generated when a service method has no RPC method of the same name; with
     * COMPILATION_ERROR such a method makes generation fail.
     */
    private RpcMapping.MissingMethodsPolicy missingMethodsPolicy;


    /**
     * One generator instance serves exactly one service interface and one policy, both fixed here.
     */
    public RpcServiceGenerator(JClassType service, RpcMapping.MissingMethodsPolicy missingMethodsPolicy) {
        this.service = service;
        this.missingMethodsPolicy = missingMethodsPolicy;
    }


    @Override
    public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
        // super.generate runs first, before rpcServiceManagerType is read below.
        super.generate(logger, context, typeName);

        // Example: a typeName of FooService with a manager type in package a.b gives the simple
        // name FooServiceGenerated and the returned name a.b.FooServiceGenerated; the suffix
        // constant is shared with RpcServiceManagerGenerator.
        String rpcServiceGeneratedSimpleClassname = typeName + RpcServiceManagerGenerator.GENERATED_CLASS_SUFIX;
        String rpcServiceGeneratedFullClassname = rpcServiceManagerType.getPackage().getName() + "." + rpcServiceGeneratedSimpleClassname;

        logger.log(Type.INFO, Format.substitute("Generating service {0}...", rpcServiceGeneratedSimpleClassname));

        // The name is returned even when writeService writes nothing because the class already
        // exists, so repeated requests for the same type resolve to the one generated class.
        writeService(logger, context, rpcServiceGeneratedSimpleClassname);

        return rpcServiceGeneratedFullClassname;
    }

    protected void writeService(TreeLogger logger, GeneratorContext context, String rpcServiceGeneratedSimpleClassname) throws UnableToCompleteException {


        SourceWriter sw = getRpcServiceSourceWriter(logger, context, rpcServiceGeneratedSimpleClassname);

        // A null writer means tryCreate found the type already generated in this compilation, so
        // nothing is written again.
        if (sw != null) {


            // Aborts with UnableToCompleteException when the service has no RPC mapping.
            ServiceMapping serviceMapping = getServiceMapping(logger);

            // Constructor
            sw.println("public %s(%s rpc, Map<String, %s> queueRequests,%s objectMapper) {", rpcServiceGeneratedSimpleClassname, serviceMapping.rpc.getQualifiedSourceName() + "Async",
                    CommandQueue.class.getName(), ServiceObjectManagerMapper.class.getName());
            // The generated constructor takes the async RPC proxy, the map from queue name to
            // CommandQueue and the object mapper, and hands all three unchanged to RpcBaseService.
            sw.println("\tsuper(rpc, queueRequests,objectMapper);");
            sw.println("}");
            sw.println();

            // Methods
            Set<JMethod> gwtRpcMethods = new HashSet<JMethod>(Arrays.asList(serviceMapping.rpc.getMethods()));
            // One method is written per service method, because the generated class implements the
            // service interface.
            for (JMethod method : service.getMethods()) {

                // nullWhenMissing is true for every policy except COMPILATION_ERROR, but it only
                // covers the case where no RPC method has the name; a name match with a wrong
                // parameter count or wrong types always aborts generation.
                JMethod gwtRpcMethod = findGWTRpcMethod(method, gwtRpcMethods, missingMethodsPolicy != RpcMapping.MissingMethodsPolicy.COMPILATION_ERROR, logger);

                // Reached only when no RPC method shares the service method's name and the policy
                // is not COMPILATION_ERROR, since otherwise findGWTRpcMethod throws.
                if (gwtRpcMethod == null) {
                    // Apply missing methods policy.
                    switch (missingMethodsPolicy) {
                        case RUNTIME_ERROR:
                            writeRuntimeErrorServiceMethod(method, logger, context, rpcServiceGeneratedSimpleClassname, sw);
                            break;
                        case NULL_RETURN:
                            writeNullReturnServiceMethod(method, logger, context, rpcServiceGeneratedSimpleClassname, sw);
                            break;

                        default:
                    }

                } else {
                    // Standard Service method
                    writeServiceMethod(method, logger, context, rpcServiceGeneratedSimpleClassname, sw);
                }
            }

            // Must come after the method loop and before commit, which finishes the file.
            writeNewObjectManager(logger, context, sw);

            // commit closes the class and hands the file to the GeneratorContext; nothing may be
            // written to sw after it.
            sw.commit(logger);

        }

    }

    /**
     * Emits newObjectManager, which returns an anonymous RpcServiceObjectManager. Its
     * create(className) instantiates one of the concrete classes used in the service's signatures,
     * registers the instance with objectMapper and returns it. A name matching none of those
     * classes ends in an IllegalArgumentException at run time. A matching class without a public
     * no-arg constructor throws UnsupportedOperationException instead.
     */
    private void writeNewObjectManager(TreeLogger logger, GeneratorContext context, SourceWriter sw) throws UnableToCompleteException {
        sw.println("@Override");
        sw.println("public ServiceObjectManager newObjectManager() {");
        sw.indent();

        sw.println("return new %s(objectMapper, this) {", RpcServiceObjectManager.class.getName());
        sw.indent();
        {
            sw.println("@Override");
            sw.println("public <T, V extends T> T create(String className) {",serviceFactoryClass.getSimpleSourceName());
            sw.indent();
            {
                sw.println("T value = null;");

                // Candidates come from the return type argument and the parameter types of every
                // service method, including nested type arguments.
                Set<JClassType> usedClasses = inspectInstantiableUsedClassesByServices();

                for (JClassType classType : usedClasses) {
                    // Beyond the filter in addCandidate, this drops abstract classes, enums,
                    // interfaces and types whose package name starts with java.lang, so String or
                    // Integer never get a branch.
                    if (!classType.isAbstract() && classType.isEnum() == null && classType.isInterface() == null && !classType.getPackage().getName().startsWith("java.lang")) {
                        sw.println();

                        sw.indent();
                        {
                            // Matching is by suffix, so the qualified source name itself or any
                            // longer name ending in it selects this branch; the branches are
                            // independent ifs, not an else chain.
                            sw.println("if (className.endsWith(\"" + classType.getQualifiedSourceName() + "\")) {");
                            sw.indent();
                            {


                                // Without a public no-arg constructor, the branch emits a throw
                                // instead of a new expression, so the generated code still
                                // compiles and fails only when that name is requested.
                                JConstructor constructor = classType.findConstructor(new JType[0]);
                                if (constructor != null && constructor.isPublic()) {
                                    sw.println("value = (T) new " + classType.getQualifiedSourceName() + "( );");
                                } else {
                                    sw.println("throw new %s(\"The class %s is not default instantiable\");",UnsupportedOperationException.class.getName(),
                                            classType.getQualifiedSourceName());
                                }
                            }
                            sw.outdent();
                            sw.println("}");
                        }
                        sw.outdent();
                        sw.println();
                    }
                }

                sw.indent();
                {
                    // value stays null when no branch matched, which leads to the
                    // IllegalArgumentException below.
                    sw.println("if(value!=null) {");
                    sw.indent();
                    {
                        // Each created object is registered with this object manager through
                        // objectMapper before it is returned.
                        sw.println("objectMapper.registerObjectManager(value, this);");
                        sw.println();
                        sw.println("return value;");
                    }
                    sw.outdent();
                    sw.println("}");

                    sw.println("throw new %s(\"The class \" + className + \" cannot be instantiated because is not used in any referenced service\");", IllegalArgumentException.class.getName());
                }
                sw.outdent();

            }
            sw.outdent();
            sw.println("}");

        }
        sw.outdent();
        sw.println("};");

        // The two outdents and the brace close the newObjectManager method itself; the class's
        // closing brace is left to commit.
        sw.outdent();
        sw.outdent();
        sw.println("}");
    }

    /**
     * Returns null when tryCreate reports that the type already exists. Otherwise it prepares a
     * class in rpcServiceManagerType's package (the default package when there is none) that
     * extends RpcBaseService, parameterized with the RPC async interface, and implements the
     * service interface.
     */
    private SourceWriter getRpcServiceSourceWriter(TreeLogger logger, GeneratorContext ctx, String rpcServiceGeneratedSimpleClassname) throws UnableToCompleteException {

    // Generate class source code
    JPackage classPkg = rpcServiceManagerType.getPackage();
    String packageName = classPkg == null ? "" : classPkg.getName();

    PrintWriter printWriter = ctx.tryCreate(logger, packageName, rpcServiceGeneratedSimpleClassname);
    if (printWriter == null) {
        return null;
    }

    ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName, rpcServiceGeneratedSimpleClassname);

    // These imports let the emitted code use simple names such as Scheduler, AsyncCallback,
    // RequestManager and SimpleServiceOperationManagerWrapper in every method body.
    final String[] imports = {
            RpcServiceFactory.class.getName(),
            Map.class.getName(),
            CommandQueue.class.getName(),
            serviceFactoryClass.getQualifiedSourceName(),
            SimpleServiceOperationManagerWrapper.class.getName(),
            RFBaseIdImpl.class.getName(),
            ServiceObjectManagerMapper.class.getName(),
            ServiceObjectManager.class.getName(),
            Receiver.class.getName(),
            Scheduler.class.getName(),
            ServiceObjectManagerMapper.class.getName(),
            RequestManager.class.getName(),
            AsyncCallback.class.getName()
    };

    for (String imp : imports) {
        composerFactory.addImport(imp);
    }

    ServiceMapping serviceMapping = getServiceMapping(logger);

    // The async interface name is the RPC interface's qualified name plus Async, following
    // GWT-RPC's naming convention; for example a.b.FooRpc gives RpcBaseService<a.b.FooRpcAsync>.
    composerFactory.setSuperclass(String.format("%s<%s>", RpcBaseService.class.getName(), serviceMapping.rpc.getQualifiedSourceName() + "Async"));
    composerFactory.addImport(serviceMapping.rpc.getQualifiedSourceName());

    // Implementing the service interface is what requires the generated class to provide a method
    // for every service method.
    composerFactory.addImplementedInterface(service.getQualifiedSourceName());

    return composerFactory.createSourceWriter(ctx, printWriter);
}

    /**
     * Looks up the static mapping by this generator's service type; a missing entry is logged as
     * an error and aborts generation, so callers never receive null.
     */
    protected ServiceMapping getServiceMapping(TreeLogger logger) throws UnableToCompleteException {
        ServiceMapping serviceMapping = RpcGeneratorBase.serviceMapping.get(service);
        if (serviceMapping == null) {
            logger.log(Type.ERROR, Format.substitute("There is no mapping for the service '{0}' on the class {1}", service, rpcServiceManagerType), null);
            throw new UnableToCompleteException();
        }
        return serviceMapping;
    }

    /**
     * Emits a method with the service method's signature whose body throws
     * UnsupportedOperationException on every call, so the class compiles but the call fails at run
     * time.
     */
    private void writeRuntimeErrorServiceMethod(JMethod method, TreeLogger logger, GeneratorContext context, String rpcServiceGeneratedSimpleClassname, SourceWriter sw) {

        // The return type must be parameterized; its first type argument T gives the
        // RequestManager<T> return type, e.g. RequestManager<Person> for a method declared with
        // Person as that argument.
        final JParameterizedType returnParametrized = method.getReturnType().isParameterized();

        sw.print("public RequestManager<%s> %s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
        writeParameters(true, method.getParameters(), logger, context, rpcServiceGeneratedSimpleClassname, sw);
        sw.println(") {");

        sw.println();
        sw.println("\tthrow new %s(\"This method has not been implemented for this service.\");", UnsupportedOperationException.class.getName());
        sw.println("}");
    }

    /**
     * Same signature as the runtime-error stub, but the body returns null, so no RequestManager is
     * handed back and no RPC is sent.
     */
    private void writeNullReturnServiceMethod(JMethod method, TreeLogger logger, GeneratorContext context, String rpcServiceGeneratedSimpleClassname, SourceWriter sw) {

        final JParameterizedType returnParametrized = method.getReturnType().isParameterized();
        sw.print("public RequestManager<%s> %s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
        writeParameters(true, method.getParameters(), logger, context, rpcServiceGeneratedSimpleClassname, sw);
        sw.println(") {");

        sw.println();
        sw.println("\treturn null;");
        sw.println("}");
    }

    /**
     * Emits the delegating method: it creates a SimpleServiceOperationManagerWrapper om, builds
     * two scheduled commands around the RPC call, schedules them with scheduleFinally and returns
     * om to the caller at once.
     */
    private void writeServiceMethod(JMethod method, TreeLogger logger, GeneratorContext context, String rpcServiceGeneratedSimpleClassname, SourceWriter sw) throws UnableToCompleteException {
        {

            final JParameterizedType returnParametrized = method.getReturnType().isParameterized();

            sw.print("public RequestManager<%s> %s(", returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName(), method.getName());
            writeParameters(true, method.getParameters(), logger, context, rpcServiceGeneratedSimpleClassname, sw);
            sw.println(") {");
            sw.println();

            // om is final so the anonymous command and callback classes in the generated code can
            // capture it; its trigger and queue name are read only when the commands run.
            sw.println("\tfinal %1$s<%2$s> om = new %1$s<%2$s>();",
                    SimpleServiceOperationManagerWrapper.class.getSimpleName(),
                    returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName());
            sw.println();


            sw.println("\tfinal Scheduler.ScheduledCommand fireRpcMethod = new Scheduler.ScheduledCommand() {");
            sw.println();
            sw.println("\t\t@Override");
            sw.println("\t\tpublic void execute() {");
            {
                // The trigger, if one is set, is told the operation begins just before the RPC is
                // sent.
                sw.println("\t\t\tif (om.getOperaTrigger() != null) {");
                sw.println("\t\t\t\tom.getOperaTrigger().operationBeginning();");
                sw.println("\t\t\t}");
                sw.println();
                // Arguments are written without types and in declaration order, which works
                // because the RPC method matched the same parameter list; the AsyncCallback goes
                // last.
                sw.print("\t\t\trpc.%s(", method.getName());
                writeParameters(false, method.getParameters(), logger, context, rpcServiceGeneratedSimpleClassname, sw);

                // A comma goes before the callback only when there are arguments: foo(a, b)
                // becomes rpc.foo(a, b, new AsyncCallback...) and bar() becomes rpc.bar(new
                // AsyncCallback...).
                if (method.getParameters().length > 0) {
                    sw.println("\t\t\t\t\t\t, ");
                }

                sw.println("\t\t\t\t\t\t\tnew AsyncCallback<%s>() {",
                        returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName());
                sw.println();
                {
                    sw.println("\t\t\t\t@Override");
                    sw.println("\t\t\t\tpublic void onSuccess(%s result) {",
                            returnParametrized.getTypeArgs()[0].getParameterizedQualifiedSourceName());
                    // handleSuccess and handleFail are not declared in the generated class, so
                    // they come from RpcBaseService, and both receive om to complete the
                    // operation.
                    sw.println("\t\t\t\t\thandleSuccess(om, result);");
                    sw.println("\t\t\t\t}");
                    sw.println();

                    sw.println("\t\t\t\t@Override");
                    sw.println("\t\t\t\tpublic void onFailure(Throwable caught) {");
                    sw.println("\t\t\t\t\thandleFail(om, caught);");
                    sw.println("\t\t\t\t}");
                    sw.println();
                }
                sw.println("\t\t\t});");
            }
            sw.println("\t\t}");

            sw.println("\t};");
            sw.println();


            // fireOrQueue decides at execution time: with a null or empty queue name the RPC fires
            // at once, otherwise it goes to the inherited fireOrQueue under that queue name.
            sw.println("\tScheduler.ScheduledCommand fireOrQueue = new Scheduler.ScheduledCommand() {");
            sw.println();
            sw.println("\t\t@Override");
            sw.println("\t\tpublic void execute() {");
            {
                sw.println("\t\t\tif(om.getQueueName()==null || om.getQueueName().isEmpty()) {");
                sw.println("\t\t\t\tfireRpcMethod.execute();");
                sw.println("\t\t\t} else {");
                sw.println("\t\t\t\tfireOrQueue(om.getQueueName(),fireRpcMethod);");
                sw.println("\t\t\t}");
            }
            sw.println("\t\t}");
            sw.println("\t};");

            sw.println();

            // scheduleFinally defers the commands until the current code finishes, so a queue name
            // or trigger that the caller sets on the returned om right away is still applied.
            sw.println("\tScheduler.get().scheduleFinally(fireOrQueue);");

            sw.println();
            sw.println("\treturn om;");
        }
        sw.println("}");
    }


    /**
     * Writes a comma-separated parameter list. With writeTypes it emits declarations such as final
     * java.lang.String name, final int count, and final lets the anonymous classes capture them.
     * Otherwise it emits only the names, as in name, count.
     */
    private void writeParameters(boolean writeTypes, JParameter[] parameters, TreeLogger logger, GeneratorContext context, String rpcServiceGeneratedSimpleClassname, SourceWriter sw) {
        for (int i = 0; i < parameters.length; i++) {

            if (i != 0) {
                sw.print(", ");
            }

            final JParameter parameter = parameters[i];
            if (writeTypes) {
                sw.print("final ");
                sw.print(parameter.getType().getParameterizedQualifiedSourceName());
                sw.print(" ");
            }
            sw.print(parameter.getName());
        }
    }


    /**
     * Collects candidate classes from each service method's first return type argument and from
     * every parameter type; duplicates collapse in the set. Example: a method returning
     * RequestManager<List<Person>> adds Person but not the List interface.
     */
    protected Set<JClassType> inspectInstantiableUsedClassesByServices() {

        Set<JClassType> classes = new HashSet<JClassType>();

        for (final JMethod method : service.getMethods()) {

            // Assumes every service method's return type is parameterized, as the method writers
            // do.
            final JClassType returnParam = method.getReturnType().isParameterized().getTypeArgs()[0];
            addCandidate(classes, returnParam);

            for (JType type : method.getParameterTypes()) {
                addCandidate(classes, type);
            }
        }

        return classes;
    }

    /**
     * Adds a type only if it is a default-instantiable class whose no-arg constructor, when found,
     * is public. It then recurses into the type arguments, so Map<String, Address> can contribute
     * Address and String even though Map itself is an interface. Primitives give null from
     * isClassOrInterface and are skipped.
     */
    private void addCandidate(Set<JClassType> candidates, JType type) {
        JClassType clazz = type.isClassOrInterface();
        if (clazz != null) {
            JConstructor defaultConstructor = clazz.findConstructor(new JType[0]);
            if((clazz.isClass()!=null && clazz.isDefaultInstantiable()) &&
                    (defaultConstructor==null ||  defaultConstructor.isPublic())) {
                candidates.add(clazz);
            }

            if (clazz.isParameterized() != null) {
                JParameterizedType parametrized = clazz.isParameterized();
                for (JClassType typeArg : parametrized.getTypeArgs()) {
                    addCandidate(candidates, typeArg);
                }
            }
        }
    }

    /**
     * Returns the first RPC method with the same name, the same parameter count and equal
     * parameter types at each position. It returns null only when no RPC method shares the name
     * and nullWhenMissing is true. Every other miss logs the most specific failure and throws.
     */
    private JMethod findGWTRpcMethod(JMethod serviceMethod, Set<JMethod> gwtRpcMethods, boolean nullWhenMissing, TreeLogger logger) throws UnableToCompleteException {
        StringBuffer allMethodNames = new StringBuffer();

        String serviceMethodName = serviceMethod.getName();
        int serviceParameterCount = serviceMethod.getParameters().length;

        // The flags build up over all overloads: found if any name matches, parameterCountMatch if
        // any same-name overload has the same count. A full type match returns at once, so
        // reaching the end with parameterCountMatch true means the types differed.
        boolean found = false;
        boolean parameterCountMatch = false;
        boolean parameterTypesMatch = false;
        for (JMethod gwtRpcMethod : gwtRpcMethods) {
            String gwtRpcMethodName = gwtRpcMethod.getName();
            int gwtRpcParameterCount = gwtRpcMethod.getParameters().length;

            if (gwtRpcMethodName.equals(serviceMethodName)) {
                found = true;

                // Match parameters count
                if (serviceParameterCount == gwtRpcParameterCount) {
                    parameterCountMatch = true;
                    JParameter serviceParameters[] = serviceMethod.getParameters();
                    JParameter requestParameters[] = gwtRpcMethod.getParameters();

                    parameterTypesMatch = true;
                    for (int i = 0; i < serviceParameterCount; i++) {
                        JParameter serviceParameter = serviceParameters[i];
                        JParameter requestParameter = requestParameters[i];
                        JType requestParameterType = requestParameter.getType();
                        JType serviceParameterType = serviceParameter.getType();

                        // Types must be equal exactly; for example a service parameter of
                        // List<String> does not match an RPC parameter of ArrayList<String>.
                        if (!serviceParameterType.equals(requestParameterType)) {
                            parameterTypesMatch = false;
                            break;
                        }
                    }

                    if (parameterTypesMatch) {
                        return gwtRpcMethod;
                    }
                }
            }
            // The names of all RPC methods examined without a match are collected, one per line,
            // for the not-found error message.
            allMethodNames.append('\n').append(gwtRpcMethodName);
        }
        // Dispatch error
        if (!found) {
            if (nullWhenMissing) {
                return null;
            }
            logger.log(Type.ERROR, Format.substitute("Cannot found the GWT-Rpc method '{0}' in the class '{1}. Method names found: {2}'", serviceMethodName, getServiceMapping(logger).rpc, allMethodNames), null);
        } else if (!parameterCountMatch) {
            logger.log(Type.ERROR, Format.substitute("GWT-Rpc method found '{0}' in the class '{1} but parameter length does not mitmatch between service and GWT-Rpc.", serviceMethodName, getServiceMapping(logger).rpc), null);
        } else if (!parameterTypesMatch) {
            logger.log(Type.ERROR, Format.substitute("GWT-Rpc method found '{0}' in the class '{1} but parameter types does not mitmatch.", serviceMethodName, getServiceMapping(logger).rpc), null);
        }
        throw new UnableToCompleteException();
    }

}
