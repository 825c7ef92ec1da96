/*
 * Generates, at GWT compile time, a wrapper class named typeName plus "Wrap" in the service
 * manager's package, around a frozen RequestFactory proxy. The wrapper's get and is methods copy
 * every value from the frozen proxy on first access. Its setters store the value in a field and
 * raise a changed_ flag. flush(RequestContext) edits the frozen proxy and replays the changed
 * attributes. In proxy mode the class implements the proxy interface. In domain mode it extends a
 * domain class, and each accessor must have a same-named method on the proxy. Method code is
 * written while walking toWrap's methods, and the fill and flush bodies are collected in buffers
 * and emitted after the walk.
 */
package org.torrevio.commons.impl.gwt.rebind.service.requestfactory.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.gwt.user.rebind.StringSourceWriter;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.RequestContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.IsProxyWrap;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.ProxyWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.FormatterLogger;

public class RFProxyWrapGenerator extends RFGeneratorBase {

	private static final String GENERATED_CLASS_SUFIX = "Wrap";

	/**
	 * In domain mode the generated class extends domainType, and values are read from and flushed
	 * to a proxyType instance.
	 */
	public static RFProxyWrapGenerator forWrappingDomain(JClassType domainType, JClassType proxyType) {
		return new RFProxyWrapGenerator(domainType, proxyType, WrapType.DomainObject);
	}
	/**
	 * In proxy mode the same type is both implemented by the wrapper and held as the frozen
	 * instance.
	 */
	public static RFProxyWrapGenerator forWrappingProxy(JClassType proxyType) {
		return new RFProxyWrapGenerator(proxyType, proxyType, WrapType.RFProxy);
	}


	/**
	 * toWrap supplies the methods to generate and the supertype; proxyType is the frozen
	 * instance's type and the IsProxyWrap type argument.
	 */
	private final JClassType toWrap;
	private final WrapType wrapping;
	private final JClassType proxyType;



	private RFProxyWrapGenerator(JClassType toWrap, JClassType proxyType, WrapType wrapping) {
		super();
		this.toWrap=toWrap;
		this.proxyType=proxyType;
		this.wrapping=wrapping;
	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context,	String typeName) throws UnableToCompleteException {
		// Must run first, because rfServiceManagerType, used below for the package, is only set by
		// the base class.
		super.generate(logger, context, typeName);

		// For typeName "Foo" the generated class is "FooWrap", and the returned name prefixes the
		// service manager's package.
		String rfProxyWrapGeneratedSimpleClassname = typeName+GENERATED_CLASS_SUFIX;

		String rfProxyWrapGeneratedFullClassname = rfServiceManagerType.getPackage().getName()+"."+rfProxyWrapGeneratedSimpleClassname;


		logger.log(TreeLogger.Type.DEBUG, Format.substitute("Generating proxy wrap {0}...", rfProxyWrapGeneratedSimpleClassname));
		writeProxyWrap(logger, context, rfProxyWrapGeneratedSimpleClassname);

		return rfProxyWrapGeneratedFullClassname;
	}

	protected void writeProxyWrap(TreeLogger logger, GeneratorContext context, String rfProxyWrapGeneratedSimpleClassname) throws UnableToCompleteException {
		// A null writer means the class cannot be created in this context, so nothing is written
		// but the name is still returned.
		SourceWriter sw=getProxyWrapSourceWriter(logger, context, rfProxyWrapGeneratedSimpleClassname);
		if (sw != null) {

			sw.println("private static final FormatterLogger logger = FormatterLogger.getLogger(%s.class);", rfProxyWrapGeneratedSimpleClassname);
			sw.println("private final %s frozen;", proxyType.getSimpleSourceName());
			sw.println("private final %s proxyWrapper;", ProxyWrapper.class.getSimpleName());
			sw.println("private final Map<EntityProxyId<?>, IsProxyWrap<?>> proxyMap;");
			sw.println("private boolean filledFromFrozen = false;");
			sw.println();
			sw.println("public %s(%s frozen, %s proxyWrapper, Map<EntityProxyId<?>, IsProxyWrap<?>> proxyMap) {", rfProxyWrapGeneratedSimpleClassname, proxyType.getSimpleSourceName(), ProxyWrapper.class.getSimpleName());
			sw.println("\tthis.frozen = frozen;");
			sw.println("\tthis.proxyWrapper = proxyWrapper;");
			sw.println("\tthis.proxyMap = proxyMap;");
			sw.println("}");
			sw.println();

			// Fill and flush fragments are collected per attribute and emitted after the walk;
			// attributes ensures each field is declared once, even when both a getter and a setter
			// reach the declaration block.
			StringBuffer fillFromFrozenMethodBody = new StringBuffer();
			StringBuffer flushMethodBody = new StringBuffer();
			Set<String> attributes = new HashSet<String>();
			StringSourceWriter hasChangesMethodBody = new StringSourceWriter();
			Set<JMethod> notFoundMethods=new HashSet<JMethod>();

			for (JMethod method : toWrap.getOverridableMethods()) {
				String attributeName = null;
				String methodName=method.getName();
				JType attributeType=null;

				// For a setter the attribute name drops "set" and is decapitalized (setFirstName
				// becomes firstName), and its type is the first parameter's type.
				if(methodName.startsWith("set")) {

					sw.println("@Override");
					attributeName=Format.decapitalize(methodName.substring(3));
					attributeType=method.getParameters()[0].getType();
					
					sw.print("public void %s(", methodName);
					writeParameters(method.getParameters(), logger, context, sw);
					sw.print(") {");
					
					JMethod proxyMethod=null;
					if(wrapping == WrapType.DomainObject) {
						
						// In domain mode, a setter with no same-named proxy method is generated to
						// throw at runtime and is reported as a warning; continue skips its field
						// and flush entry.
						if((proxyMethod = checkProxyMethod(method))==null) {
							notFoundMethods.add(method);
							sw.println("throw new %s(\"Required methods not found on proxy '" + proxyType + "'\");", RuntimeException.class.getName());
							sw.println("}");
							continue;
						}
					}
					
					// When present, the proxy setter's parameter type is later used as the cast in
					// flush, so the value matches the proxy's setter rather than the domain type.
					JType proxyParamType=proxyMethod!=null?proxyMethod.getParameters()[0].getType():null;
					

					// Filling first keeps a later lazy fill, which assigns every field, from
					// overwriting the value just set.
					sw.println("	ensureFillFromFrozen();");
					sw.println();

					sw.indent();

					sw.println("this.changed_%s=true;", attributeName);
					sw.println("this.%s=%s;", attributeName, method.getParameters()[0].getName());

					sw.outdent();

					sw.println("}");

					writeFlushMethodBody(flushMethodBody, methodName, attributeName, attributeType, proxyParamType, context);

				}else if(methodName.startsWith("get")) {

					// getClass yields the attribute "class", which is skipped and gets no field.
					attributeName=Format.decapitalize(methodName.substring(3));
					
					if ("class".equals(attributeName)) {
						continue;
					}
					
					// In domain mode a getter with no proxy counterpart is not generated, so the
					// superclass version stays, and it is reported as a warning.
					if(wrapping == WrapType.DomainObject) {
						
						if(checkProxyMethod(method)==null) {
							notFoundMethods.add(method);
							continue;
						}
					}
					
					attributeType=method.getReturnType();

					sw.print("public %s %s(", attributeType.getParameterizedQualifiedSourceName(), methodName);
					writeParameters(method.getParameters(), logger, context, sw);
					sw.print(") {");

					//
					// body
					//
					sw.println();
					sw.indent();

					sw.println("ensureFillFromFrozen();");
					sw.println("return this.%s;", attributeName);

					sw.outdent();
					sw.println("}");


					// Object-typed values pass through proxyWrapper.wrapProxies with the shared
					// proxyMap and keep null as null; for getAge() returning int the fragment is
					// simply "this.age=this.frozen.getAge();".
					JClassType attributeClassType=attributeType.isClassOrInterface();
					if(attributeClassType!=null) {
						fillFromFrozenMethodBody.append(String.format("this.%1$s=(this.frozen.%2$s()!=null ? (%3$s) this.proxyWrapper.wrapProxies(this.frozen.%2$s(), proxyMap) : null);", attributeName, methodName, attributeClassType.getQualifiedSourceName())).append('\n');
					} else {
						fillFromFrozenMethodBody.append(String.format("this.%s=this.frozen.%s();", attributeName, methodName)).append('\n');
					}

				}else if(methodName.startsWith("is")) {
					if(wrapping == WrapType.DomainObject) {
						
						if(checkProxyMethod(method)==null) {
							notFoundMethods.add(method);
							continue;
						}
					}
					
					// isActive maps to the attribute "active"; its fill fragment follows the same
					// object-or-primitive rule as getters.
					attributeName=Format.decapitalize(methodName.substring(2));
					attributeType=method.getReturnType();

					sw.print("public %s %s(", attributeType.getParameterizedQualifiedSourceName(), methodName);
					writeParameters(method.getParameters(), logger, context, sw);
					sw.print(") {");

					//
					// body
					//
					sw.println();
					sw.indent();

					sw.println("ensureFillFromFrozen();");
					sw.println("return this.%s;", attributeName);

					sw.outdent();
					sw.println("}");


					JClassType attributeClassType=attributeType.isClassOrInterface();
					if(attributeClassType!=null) {
						fillFromFrozenMethodBody.append(String.format("this.%1$s=(this.frozen.%2$s()!=null ? (%3$s) this.proxyWrapper.wrapProxies(this.frozen.%2$s(), proxyMap) : null);", attributeName, methodName, attributeClassType.getQualifiedSourceName())).append('\n');
					} else {
						fillFromFrozenMethodBody.append(String.format("this.%s=this.frozen.%s();", attributeName, methodName)).append('\n');
					}

				}else if(methodName.equals("stableId")) {
					sw.println("@Override");
					sw.println("public EntityProxyId<%s> stableId() {", toWrap.getSimpleSourceName());
					sw.println("	return (EntityProxyId<%s>) frozen.stableId();", toWrap.getSimpleSourceName());
					sw.println("}");
					sw.println();
				}

				// The type of the first accessor seen for an attribute decides its field's type,
				// and hasChanges gets one OR line per attribute.
				if(attributeName!=null && !attributes.contains(attributeName) && attributeType!=null) {

					sw.println();
					sw.println("private boolean changed_%s;", attributeName);
					sw.println("private %s %s;", attributeType.getParameterizedQualifiedSourceName(), attributeName);
					sw.println();
					attributes.add(attributeName);
					hasChangesMethodBody.println("hasChanges |= this.changed_%s;", attributeName);
				}
			}

			// Missing methods are reported once, after the walk, as warnings rather than errors,
			// so generation still succeeds.
			if(!notFoundMethods.isEmpty()) {
				logger.log(TreeLogger.WARN, "\nRequired methods not found on proxy '" + proxyType + "' will throw an exception when used:", null);
				for (JMethod notFoundMethod : notFoundMethods) {
					logger.log(TreeLogger.WARN, String.valueOf(notFoundMethod), null);
				}
			}

			// The filledFromFrozen flag limits the copy from the frozen proxy to at most once per
			// wrapper instance.
			sw.println("private void ensureFillFromFrozen() {");
			sw.indent();
			sw.println("if(!this.filledFromFrozen){");
			sw.indent();
			sw.println("fillFromFrozen();");
			sw.println("this.filledFromFrozen=true;");
			sw.outdent();
			sw.println("}");
			sw.outdent();
			sw.println("}");

			sw.println("private void fillFromFrozen() {");
			sw.indent();

			sw.println("logger.info(\"Filling from frozen\");");
			sw.println(fillFromFrozenMethodBody.toString());
			sw.println("logger.info(\"Filled from frozen\");");

			sw.outdent();
			sw.println("}");

			// flush fills first so that fields hold values before any nested-change check, edits
			// the frozen proxy and returns the editable copy with changed attributes replayed.
			sw.println("@Override");
			sw.println("public %s flush(RequestContext context) {", proxyType.getSimpleSourceName());
			sw.indent();

			sw.println("logger.info(\"Flush entering\");");

			sw.println("ensureFillFromFrozen();");
			sw.println("%s editing = context.edit(this.frozen);", proxyType.getSimpleSourceName());
			sw.println();
			sw.println(flushMethodBody.toString());
			sw.println();
			sw.println("logger.info(\"Flush end\");");
			sw.println("return editing;");

			sw.outdent();
			sw.println("}");

			sw.println("@Override");
			// This counts only this wrapper's own changed_ flags; nested wrappers are checked only
			// inside flush, through hasChanges(Object).
			sw.println("public boolean hasChanges() {");
			sw.indent();

			sw.println("boolean hasChanges = false;");
			sw.println();
			sw.println(hasChangesMethodBody.toString());
			sw.println();
			sw.println("return hasChanges;");

			sw.outdent();
			sw.println("}");
			
			// True when obj is a wrapper reporting changes or a collection with any such element,
			// stopping at the first one; any other value gives false.
			sw.println("protected boolean hasChanges(Object obj) {");
			sw.println("	boolean hasChanges = false;");
			sw.println();
			sw.println("	if (obj instanceof IsProxyWrap<?>) {");
			sw.println("		hasChanges = ((IsProxyWrap<?>) obj).hasChanges();");
			sw.println("	} else if (obj instanceof Collection<?>) {");
			sw.println("		for (Object elm : ((Collection<?>) obj)) {");
			sw.println("			hasChanges |= this.hasChanges(elm);");
			sw.println("			if (hasChanges) {");
			sw.println("				break;");
			sw.println("			}");
			sw.println("		}");
			sw.println("	}");
			sw.println();
			sw.println("	return hasChanges;");
			sw.println("}");

			sw.commit(logger);
		}

	}
	/**
	 * Matches on the method name only and returns the first match, among the proxy's own and
	 * inherited methods. Parameter types and overloads are not compared.
	 */
	private JMethod checkProxyMethod(JMethod method) {
		for (JMethod proxyMethod : proxyType.getInheritableMethods()) {
			if(proxyMethod.getName().equals(method.getName())) {
				return proxyMethod;
				
			}
		}
		return null;
	}
	/**
	 * A setter setAddress(Address) gives "if(this.changed_address || this.hasChanges(address)) {
	 * editing.setAddress((P)this.proxyWrapper.ensureProxies(this.address, context)); }", where P
	 * is the proxy parameter type if known, else the attribute type; a primitive attribute gives
	 * "if(this.changed_age) { editing.setAge(this.age); }".
	 */
	protected void writeFlushMethodBody(StringBuffer flushMethodBody, String methodName,  String attributeName, JType attributeType, JType proxyParamType, GeneratorContext context) {
		if(attributeType.isClassOrInterface()!=null) {
			flushMethodBody.append(String.format("if(this.changed_%1$s || this.hasChanges(%1$s)) {", attributeName)).append('\n');
		} else {
			flushMethodBody.append(String.format("if(this.changed_%s) {", attributeName)).append('\n');
		}

		JClassType attributeClassType=attributeType.isClassOrInterface();
		if(attributeClassType!=null) {
			flushMethodBody.append(String.format("	editing.%1$s((%3$s)this.proxyWrapper.ensureProxies(this.%2$s, context));", methodName, attributeName, (proxyParamType != null ? proxyParamType.getQualifiedSourceName() : attributeClassType.getQualifiedSourceName())));
		} else {
			flushMethodBody.append(String.format("	editing.%s(this.%s);", methodName, attributeName));
		}
		flushMethodBody.append("\n}\n");
	}

	private SourceWriter getProxyWrapSourceWriter(TreeLogger logger, GeneratorContext ctx, String simpleClassname) throws UnableToCompleteException {
		JPackage classPkg=rfServiceManagerType.getPackage();
		// A missing package maps to the default package, the empty name.
		String packageName=classPkg==null?"":classPkg.getName();


		// tryCreate returns null when this class name was already generated in the context, which
		// the caller treats as nothing to write.
		PrintWriter printWriter=ctx.tryCreate(logger, packageName, simpleClassname);
		if(printWriter == null)
			return null;

		ClassSourceFileComposerFactory composerFactory=new ClassSourceFileComposerFactory(packageName, simpleClassname);

		String[] imports={
				EntityProxyId.class.getName(),
				Map.class.getName(),
				Set.class.getName(),
				List.class.getName(),
				HashSet.class.getName(),
				ArrayList.class.getName(),
				IsProxyWrap.class.getName(),
				RequestContext.class.getName(),
				toWrap.getQualifiedSourceName(),
				ProxyWrapper.class.getName(),
				FormatterLogger.class.getName(),
				Collection.class.getName(),
				proxyType.getQualifiedSourceName(),
		};

		for(String imp:imports)
			composerFactory.addImport(imp);

		// In proxy mode the wrapper implements the wrapped interface; in domain mode it subclasses
		// the domain type.
		switch (wrapping) {
		case RFProxy:
			composerFactory.addImplementedInterface(toWrap.getQualifiedSourceName());
			break;
		case DomainObject:
			composerFactory.setSuperclass(toWrap.getQualifiedSourceName());
			break;
		}
		
		// In either mode the class also implements IsProxyWrap over the proxy type, which supplies
		// flush and hasChanges.
		composerFactory.addImplementedInterface(String.format("%s<%s>", IsProxyWrap.class.getName(), proxyType.getQualifiedSourceName()));

		return composerFactory.createSourceWriter(ctx, printWriter);
	}

}
