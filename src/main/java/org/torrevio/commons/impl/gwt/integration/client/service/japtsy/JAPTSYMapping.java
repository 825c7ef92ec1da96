/*
 * Annotation on a type, kept at runtime. It names a servlet class, domain packages and a list of
 * nested Service entries, each pairing a client service interface with a server-side class. Four
 * enum-valued members choose the reaction to unwrappable domain methods, missing service mappings,
 * client/server domain mismatches and collection changes, each with a default.
 */
package org.torrevio.commons.impl.gwt.integration.client.service.japtsy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet.JAPTSYServiceServletBase;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JAPTSYMapping {

	Service[] services() default {};

    /**
     * There is no default, so every use of the annotation must name a servlet class.
     */
    Class<? extends JAPTSYServiceServletBase> servlet();

    String[] domainPackages() default {};


    public static enum UnwrappeableDomainMethodsPolicy {
        COMPILATION_ERROR,
        IGNORE
    }


    public static enum ServiceMappingNotFoundPolicy {
    	COMPILATION_ERROR,
		RUNTIME_EXCEPTION,
		NULL_RETURN
    }

    public static enum DomainClientServerMismatchPolicy {
        RUNTIME_EXCEPTION,
        IGNORE
    }

    public static enum ChangesOnCollectionAction {
        REPRODUCE_OPERATIONS,
        REPLACE_WHOLE_COLLECTION
    }

    public UnwrappeableDomainMethodsPolicy unwrappeableDomainMethodsPolicy() default UnwrappeableDomainMethodsPolicy.COMPILATION_ERROR;

    public ServiceMappingNotFoundPolicy serviceMappingNotFoundPolicy() default ServiceMappingNotFoundPolicy.COMPILATION_ERROR;

    public DomainClientServerMismatchPolicy domainClientServerMismatchPolicy() default DomainClientServerMismatchPolicy.RUNTIME_EXCEPTION;

    public ChangesOnCollectionAction changesOnCollectionAction() default ChangesOnCollectionAction.REPRODUCE_OPERATIONS;


    /**
     * Its target is ANNOTATION_TYPE, so it is used as a value inside another annotation, such as
     * the services() member above, and not placed on classes.
     */
    @Target(ElementType.ANNOTATION_TYPE)
	@Retention(RetentionPolicy.RUNTIME)
    public @interface Service {

    	/**
    	 * Fully qualified because, inside this annotation, the simple name Service refers to the
    	 * nested annotation itself.
    	 */
    	Class<? extends org.torrevio.commons.integration.service.Service> service();

    	Class<?> serverSide();

    }


}
