/*
 * Generates, at GWT rebind time, a client service factory class that extends
 * JAPTSYGWTServiceFactory and implements the factory interface whose methods each return one
 * service type. generate first maps each factory method to its returned service and matches these
 * against the JAPTSYMapping entries, applying the not-found policy to unmatched ones. It then
 * fills usedClassesByServices and enumTypes, either from service method signatures or from
 * declared domain packages; every later writer reads these two sets. writeCreateMethods generates
 * and caches wrapper classes in wrappers, which writeIntrospectMethod reads, so the create method
 * must be written first. Entity status is decided during generation by asking an instance of the
 * configured servlet class.
 */
package org.torrevio.commons.impl.gwt.rebind.service.japtsy.generator;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JEnumType;
import com.google.gwt.core.ext.typeinfo.JField;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.NotFoundException;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.service.common.ServiceObjectManagerMapper;
import org.torrevio.commons.impl.gwt.integration.client.service.common.rebind.internal.CommandQueue;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYClientException;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYGWTServiceFactory;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rebind.internal.JAPTSYServiceObjectManagerImpl;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYServiceAsync;
import org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet.JAPTSYServiceServletBase;
import org.torrevio.commons.integration.service.ServiceObjectManager;
import org.torrevio.commons.japtsy.client.model.biz.JAPTSYObjectWrap;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class JAPTSYServiceFactoryGenerator extends JAPTSYServiceGeneratorBase {

    /**
     * Pairs a client service type found in the TypeOracle with the server-side class named in its
     * annotation entry; handed to JAPTSYServiceGenerator for each mapped service.
     */
    public static class ServiceMapping {
        public JClassType service;
        public Class<?> serverSide;

    }

    /**
     * Maps a domain class's qualified source name to the name of the wrapper class generated for
     * it; filled lazily by writeCreateMethods and used as the filter in writeIntrospectMethod.
     */
    private final Map<String, String> wrappers;
    /**
     * Service type to mapping, only for services that have an entry in the annotation; its keys
     * decide which services get a real lazily created implementation.
     */
    private final Map<JClassType, ServiceMapping> serviceMapping;
    /**
     * Service type to the factory-interface method returning it; the method name is reused as both
     * the generated field name and the overriding getter name.
     */
    private final Map<JClassType, JMethod> serviceFactoryMethods;

    private JClassType japtsyServiceManagerType;

    private JClassType serviceFactoryClass;
    /**
     * Concrete classes with a public no-argument constructor reached from services or domain
     * packages; rebuilt by either inspect method and read by the create, introspect and isEntity
     * writers.
     */
    protected Set<JClassType> usedClassesByServices;
    /**
     * Created once by ensureServletInstance and reused for every entity check and wrapper
     * generation.
     */
    protected JAPTSYServiceServletBase servletInstance;
    private Class<? extends JAPTSYServiceServletBase> servletClass;
    /**
     * Enums met directly, as array leaf types or as field types of candidates; drives the
     * enum-array branches of create and the enumForName method.
     */
    private Set<JEnumType> enumTypes;

    public JAPTSYServiceFactoryGenerator(JClassType serviceManagerFactory,
	    JClassType serviceFactoryClass) {
	this.wrappers = new HashMap<String, String>();
	this.serviceMapping = new HashMap<JClassType, JAPTSYServiceFactoryGenerator.ServiceMapping>();
	this.serviceFactoryMethods = new HashMap<JClassType, JMethod>();

	this.japtsyServiceManagerType = serviceManagerFactory;
	this.serviceFactoryClass = serviceFactoryClass;
    }

    @Override
    public String generate(TreeLogger logger, GeneratorContext context,
	    String typeName) throws UnableToCompleteException {
	// Resolves the service classes listed in the annotation into compile-time types.
	TypeOracle typeOracle = context.getTypeOracle();
	assert (typeOracle != null);

	// Generated class is typeName plus "Generated", placed in the manager type's package; e.g.
	// "MyManager" becomes "pkg.MyManagerGenerated".
	String japtsyServiceFactoryGeneratedSimpleClassname = typeName
		+ "Generated";
	String japtsyServiceGeneratedFullClassname = this.japtsyServiceManagerType
		.getPackage().getName()
		+ "."
		+ japtsyServiceFactoryGeneratedSimpleClassname;

	// Must run before the annotation loop: it fills serviceFactoryMethods and returns the set that
	// the loop removes matched services from.
	Set<JClassType> servicesFromFactory = getServicesFromFactory(logger);

	JAPTSYMapping mapping = this.japtsyServiceManagerType
		.getAnnotation(JAPTSYMapping.class);

	if (mapping == null) {
	    logger.log(TreeLogger.ERROR, Format.substitute(
		    "The class '{0}' must be annotated by the annotation {1}",
		    typeName, JAPTSYMapping.class), null);
	    throw new UnableToCompleteException();
	}

	logger.log(TreeLogger.Type.INFO, Format.substitute(
		"Generating JAPTSY services for {0} service factory ({1}).",
		japtsyServiceFactoryGeneratedSimpleClassname,
		mapping.services().length));

	// Kept for ensureServletInstance, which instantiates it during entity checks and wrapper
	// generation.
	this.servletClass = mapping.servlet();

	// Check if find domain packages or services
	boolean inspectDomainFromServiceMethods = mapping.domainPackages().length == 0;
	// A non-null set marks the service-signature mode; null means domain packages were given and
	// are scanned instead.
	Set<JMethod> allServiceMethodsSet = inspectDomainFromServiceMethods ? new HashSet<JMethod>()
		: null;

	for (JAPTSYMapping.Service service : mapping.services()) {
	    JClassType type = typeOracle.findType(service.service()
		    .getCanonicalName());

	    ServiceMapping serviceMapping = new ServiceMapping();

	    JClassType serviceCT = typeOracle.findType(service.service()
		    .getCanonicalName());
	    serviceMapping.service = serviceCT;
	    serviceMapping.serverSide = service.serverSide();

	    if (allServiceMethodsSet != null) {
		allServiceMethodsSet.addAll(Arrays.asList(serviceCT
			.getMethods()));
	    }

	    // Removing matched services leaves servicesFromFactory holding only factory services with
	    // no annotation entry, which the policy handling below and the extra getters rely on.
	    boolean found = servicesFromFactory.remove(serviceCT);

	    // An annotation entry whose service has no factory method is always fatal, whatever the
	    // not-found policy.
	    if (!found) {
		logger.log(
			TreeLogger.ERROR,
			Format.substitute(
				"The service '{0}' was not found in the service factory class {1}",
				serviceCT.getSimpleSourceName(),
				this.serviceFactoryClass.getSimpleSourceName()),
			null);

		throw new UnableToCompleteException();
	    }

	    this.serviceMapping.put(type, serviceMapping);
	}

	JAPTSYMapping.ServiceMappingNotFoundPolicy serviceMappingNotFoundPolicy = mapping
		.serviceMappingNotFoundPolicy();

	// All unmatched services are logged before failing, so one compilation reports every missing
	// mapping at once.
	if (!servicesFromFactory.isEmpty()) {

	    for (JClassType jclass : servicesFromFactory) {
		switch (serviceMappingNotFoundPolicy) {
		case COMPILATION_ERROR:
		    logger.log(TreeLogger.ERROR, Format.substitute(
			    "@{0} annotation for {1} service was not found on {2}",
			    JAPTSYMapping.class.getSimpleName(),
			    jclass.getSimpleSourceName(),
			    this.japtsyServiceManagerType.getSimpleSourceName()),
			    null);
		    break;
		case NULL_RETURN:
		    logger.log(
			    TreeLogger.WARN,
			    Format.substitute(
				    "@{0} annotation for {1} service was not found on {2}. A null value will be returned when service method is invoked",
				    JAPTSYMapping.class.getSimpleName(),
				    jclass.getSimpleSourceName(),
				    this.japtsyServiceManagerType.getSimpleSourceName()),
			    null);
		    break;
		case RUNTIME_EXCEPTION:
		    logger.log(
			    TreeLogger.WARN,
			    Format.substitute(
				    "@{0} annotation for {1} service was not found on {2}. A Runtime exception will be thrown when service method is invoked",
				    JAPTSYMapping.class.getSimpleName(),
				    jclass.getSimpleSourceName(),
				    this.japtsyServiceManagerType.getSimpleSourceName()),
			    null);
		    break;
		}
	    }

	    // Only COMPILATION_ERROR aborts; the other policies fall through and later emit stub
	    // getters.
	    if (serviceMappingNotFoundPolicy == JAPTSYMapping.ServiceMappingNotFoundPolicy.COMPILATION_ERROR) {
		throw new UnableToCompleteException();
	    }
	}

	// Union of mapped and unmatched services, used only to add imports for every service type the
	// generated class mentions.
	Set<JClassType> allServices = new HashSet<JClassType>(
		this.serviceMapping.keySet());
	allServices.addAll(servicesFromFactory);

	// A null writer means the context already holds this class; the code generation below is
	// skipped and the existing class name is still returned.
	SourceWriter sw = getJAPTSYServiceFactorySourceWriter(logger, context,
		japtsyServiceFactoryGeneratedSimpleClassname, allServices);

	// Exactly one of the two inspections runs, and either one replaces usedClassesByServices and
	// enumTypes before any writer reads them.
	if (allServiceMethodsSet != null) {
	    JMethod[] allServiceMethods = allServiceMethodsSet
		    .toArray(new JMethod[allServiceMethodsSet.size()]);

	    inspectInstantiableUsedClassesByServices(allServiceMethods, logger);
	} else {
	    inspectInstantiableClassesFromPackages(mapping.domainPackages(),
		    typeOracle, logger);
	}

	if (sw != null) {
	    sw.println();
	    sw.indent();
	    // Static logger in the generated class; the generated create method passes it to
	    // warnJustOnce under the IGNORE policy.
	    sw.println(
		    "private static final %s logger = FormatterLogger.getLogger(%s.class);",
		    FormatterLogger.class.getSimpleName(),
		    japtsyServiceFactoryGeneratedSimpleClassname);

	    // One cached instance field per mapped service, named after its factory method, which the
	    // generated getter fills on first call.
	    for (JClassType service : this.serviceMapping.keySet()) {
		String serviceAttribute = this.serviceFactoryMethods
			.get(service).getName();
		sw.println("private %s %s;",
			service.getQualifiedSourceName(), serviceAttribute);
	    }
	    sw.println();

	    writeConstructor(logger, context, sw,
		    japtsyServiceFactoryGeneratedSimpleClassname);
	    sw.println();

	    int completed = 0;

	    // The object manager implementation is generated once here and its class name is shared by
	    // every service implementation generated in the loop.
	    String objectManagerClassname = new JAPTSYServiceObjectManagerGenerator(
		    this.japtsyServiceManagerType)
		    .generate(logger, context,
			    JAPTSYServiceObjectManagerImpl.class.getName());

	    for (JClassType service : this.serviceMapping.keySet()) {
		writeServiceGetter(objectManagerClassname, logger, context, sw,
			this.serviceMapping.get(service));

		completed++;

		logger.log(TreeLogger.DEBUG, "... completed " + completed,
			null);
	    }

	    // Remaining service factory methods
	    for (JClassType service : servicesFromFactory) {
		String serviceClassname = service.getName();
		String serviceAttribute = this.serviceFactoryMethods
			.get(service).getName();

		sw.println("@Override");
		sw.println("public %s %s() {", serviceClassname,
			serviceAttribute);
		sw.indent();
		switch (serviceMappingNotFoundPolicy) {
		case NULL_RETURN:
		    sw.println("return null;");
		    break;
		case RUNTIME_EXCEPTION:
		    sw.println(
			    "throw new %s(\"No implementation for %s service\");",
			    RuntimeException.class.getName(), serviceClassname);
		    break;
		}
		sw.println("}");
		sw.outdent();
	    }

	    // Must precede writeIntrospectMethod: it generates the wrapper classes and records them in
	    // wrappers, which introspect uses to choose its branches.
	    writeCreateMethods(logger, context, sw,
		    mapping.unwrappeableDomainMethodsPolicy(),
		    mapping.domainClientServerMismatchPolicy(),
		    mapping.changesOnCollectionAction(),
		    mapping.domainPackages());

	    sw.println();
	    writeIntrospectMethod(logger, context, sw);
	    writeIsEntityMethod(logger, context, sw);
	    writeEnumForName(logger, context, sw);

	    sw.outdent();

	    sw.commit(logger);
	}
	return japtsyServiceGeneratedFullClassname;
    }

    /**
     * Emits a constructor that only forwards the RPC proxy, the shared request-queue map and the
     * object mapper to the JAPTSYGWTServiceFactory superclass.
     */
    private void writeConstructor(TreeLogger logger, GeneratorContext context,
	    SourceWriter sw, String japtsyServiceFactoryGeneratedSimpleClassname) {
	sw.println(
		"public %s(%s rpc, Map<String, %s> queueRequests, %s objectMapper) {",
		japtsyServiceFactoryGeneratedSimpleClassname,
		JAPTSYServiceAsync.class.getSimpleName(),
		CommandQueue.class.getName(),
		ServiceObjectManagerMapper.class.getName());
	sw.indent();
	sw.println("super(rpc, queueRequests, objectMapper);");
	sw.outdent();
	sw.println("}");
    }

    /**
     * Generates the implementation class for one mapped service, named "JAPTSY" plus the service's
     * simple name, then writes a lazily initialising override of the factory method that
     * constructs it with the factory's rpc, queue map and object mapper.
     */
    private void writeServiceGetter(String objectManagerClassname,
	    TreeLogger logger, GeneratorContext context, SourceWriter sw,
	    ServiceMapping serviceMapping) throws UnableToCompleteException {
	JAPTSYServiceGenerator serviceGenerator = new JAPTSYServiceGenerator(
		serviceMapping, this.japtsyServiceManagerType,
		this.serviceFactoryClass, objectManagerClassname);

	JClassType service = serviceMapping.service;

	String serviceClassname = service.getName();
	String serviceAttribute = this.serviceFactoryMethods.get(service)
		.getName();

	String serviceImplClassname = serviceGenerator.generate(logger,
		context, Format.substitute("JAPTSY{0}", serviceClassname));
	logger.log(TreeLogger.Type.DEBUG, "Writting " + serviceImplClassname);

	sw.println("@Override");
	sw.println("public %s %s() {", serviceClassname, serviceAttribute);
	sw.indent();
	sw.println("if (this.%s == null) {", serviceAttribute);
	sw.indent();
	sw.println(
		"this.%1$s = new %2$s(this.rpc, this, this.queueRequests,this.objectMapper);",
		serviceAttribute, serviceImplClassname);
	sw.outdent();
	sw.println("}");
	sw.println("return this.%s;", serviceAttribute);
	sw.println("}");
	sw.outdent();
    }

    /**
     * Returns null when the context refuses to create the type, which generate treats as the class
     * already being present.
     */
    protected SourceWriter getJAPTSYServiceFactorySourceWriter(
	    TreeLogger logger, GeneratorContext ctx,
	    String japtsyServiceFactoryGeneratedSimpleClassname,
	    Set<JClassType> services) {
	JPackage classPkg = this.japtsyServiceManagerType.getPackage();
	// A type in the default package has no package object, so the empty name is used.
	String packageName = classPkg == null ? "" : classPkg.getName();

	PrintWriter printWriter = ctx.tryCreate(logger, packageName,
		japtsyServiceFactoryGeneratedSimpleClassname);

	if (printWriter == null) {
	    return null;
	}

	ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(
		packageName, japtsyServiceFactoryGeneratedSimpleClassname);

	String[] imports = { JAPTSYGWTServiceFactory.class.getName(),
		Map.class.getName(),
		this.serviceFactoryClass.getQualifiedSourceName(),
		GWT.class.getName(), CommandQueue.class.getName(),
		JAPTSYServiceAsync.class.getName(),
		JAPTSYClientException.class.getName(),
		ServiceObjectManager.class.getName(),
		JAPTSYGetterInfo.class.getName(), HashMap.class.getName(),
		JAPTSYDataTypeInfo.class.getName(),
		JAPTSYDataType.class.getName(), ArrayList.class.getName(),
		HashSet.class.getName(), List.class.getName(),
		Set.class.getName(), JAPTSYObjectWrap.class.getName(),
		FormatterLogger.class.getName() };

	for (String imp : imports) {
	    composerFactory.addImport(imp);
	}

	for (JClassType service : services) {
	    composerFactory.addImport(service.getQualifiedSourceName());
	}

	// The generated class inherits runtime behaviour from JAPTSYGWTServiceFactory and is declared
	// to implement the user's factory interface, whose methods the getters override.
	composerFactory.setSuperclass(String.format("%s",
		JAPTSYGWTServiceFactory.class.getName()));
	composerFactory.addImplementedInterface(this.serviceFactoryClass
		.getName());

	return composerFactory.createSourceWriter(ctx, printWriter);
    }

    /**
     * Treats each method of the factory interface as producing one service, keyed by the class or
     * interface it returns.
     */
    private Set<JClassType> getServicesFromFactory(TreeLogger logger)
	    throws UnableToCompleteException {
	Set<JClassType> servicesFromFactory = new HashSet<JClassType>();

	// Cleared so a repeated generate call on the same generator does not keep methods from an
	// earlier run.
	this.serviceFactoryMethods.clear();

	for (JMethod method : this.serviceFactoryClass.getMethods()) {
	    JClassType returnClass = method.getReturnType()
		    .isClassOrInterface();

	    // Two factory methods returning the same service would make the generated field and getter
	    // ambiguous, so this is rejected.
	    if (servicesFromFactory.contains(returnClass)) {
		logger.log(
			TreeLogger.Type.ERROR,
			Format.substitute(
				"You cannot specify more than one method for service {0}",
				returnClass));

		throw new UnableToCompleteException();
	    }

	    servicesFromFactory.add(returnClass);
	    this.serviceFactoryMethods.put(returnClass, method);
	}

	return servicesFromFactory;
    }

    /**
     * Walks every mapped service method: for a return type R<X> only X is inspected, plus each
     * parameter type, each through addCandidate.
     */
    private void inspectInstantiableUsedClassesByServices(
	    JMethod[] serviceMethods, TreeLogger logger) {
	this.usedClassesByServices = new HashSet<JClassType>();
	this.enumTypes = new HashSet<JEnumType>();

	for (JMethod method : serviceMethods) {

	    // Takes the first type argument of the return type, so each service method here is
	    // expected to return a parameterized type.
	    JClassType returnParam = method
		    .getReturnType()
		    .isParameterized()
		    .getTypeArgs()[0];

	    addCandidate(this.usedClassesByServices, returnParam);

	    for (JType type : method.getParameterTypes()) {
		addCandidate(this.usedClassesByServices, type);
	    }
	}

	logger.log(TreeLogger.Type.INFO,
		Format.substitute("{0} classes used by services",
			this.usedClassesByServices.size()));
	logger.log(TreeLogger.Type.INFO,
		Format.substitute("{0} enum types used by services",
			this.enumTypes.size()));

    }

    /**
     * Collects candidates from named packages; a trailing ".*" also takes every package whose name
     * starts with the base name plus a dot, e.g. "a.dom.*" scans "a.dom" and "a.dom.sub".
     */
    private void inspectInstantiableClassesFromPackages(String[] domainPackages,
	    TypeOracle typeOracle, TreeLogger logger)
	    throws UnableToCompleteException {
	try {
	    this.usedClassesByServices = new HashSet<JClassType>();
	    this.enumTypes = new HashSet<JEnumType>();

	    for (String domainPackage : domainPackages) {
		boolean inspectSubpackages = false;

		if (domainPackage.endsWith(".*")) {
		    inspectSubpackages = true;
		    // Strips the two characters ".*" so the base package can be looked up.
		    domainPackage = domainPackage.substring(0,
			    domainPackage.length() - 2);
		}

		JPackage pkg = typeOracle.getPackage(domainPackage);

		JClassType[] types = pkg.getTypes();

		for (JClassType jt : types) {
		    addCandidate(this.usedClassesByServices, jt);
		}

		if (inspectSubpackages) {
		    for (JPackage readPkg : typeOracle.getPackages()) {
			if (readPkg.getName().startsWith(pkg.getName() + ".")) {
			    for (JClassType jt : readPkg.getTypes()) {
				addCandidate(this.usedClassesByServices, jt);
			    }
			}
		    }
		}
	    }

	    logger.log(
		    TreeLogger.Type.INFO,
		    Format.substitute("{0} classes found on domain packages",
			    this.usedClassesByServices.size()));

	    logger.log(
		    TreeLogger.Type.INFO,
		    Format.substitute("{0} enum types found on domain packages",
			    this.enumTypes.size()));
	} catch (NotFoundException e1) {
	    logger.log(TreeLogger.Type.ERROR, "Domain package not found");
	    throw new UnableToCompleteException();
	}
    }

    /**
     * Enums, and arrays whose leaf type is an enum, go to enumTypes; otherwise a class or
     * interface is walked. Only concrete classes with a public no-argument constructor are added,
     * but type arguments, nested types and enum-typed fields are always followed. A class already
     * in the set is skipped entirely; a type that was not added, such as an interface, is walked
     * again each time it is reached.
     */
    private void addCandidate(Set<JClassType> candidates, JType type) {
	boolean added = tryAddEnumCandidate(type);

	if (!added) {
	    JClassType clazz = type.isClassOrInterface();

	    if ((clazz != null) && (!candidates.contains(clazz))) {
		// These checks keep only types the generated create method can build with a no-argument
		// constructor.
		if ((clazz.isClass() != null) && (clazz.isDefaultInstantiable())
			&& (clazz.findConstructor(new JType[0]).isPublic())) {
		    candidates.add(clazz);
		}

		// Follows generic arguments so that, for a List<Item> parameter, Item is also considered.
		if (clazz.isParameterized() != null) {
		    JParameterizedType parametrized = clazz
			    .isParameterized();
		    for (JClassType typeArg : parametrized.getTypeArgs()) {
			addCandidate(candidates, typeArg);
		    }
		}

		if ((clazz.getNestedTypes() != null)
			&& (clazz.getNestedTypes().length > 0)) {
		    for (JClassType nestedType : clazz.getNestedTypes()) {
			addCandidate(candidates, nestedType);
		    }
		}

		// Enum fields are registered so create and enumForName can handle them, even though field
		// types are not otherwise walked as candidates.
		for (JField f : clazz.getFields()) {
		    JType tryEnumType = f.getType();
		    tryAddEnumCandidate(tryEnumType);
		}
	    }
	}
    }

    /**
     * Returns true for an enum or any array of enums, unwrapping arrays to their leaf type; e.g.
     * Color[][] registers Color and returns true, so addCandidate does not treat the array as a
     * class.
     */
    protected boolean tryAddEnumCandidate(JType tryEnumType) {
	if (tryEnumType.isEnum() != null) {
	    if (!this.enumTypes.contains(tryEnumType)) {
		this.enumTypes.add(tryEnumType.isEnum());
	    }

	    return true;
	}

	if (tryEnumType.isArray() != null) {
	    return tryAddEnumCandidate(tryEnumType.getLeafType());
	}

	return false;
    }

    /**
     * Emits isEntity as an instanceof chain over candidate classes, each returning a constant
     * decided now; an object matching no branch makes the generated method throw.
     */
    private void writeIsEntityMethod(TreeLogger logger, GeneratorContext context,
	    SourceWriter sw) throws UnableToCompleteException {

	sw.println("@Override");
	sw.println(
		"public boolean isEntity(Object data) throws JAPTSYClientException {");
	sw.indent();
	sw.println("if(data == null) return false;");
	sw.println();

	for (JClassType classType : this.usedClassesByServices) {
	    if ((!classType.isAbstract())
		    && (classType.isEnum() == null)
		    && (classType.isInterface() == null)
		    && (!classType.getPackage().getName().startsWith("java."))) {
		// Evaluated in the generator's JVM, so the generated branch holds a literal, e.g. "if
		// (data instanceof a.Foo) { return true; }".
		boolean isEntity = isEntity(classType, logger);

		sw.println();
		sw.indent();
		sw.println("if (data instanceof %s) {",
			classType.getQualifiedSourceName());

		sw.indent();

		sw.println("\treturn %s;", isEntity);

		sw.outdent();
		sw.println("}");
		sw.outdent();
	    }
	}
	sw.println(
		"throw new %s(\"Unable to determine if object of type \" + data.getClass() +  \" is or not an entity. This object has not been used on any JAPTSY services. Try @%s(domainPackages='...') to include classes in a package instead of the used by services ones.\");",
		IllegalArgumentException.class.getName(),
		JAPTSYMapping.class.getSimpleName());
	sw.outdent();
	sw.println("}");
    }

    /**
     * Loads the class by its binary name, so nested classes resolve with '$', and asks the servlet
     * instance whether it is an entity; load or service errors abort the compilation.
     */
    protected boolean isEntity(JClassType classType, TreeLogger logger)
	    throws UnableToCompleteException {
	try {
	    JAPTSYServiceServletBase servletInstance = ensureServletInstance(logger);

	    String className = classType.getQualifiedBinaryName();
	    Class<?> clazz = Class.forName(className);

	    return servletInstance.isEntity(clazz);
	} catch (ClassNotFoundException e) {
	    logger.log(TreeLogger.ERROR, "Error checking entity", e);
	    throw new UnableToCompleteException();
	} catch (JAPTSYServiceException e) {
	    logger.log(TreeLogger.ERROR, "Error checking entity", e);
	    throw new UnableToCompleteException();
	}
    }

    /**
     * Emits introspect as an instanceof chain delegating to each wrapper's static
     * getIntrospection; only classes that already have a wrapper get a branch.
     */
    private void writeIntrospectMethod(TreeLogger logger,
	    GeneratorContext context, SourceWriter sw)
	    throws UnableToCompleteException {
	sw.println("@Override");
	sw.println(
		"public Map<String, %s> introspect(Object data, boolean isEntityObject) {",
		JAPTSYGetterInfo.class.getSimpleName());
	sw.indent();
	sw.println("if (data == null) {");
	sw.indent();
	sw.println("throw new %s(\"Trying to instrospect a null value\");",
		IllegalArgumentException.class.getName());
	sw.outdent();
	sw.println("}");

	// Sort classes to give more importance to inherited classes than their
	// ancestors
	List<JClassType> sortedUsedClasses = new ArrayList<JClassType>(
		this.usedClassesByServices);
	// Deeper classes sort first so a subclass's instanceof test runs before its ancestor's; e.g. B
	// extends A extends Object gives depths 2 and 1, compare(A, B) = 2 - 1 = 1, placing B first.
	Collections.sort(sortedUsedClasses, new Comparator<JClassType>() {
	    @Override
	    public int compare(JClassType o1, JClassType o2) {
		int l1 = countSuperclasses(o1);
		int l2 = countSuperclasses(o2);

		return l2 - l1;
	    }
	});

	for (JClassType classType : sortedUsedClasses) {
	    if ((!classType.isAbstract())
		    && (classType.isEnum() == null)
		    && (classType.isInterface() == null)
		    && (!classType.getPackage().getName().startsWith("java.lang"))
		    // Only the classes that create wrapped (not Date or BigDecimal) have a wrap to ask.
		    && (this.wrappers.get(classType.getQualifiedSourceName()) != null)) {

		if (logger.isLoggable(TreeLogger.DEBUG)) {
		    logger.log(TreeLogger.DEBUG, Format.substitute(
			    "Class {0}: {1} superclasses", classType,
			    countSuperclasses(classType)));
		}

		sw.println();
		sw.indent();
		sw.println("if (data instanceof %s) {",
			classType.getQualifiedSourceName());

		sw.indent();

		String wrapperClassname = this.wrappers.get(classType
			.getQualifiedSourceName());
		sw.println("return %s.getIntrospection((%s)data);",
			wrapperClassname, classType.getQualifiedSourceName());

		sw.outdent();
		sw.println("}");
		sw.outdent();
	    }
	}
	sw.outdent();

	sw.println(
		"throw new %s(\"Unable to determine if object of type \" + data.getClass() +  \" is or not an entity. This object has not been used on any JAPTSY services. Try @%s(domainPackages='...') to include classes in a package instead of the used by services ones.\");",
		IllegalArgumentException.class.getName(),
		JAPTSYMapping.class.getSimpleName());
	sw.println("}");
    }

    /**
     * Builds the servlet through its no-argument constructor on first use and keeps it; a class
     * that cannot be instantiated ends the compilation.
     */
    private JAPTSYServiceServletBase ensureServletInstance(TreeLogger logger)
	    throws UnableToCompleteException {
	if (this.servletInstance == null) {
	    try {
		this.servletInstance = this.servletClass.newInstance();
	    } catch (InstantiationException e) {
		logger.log(TreeLogger.ERROR, "Servlet class error", e);
		throw new UnableToCompleteException();
	    } catch (IllegalAccessException e) {
		logger.log(TreeLogger.ERROR, "Servlet class error", e);
		throw new UnableToCompleteException();
	    }
	}

	return this.servletInstance;
    }

    /**
     * Emits create(className, som, arrayLength): an if/else chain matching className by suffix
     * against candidate binary names builds a wrapper instance, or a wrapper array when
     * arrayLength is set, and enum types only build arrays. A built value is registered with the
     * object mapper and returned; an unmatched name follows the client/server mismatch policy.
     */
    private void writeCreateMethods(TreeLogger logger,
	    GeneratorContext context, SourceWriter sw,
	    JAPTSYMapping.UnwrappeableDomainMethodsPolicy unwrappeableDomainMethodsPolicy,
	    JAPTSYMapping.DomainClientServerMismatchPolicy domainClientServerMismatchPolicy,
	    JAPTSYMapping.ChangesOnCollectionAction changesOnCollectionAction,
	    String[] domainPackages) throws UnableToCompleteException {
	try {
	    // Selects the warning and exception text below, naming either service usage or the
	    // declared packages as the cause.
	    boolean inspectDomainFromServiceMethods = domainPackages.length == 0;

	    JClassType bigDecimalType = context.getTypeOracle().findType(
		    BigDecimal.class.getName());
	    JClassType dateType = context.getTypeOracle().findType(
		    Date.class.getName());

	    sw.println();
	    sw.indent();
	    sw.println("@Override");
	    sw.println(
		    "protected Object create(String className, %s som, Integer arrayLength) {",
		    ServiceObjectManager.class.getSimpleName());

	    sw.indent();

	    sw.println("Object value = null;");
	    sw.println();

	    sw.println("if (className==null) {");
	    sw.indent();
	    sw.println(
		    "throw new NullPointerException(\"Null 'className' received trying to create a new object instance through factory.\");");
	    sw.outdent();
	    sw.println("}");
	    sw.println();
	    sw.indent();

	    for (JClassType objectType : this.usedClassesByServices) {
		// Excludes Date, BigDecimal and any supertype of them, since isAssignableFrom is true for
		// the type itself and its supertypes. Abstract classes, enums, interfaces and types in
		// "java." packages (as in isEntity; Date's own nested types among them) are also excluded.
		if ((!objectType.isAbstract())
			&& (objectType.isEnum() == null)
			&& (objectType.isInterface() == null)
			&& (!objectType.getPackage().getName()
				.startsWith("java."))
			&& (!objectType.isAssignableFrom(dateType))
			&& (!objectType.isAssignableFrom(bigDecimalType))) {

		    // Matching by suffix of the binary name, so nested types are compared using their '$'
		    // form.
		    sw.println("if (className.endsWith(\""
			    + objectType.getQualifiedBinaryName() + "\")) {");

		    sw.indent();

		    String wrapperClassname = this.wrappers.get(objectType
			    .getQualifiedSourceName());

		    // Wrappers are generated once per class and cached; a later create branch or the
		    // introspect writer reuses the stored name.
		    if (wrapperClassname == null) {
			JClassType objectSuperclass = null;

			// The superclass is passed on only when it is itself a collected class, otherwise
			// null.
			if (this.usedClassesByServices.contains(objectType
				.getSuperclass())) {
			    objectSuperclass = objectType.getSuperclass();
			}

			wrapperClassname = new JAPTSYObjectWrapGenerator(
				objectType, objectSuperclass,
				ensureServletInstance(logger),
				unwrappeableDomainMethodsPolicy,
				domainClientServerMismatchPolicy,
				changesOnCollectionAction).generate(logger,
				context, objectType.getName());

			this.wrappers.put(objectType.getQualifiedSourceName(),
				wrapperClassname);
		    }

		    sw.println("if(arrayLength==null) {");
		    sw.indent();
		    sw.println("value = new " + wrapperClassname
			    + "(this);");
		    sw.outdent();
		    sw.println("} else { ");
		    sw.indent();
		    sw.println("value = new " + wrapperClassname
			    + "[arrayLength];");
		    sw.outdent();
		    sw.println("}");

		    sw.outdent();

		    // Each branch ends with "} else " so the next branch, or the closing "{}", continues
		    // the same chain.
		    sw.print("} else ");
		}
	    }

	    // Return empty array
	    for (JEnumType enumType : this.enumTypes) {
		// Enum branches require arrayLength, so a scalar enum name builds nothing here and falls
		// to the mismatch policy.
		sw.println("if (className.endsWith(\""
			+ enumType.getQualifiedBinaryName()
			+ "\") && arrayLength!=null) {");
		sw.indent();
		sw.println("value = new "
			+ enumType.getQualifiedSourceName() + "[arrayLength];");
		sw.outdent();
		sw.println("} else ");
	    }
	    // Last
	    sw.println("{}");

	    sw.outdent();

	    sw.println();

	    sw.indent();

	    sw.println("if(value!=null) {");
	    sw.indent();

	    // Associates the new object with the service object manager passed in before handing it
	    // back.
	    sw.println("objectMapper.registerObjectManager(value, som);");
	    sw.println();

	    sw.println("return value;");

	    sw.outdent();
	    sw.println("}");

	    switch (domainClientServerMismatchPolicy) {
	    case IGNORE:
		// Under IGNORE the generated code warns once per message and returns null instead of
		// failing.
		if (inspectDomainFromServiceMethods) {
		    sw.println(
			    "warnJustOnce(logger, \"The class \" + className + \" cannot be instantiated because is not used in any referenced service. Ignoring and returning null.\");");
		} else {
		    sw.println(
			    "warnJustOnce(logger, \"The class \" + className + \" cannot be instantiated because is not under declared packages %s. Ignoring and returning null.\");",
			    Arrays.toString(domainPackages));
		}
		sw.println("return null;");
		break;
	    case RUNTIME_EXCEPTION:
		if (inspectDomainFromServiceMethods) {
		    sw.println(
			    "throw new %s(\"The class \" + className + \" cannot be instantiated because is not used in any referenced service\");",
			    IllegalArgumentException.class.getName());
		} else {
		    sw.println(
			    "throw new %s(\"The class \" + className + \" cannot be instantiated because is not under declared packages %s\");",
			    IllegalArgumentException.class.getName(),
			    Arrays.toString(domainPackages));
		}
		break;
	    }

	    sw.outdent();
	    sw.println("}");

	    sw.outdent();
	} catch (UnableToCompleteException e) {
	    logger.log(TreeLogger.ERROR, Format.substitute(
		    "Error trying to generate create method for {0}",
		    this.japtsyServiceManagerType));

	    throw e;
	}
    }

    /**
     * Emits enumForName, which compares the argument for exact equality with each collected enum's
     * binary name, e.g. "a.Outer$Color" returns a.Outer.Color.class, and throws for any other
     * name.
     */
    private void writeEnumForName(TreeLogger logger, GeneratorContext context,
	    SourceWriter sw) {
	sw.indent();

	sw.println("@Override");
	sw.println(
		"public Class<? extends Enum> enumForName(String enumTypeClassname) throws %s {",
		JAPTSYClientException.class.getSimpleName());
	sw.indent();
	for (JEnumType jet : this.enumTypes) {
	    sw.println("if(enumTypeClassname.equals(\"%s\")) {",
		    jet.getQualifiedBinaryName());
	    sw.indent();
	    sw.println("return %s.class;", jet.getQualifiedSourceName());
	    sw.outdent();

	    sw.println("}");

	}
	sw.outdent();
	sw.println(
		"throw new %s(\"The enum \" + enumTypeClassname + \" cannot be instantiated because is not used in any referenced service\");",
		IllegalArgumentException.class.getName());

	sw.println("}");

	sw.outdent();
    }

    /**
     * Counts steps up the superclass chain; a class directly extending Object yields 1 and Object
     * itself yields 0.
     */
    private int countSuperclasses(JClassType cl) {
	int l = 0;
	while ((cl = cl.getSuperclass()) != null) {
	    l++;
	}
	return l;
    }
}
