/*
 * Generates, at GWT rebind time, a client class that wraps RequestFactory proxies in wrapper
 * objects. generate derives the output class name, and writeProxyWrapper fills in its body through
 * the writer from getProxyWrapperSourceWriter. That writer reads proxyWrapperMapping and
 * rfServiceManagerType, inherited fields that this code uses only after super.generate has run.
 * The emitted class extends RFBaseProxyWrapper, is reached through a lazily created static get(),
 * and has a wrap method. wrap picks a wrapper class by proxy type and WrapType.
 */
package org.torrevio.commons.impl.gwt.rebind.service.requestfactory.generator;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JPackage;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.web.bindery.requestfactory.shared.BaseProxy;
import com.google.web.bindery.requestfactory.shared.EntityProxyId;
import com.google.web.bindery.requestfactory.shared.RequestContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.IsProxyWrap;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.ProxyWrapper;
import org.torrevio.commons.impl.gwt.integration.client.common.requestfactory.WrapType;
import org.torrevio.commons.impl.gwt.integration.client.service.requestfactory.rebind.internal.RFBaseProxyWrapper;
import org.torrevio.commons.utils.Format;

public class RFProxyWrapperGenerator extends RFGeneratorBase {
	private static final String GENERATED_CLASS_SUFIX = "Generated";

public RFProxyWrapperGenerator() {

		super();

	}

	@Override
	public String generate(TreeLogger logger, GeneratorContext context,
			String typeName) throws UnableToCompleteException {
		super.generate(logger, context, typeName);

		// For a typeName of X this gives XGenerated, placed in the package of
		// rfServiceManagerType.
		String rfProxyWrapperGeneratedSimpleClassname = typeName +GENERATED_CLASS_SUFIX;
		String rfProxyWrapperGeneratedFullClassname = rfServiceManagerType.getPackage().getName() +"."+rfProxyWrapperGeneratedSimpleClassname;

		logger.log(TreeLogger.Type.DEBUG, Format.substitute("Generating proxy wrapper {0}...",rfProxyWrapperGeneratedSimpleClassname));

		// The name is returned even when nothing was written, so a class that was already
		// generated is still used.
		writeProxyWrapper(logger,context,rfProxyWrapperGeneratedSimpleClassname);

		return rfProxyWrapperGeneratedFullClassname;
	}

	protected void writeProxyWrapper(TreeLogger logger, GeneratorContext context,
			String rfProxyWrapperGeneratedSimpleClassname) throws UnableToCompleteException {

		SourceWriter sw = getProxyWrapperSourceWriter(logger, context,rfProxyWrapperGeneratedSimpleClassname);

		// A null writer means tryCreate declined because the type already exists in this context,
		// so nothing is emitted twice.
		if (sw != null) {

			// The emitted get() builds one instance on first use and returns that instance on
			// later calls; the private constructor below blocks other instances.
			sw.println("private static %s singleton;",rfProxyWrapperGeneratedSimpleClassname);
			sw.println("public static %s get(){",rfProxyWrapperGeneratedSimpleClassname);
			sw.indent();
			sw.println("if(singleton==null) {");
			sw.indent();
			sw.println("singleton = new %s();",rfProxyWrapperGeneratedSimpleClassname);
			sw.outdent();
			sw.println("}");
			sw.println();
			sw.println("return singleton;");
			sw.outdent();
			sw.println("}");

			sw.println("private %s(){}",rfProxyWrapperGeneratedSimpleClassname);

			sw.println("public <T extends %s> Object wrap(T toWrap, Map<EntityProxyId<?>, IsProxyWrap<?>> proxyMap, WrapType wrapType) {",BaseProxy.class.getSimpleName());
			// Already wrapped values come back unchanged, so wrapping a wrapper never nests.
			sw.println("if(toWrap instanceof %s) { return toWrap; }",IsProxyWrap.class.getSimpleName());
			
			// Each mapping emits a branch that ends in "} else ", so the next branch's if chains
			// onto it. With two mappings the output reads if(A && wrapType==WrapType.X){...} else
			// if(B ...){...} else {return toWrap;}. The first branch that matches, in keySet
			// iteration order, wins.
			for(JClassType wrapper:proxyWrapperMapping.keySet()){
				ProxyWrapperMap proxyWrapMap = proxyWrapperMapping.get(wrapper);
				String proxyWrap = proxyWrapMap.className;
				JClassType proxy = proxyWrapMap.wrappedProxy;
				sw.println("if(toWrap instanceof %s && wrapType==%s.%s) {",proxy.getSimpleSourceName(),WrapType.class.getSimpleName(),proxyWrapMap.wrapping.name());
				sw.indent();
				sw.println("return new %s((%s)toWrap, this, proxyMap);",proxyWrap,proxy.getSimpleSourceName());
				sw.outdent();
				sw.println("} else ");
			}
			

			// This closing else ends the chain; with an empty mapping it stands alone, and any
			// unmatched proxy is returned as is.
			sw.println("{\n\treturn toWrap;\n}");
			sw.println();

			sw.println("}");

			sw.println();

			// Nothing reaches the generated unit until commit is called.
			sw.commit(logger);
		}
	}

	private SourceWriter getProxyWrapperSourceWriter(TreeLogger logger, GeneratorContext ctx,String simpleClassname) throws UnableToCompleteException {

		JPackage classPkg = rfServiceManagerType.getPackage();
		// A type without a package is written to the default package, named by the empty string.
		String packageName = classPkg == null ? "" : classPkg.getName();

		PrintWriter printWriter = ctx.tryCreate(logger, packageName, simpleClassname);

		if (printWriter == null) {

			return null;

		}

		ClassSourceFileComposerFactory composerFactory = new ClassSourceFileComposerFactory(packageName,simpleClassname);

		String[] imports = { 
				EntityProxyId.class.getName(),
				Map.class.getName(),
				Set.class.getName(),
				List.class.getName(),
				HashSet.class.getName(),
				ArrayList.class.getName(),
				IsProxyWrap.class.getName(),
				RequestContext.class.getName(),
				ProxyWrapper.class.getName(),
				BaseProxy.class.getName(),
				RFBaseProxyWrapper.class.getName(),
				WrapType.class.getName()};

		for (String imp : imports) {

			composerFactory.addImport(imp);

		}

		// Each mapped wrapper type is imported so the simple class names emitted in wrap resolve.
		for(JClassType proxyWrapper:proxyWrapperMapping.keySet()){
			composerFactory.addImport(proxyWrapper.getQualifiedSourceName());
		}
		
		// The simple superclass name resolves through the RFBaseProxyWrapper import added above.
		composerFactory.setSuperclass(RFBaseProxyWrapper.class.getSimpleName());

		return composerFactory.createSourceWriter(ctx, printWriter);

	}

}
