/*
 * Answers remote calls in which each request names a service class, a method and JSON-encoded
 * parameters. The class name is checked against the set given to the constructor, the class is
 * instantiated, and the method is resolved from the parameter classes. Arguments are decoded from
 * JSON (persisted entities are loaded through a locator and have client changes applied), checked
 * with Bean Validation when a validator exists, and passed to the method. The result is walked
 * recursively back into JSON: plain objects are written inline, while entities become references
 * whose property lists go into a map keyed by id string, so each entity's properties are written
 * once per response. Which properties are walked follows the dotted property paths requested,
 * resolved against the method's generic return type, and subclasses supply entity locators, id
 * resolution, persistence checks and real entity classes.
 */
package org.torrevio.commons.impl.gwt.integration.server.service.japtsy.servlet;

import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.BAD_JSON_VALUE;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.CONSTRAINT_VIOLATION_EXCEPTION;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.EXPECTED_DATA_NOT_FOUND;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_DOMAIN_CLASS;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_OBJECT_PROPERTY;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_SERVICE_METHOD;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_TRANSFERABLE_CLASS;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.INVALID_TYPE_VARIABLE;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.SERVICE_CLASS_NOT_FOUND;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.SERVICE_ERROR;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.UNABLE_TO_GET_ENTITY_BY_ID;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.UNABLE_TO_GET_ENTITY_LOCATOR;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.UNABLE_TO_GET_SERVICE_INSTANCE;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.UNABLE_TO_SET_ENTITY_CHANGE;
import static org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException.ErrorCode.UNABLE_TO_SET_ENTITY_OPERATION;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.googlecode.openbeans.BeanInfo;
import com.googlecode.openbeans.IntrospectionException;
import com.googlecode.openbeans.PropertyDescriptor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.rpc.JAPTSYService;
import org.torrevio.commons.japtsy.server.model.biz.EntityIdResolver;
import org.torrevio.commons.japtsy.server.model.biz.InvocationResult;
import org.torrevio.commons.japtsy.server.model.biz.JAPTSYService_Impl;
import org.torrevio.commons.japtsy.server.model.biz.RequiredPropertiesMap;
import org.torrevio.commons.japtsy.shared.model.biz.EntityLocator;
import org.torrevio.commons.japtsy.shared.model.biz.InvalidTransferableClass;
import org.torrevio.commons.japtsy.shared.model.biz.InvalidTransferableField;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYDataTypeHelper;
import org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException;
import org.torrevio.commons.japtsy.shared.model.domain.DebugOptions;
import org.torrevio.commons.japtsy.shared.model.domain.EntityReference;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYChangeType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationResponse;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYConstraintViolationSet;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYData;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYGetterInfo;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYNonPersistedEntity;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectChange;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectOperation;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYObjectProperty;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYParameter;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYRequest;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYResponse;
import org.torrevio.commons.japtsy.shared.model.domain.ObjectData;
import org.torrevio.commons.japtsy.shared.model.domain.PersistedEntity;
import org.torrevio.commons.model.features.ObservableOperation;
import org.torrevio.commons.utils.BufferLogger;
import org.torrevio.commons.utils.Format;
import org.torrevio.commons.utils.logs.Log4JFormatterLogger;

/**
 * The server part of the JAPTSY protocol. See JAPTSYService documentation for
 * more info.
 *
 * @see JAPTSYService
 *
 */
public abstract class JAPTSYServiceServletBase extends RemoteServiceServlet
        implements JAPTSYService {

    /**
     * Service helper used for introspection, entity checks and date
     * formatting/parsing.
     */
    private final JAPTSYService_Impl serviceImpl;

    /**
     * The real class of each class of object, as {@link #getEntityRealClass(Object)} answered it once.
     */
    private final Map<Class<?>, Class<?>> entityRealClasses = new ConcurrentHashMap<Class<?>, Class<?>>();

    /**
     * The names of the service classes that this servlet serves: a request may name no other.
     */
    private final Set<String> serviceClassNames = new HashSet<String>();

    /**
     * Gets the entity locator used to find persisted entities of the given
     * class.
     *
     * @param <T>
     * @param classType
     * @return
     * @throws java.lang.Exception
     */
    protected abstract <T> EntityLocator<T, ?> getEntityLocator(
            Class<T> classType) throws Exception;

    // <editor-fold defaultstate="collapsed" desc="Bean Validation stuff">
    private final static BufferLogger logger = BufferLogger.getLogger(
            JAPTSYServiceServletBase.class, Log4JFormatterLogger.implementator());
    /**
     * Dumps request and response payloads and processing times to standard
     * output. It can be activated through
     * -Dioccommons.japtsy.dumpPayload=true
     */
    private static final boolean DUMP_PAYLOAD =
            Boolean.getBoolean("ioccommons.japtsy.dumpPayload");

    private static final long serialVersionUID = -5319776260950718099L;

    /**
     * Shared by every instance of the servlet; it stays null when no Bean Validation provider
     * could be built, and then ensureArgsValidation checks nothing and lets every argument
     * through.
     */
    private static Validator jsr303Validator;

    static {
        // Building the default factory throws ValidationException when no provider is available,
        // so catching it lets the class load and the servlet run without argument validation.
        try {
            ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
            jsr303Validator = validatorFactory.getValidator();
        } catch (ValidationException e) {
            logger.info("Unable to initialize a JSR 303 Bean Validator");
            // Keeping the field explicitly null makes the null test in ensureArgsValidation the
            // only switch between validating and not validating.
            jsr303Validator = null;
        }
    }

    /**
     * Pairs a decoded value with the class it was decoded as. The class matters to
     * setValueReplaced, which looks up a setter by that exact parameter type; fromJson leaves it
     * null for JSON null objects and for arrays, lists and sets, which makes setValueReplaced fall
     * back to a lookup by name.
     */
    protected static class ValueType {

        /**
         * Value got parsing json and converting it to appropriate value in fromJson method.
         */
        private Object value;
        /**
         * Type of value got or required to be returned parsing json and converting it to appropriate value in fromJson method.
         */
        private Class<?> type;

        public ValueType(Object value, Class<?> type) {
            this.value = value;
            this.type = type;
        }

        public Class<?> getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Construction and Send method">
    public static class ObjectInfo {

        /**
         * Written directly by getObjectInfo rather than through the setters;
         * generateJsonizableObject reads it to choose between inline plain-object output and an
         * entity reference.
         */
        private boolean isEntity;
        /**
         * Holds the class getEntityRealClass gave for any object, entity or not;
         * generateJsonizableObject uses it as the written class name only when isEntity is true,
         * and the object's own runtime class otherwise.
         */
        private Class<?> entityRealClass;

        public boolean isEntity() {
            return isEntity;
        }

        public void setEntity(boolean isEntity) {
            this.isEntity = isEntity;
        }

        /**
         * Returns the real class stored by getObjectInfo, the same value read as entityRealClass
         * by generateJsonizableObject.
         */
        public Class<?> getClazz() {
            return entityRealClass;
        }

        public void setClazz(Class<?> clazz) {
            this.entityRealClass = clazz;
        }
    }

    /**
     * @param serviceImpl service helper used for introspection, entity checks
     * and date handling
     * @param serviceClasses the server-side service classes that requests may
     * call (the serverSide classes of the mapping that names this servlet)
     */
    public JAPTSYServiceServletBase(JAPTSYService_Impl serviceImpl, Class<?>... serviceClasses) {
        // The helper is used throughout: getters and setters lookup, introspection, entity checks
        // and date parsing and formatting all go through it.
        this.serviceImpl = serviceImpl;
        for (Class<?> serviceClass : serviceClasses) {
            // Only the names are kept; loading and instantiation of a service class happen per
            // request in send. The set is filled here and only read afterwards, and a class passed
            // twice counts once.
            serviceClassNames.add(serviceClass.getName());
        }
    }

    /**
     * Receives the request, invokes the requested service method and returns
     * its result formatted as JSON. Method arguments are validated through
     * Bean Validation (JSR 303) when a validator is available.
     *
     * @param request
     *
     * @return response
     *
     * @throws JAPTSYServiceException if errors ocurr when processing the
     * request
     */
    @Override
    public JAPTSYResponse send(JAPTSYRequest request)
            throws JAPTSYServiceException {
        // The whole body sits in one try so that every JAPTSYServiceException thrown on the way is
        // logged and the buffered logger flushed before it reaches the caller.
        if (logger.isTraceEnabled()) {
            logger.trace("send(JAPTSYRequest) - start");
        }

        try {

            // Prints the request through its toString when the dump system property is set; the
            // same flag drives the three timing lines and the response dump below.
            if (DUMP_PAYLOAD) {
                System.out.println(">>> " + request);
            }

            // Start of the "processing request" timing, which covers service lookup, method
            // resolution, argument decoding and the return type check.
            Date dsR = new Date();

            String serviceClassName = request.getServiceClassName();
            String methodName = request.getMethodName();
            String[] requiredProperties = request.getRequiredProperties();
            JAPTSYParameter[] parameters = request.getParameters();

            // <editor-fold defaultstate="collapsed" desc="Service instance loading">
            Class<?> serviceClass = null;
            Object serviceInstance = null;
            // The name is checked against the configured set before Class.forName, so no class
            // named by a request is loaded or instantiated unless it was passed to the
            // constructor; any other name fails here with SERVICE_CLASS_NOT_FOUND.
            if (!serviceClassNames.contains(serviceClassName)) {
                throw new JAPTSYServiceException(SERVICE_CLASS_NOT_FOUND,
                        Format.substitute("Service class name '{0}' isn't served by this servlet", serviceClassName));
            }
            try {
                // Class.forName with one argument initializes the class and uses the loader of
                // this class.
                serviceClass = Class.forName(serviceClassName);
                // A new instance is asked for on every request; the instance is then only used for
                // this call.
                serviceInstance = getServiceInstance(serviceClass);
            } catch (ClassNotFoundException e) {
                // A listed name whose class cannot be loaded is reported with the same code as an
                // unlisted one, while every failure to create the instance maps to
                // UNABLE_TO_GET_SERVICE_INSTANCE; the catch-all for Exception has to stay last
                // because Java rejects a catch of a subclass after its superclass.
                throw new JAPTSYServiceException(SERVICE_CLASS_NOT_FOUND,
                        Format.substitute("Service class name '{0}' wasn't found on server", serviceClassName), e);
            } catch (InstantiationException e) {
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Unable to get to a service instance for '{0}' on server", serviceClassName), e);
            } catch (IllegalAccessException e) {
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Unable to get to a service instance for '{0}' on server", serviceClassName), e);
            } catch (IllegalArgumentException e) {
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Unable to get to a service instance for '{0}' on server", serviceClassName), e);
            } catch (InvocationTargetException e) {
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Unable to get to a service instance for '{0}' on server", serviceClassName), e);
            } catch (NoSuchMethodException e) {
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Unable to get to a service instance for '{0}' on server", serviceClassName), e);
            } catch (SecurityException e) {
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Unable to get to a service instance for '{0}' on server", serviceClassName), e);
            } catch (Exception e) { // Other exceptions
                throw new JAPTSYServiceException(UNABLE_TO_GET_SERVICE_INSTANCE,
                        Format.substitute("Error ocurred when trying to get a service instance for '{0}' on server", serviceClassName), e);
            }
            //</editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Method loading">
            Method method = null;
            // Filled in request order; Class.getMethod matches declared parameter types exactly,
            // with no boxing or widening, so the classes collected here must equal those of the
            // target method.
            List<Class<?>> parameterTypes = new ArrayList<Class<?>>();
            try {

                // A request with no parameter array leaves the list empty, which looks up a method
                // taking no arguments.
                if (parameters != null) {
                    for (JAPTSYParameter parameter : parameters) {
                        String methodParameterClassname = parameter.getClassName();
                        Class<?> parameterClass = null;

                        // A class name is sent for every parameter that is not a primitive; it is
                        // loaded with the loader of this class.
                        if (methodParameterClassname != null) {
                            try {
                                // Loaded without being initialized: only a class of the method found below is used.
                                parameterClass = Class.forName(methodParameterClassname, false, JAPTSYServiceServletBase.class.getClassLoader());
                            } catch (ClassNotFoundException e) {
                                // A parameter class the server cannot load is reported with the
                                // same code as an unknown service class, naming both the parameter
                                // class and the service.
                                logger.error(e, "send(JAPTSYRequest)");
                                throw new JAPTSYServiceException(SERVICE_CLASS_NOT_FOUND,
                                        Format.substitute("Parameter class name '{0}' used on service '{1}' wasn't found on server",
                                        methodParameterClassname,
                                        serviceClassName),
                                        e);
                            }
                        } else {
                            // Basic types come without class name
                            if (!parameter.getType().isPrimitive()) {
                                // Without a class name the parameter must be flagged primitive;
                                // anything else is rejected before the type switch, with the
                                // parameter and the whole request logged.
                                String exceptionMsg = "Expected parameter class name for non-primitive object but found null.";

                                JAPTSYServiceException e = new JAPTSYServiceException(SERVICE_CLASS_NOT_FOUND,
                                        exceptionMsg);
                                logger.error(e, "{0}\nParameter:{1}\nRequest:{2}",
                                        exceptionMsg,
                                        parameter, request);
                                throw e;
                            }

                            // Only the nine primitive-capable kinds map to a class here, such as
                            // Integer to int.class and Boolean to boolean.class; Date, String,
                            // BigDecimal and every other kind end in the error branch, since as
                            // primitives they have no class.
                            switch (parameter.getType().getType()) {
                                case Byte:
                                    parameterClass = byte.class;
                                    break;
                                case Char:
                                    parameterClass = char.class;
                                    break;
                                case Boolean:
                                    parameterClass = boolean.class;
                                    break;
                                case Void:
                                    parameterClass = void.class;
                                    break;
                                case Double:
                                    parameterClass = double.class;
                                    break;
                                case Float:
                                    parameterClass = float.class;
                                    break;
                                case Integer:
                                    parameterClass = int.class;
                                    break;
                                case Long:
                                    parameterClass = long.class;
                                    break;
                                case Short:
                                    parameterClass = short.class;
                                    break;
                                case Date:
                                case String:
                                case BigDecimal:
                                default:
                                    throw new JAPTSYServiceException(SERVICE_CLASS_NOT_FOUND,
                                            Format.substitute("Unexpected type {0} as primitive",
                                            parameter.getType().getType()));
                            }
                        }

                        // One entry per parameter, so the array passed to getMethod has the same
                        // length and order as the request's parameters.
                        parameterTypes.add(parameterClass);
                    }

                }
                // getMethod finds public methods, inherited ones included. For parameters sent as
                // primitive Integer and class java.lang.String it searches name(int, String); a
                // method declared as name(Integer, String) would not be found and the request ends
                // with INVALID_SERVICE_METHOD.
                method = serviceClass.getMethod(methodName, parameterTypes.toArray(new Class<?>[parameterTypes.size()]));
                // The methods that every object has (wait, notify, getClass...) are no service methods.
                if (method.getDeclaringClass() == Object.class) {
                    // Thrown so that the catch below turns it into the same INVALID_SERVICE_METHOD
                    // answer as any method name that does not exist.
                    throw new NoSuchMethodException(methodName);
                }

            } catch (NoSuchMethodException e) {
                // The message lists the parameter classes collected, which helps tell a wrong name
                // from a wrong signature.
                throw new JAPTSYServiceException(INVALID_SERVICE_METHOD,
                        Format.substitute("Method {0}({1}) not found on service '{2}' on server",
                        methodName, parameterTypes != null ? parameterTypes : "", serviceClassName), e);
            } catch (SecurityException e) {
                throw new JAPTSYServiceException(INVALID_SERVICE_METHOD,
                        Format.substitute("Unable to access method {0}({1}) on service '{2}' on server",
                        methodName, parameterTypes != null ? parameterTypes : "", serviceClassName), e);
            }
            //</editor-fold>

            Object[] args = getArguments(parameters,
                    request.getDebugOptions() != null
                    ? request.getDebugOptions().isPrettyPrintResponseJson()
                    : false,
                    request.getNonPersistedEntitiesProperties(),
                    method);

            // <editor-fold defaultstate="collapsed" desc="Invoke and getJsonizableObject result">
            JAPTSYDataTypeInfo resultTypeInfo;
            try {
                // The generic return type is checked before the method runs, so a method whose
                // result cannot be transferred fails without being invoked; the type info returned
                // drives jsonizing the result and choosing the required-properties map.
                resultTypeInfo = JAPTSYDataTypeHelper.get().assertValidType(method.getGenericReturnType());
            } catch (InvalidTransferableField e) {
                logger.error(e, "invoke(Object, Method, Object)");
                // An invalid field in the return type is reported as an invalid service method,
                // while an invalid class keeps its own code and message.
                throw new JAPTSYServiceException(INVALID_SERVICE_METHOD,
                        Format.substitute("Invalid transferible return type on method {0} on service '{1}' on server. Reason: {2}",
                        method.getName(), serviceInstance, e.getMessage()), e);
            } catch (InvalidTransferableClass e) {
                logger.error(e, "invoke(Object, Method, Object)");
                throw new JAPTSYServiceException(INVALID_TRANSFERABLE_CLASS,
                        e.getMessage(), e);
            }

            // End of the request-processing timing, printed in seconds only when payload dumping
            // is on.
            Date deR = new Date();
            if (DUMP_PAYLOAD) {
                System.out.println(String.format("%fs %s processing request", (deR.getTime() - dsR.getTime()) / 1000d, methodName));
            }

            // Start of the invocation timing, which covers argument validation and the method
            // call.
            Date dsI = new Date();

            InvocationResult result = null;
            try {
                // Validation runs inside the same try as the call, so a
                // ConstraintViolationException from it takes the Throwable branch exactly like one
                // thrown by the service method, and becomes a CONSTRAINT_VIOLATION_EXCEPTION
                // failure.
                ensureArgsValidation(args);
                // A failure in any branch below is stored in the result rather than thrown at
                // once, and thrown in one place after the try.
                result = invoke(serviceInstance, method, args);
            } catch (IllegalAccessException e) {
                // Raised by reflection when the method cannot be accessed; reported as an invalid
                // service method.
                logger.error(e, "invoke(Object, Method, Object)");
                result = new InvocationResult(new JAPTSYServiceException(
                        INVALID_SERVICE_METHOD,
                        Format.substitute("Unable to access method {0} on service '{1}' on server",
                        method.getName(), serviceInstance), e));
            } catch (IllegalArgumentException e) {
                // Raised by reflection when the arguments do not fit the method; an
                // IllegalArgumentException thrown by the service method itself arrives wrapped in
                // InvocationTargetException and takes the Throwable branch instead.
                logger.error(e, "invoke(Object, Method, Object)");
                result = new InvocationResult(new JAPTSYServiceException(
                        INVALID_SERVICE_METHOD,
                        Format.substitute("Invalid arguments invoking method {0} on service '{1}' on server",
                        method.getName(), serviceInstance), e));
            } catch (Throwable e) {
                // Even RuntimeExceptions
                Throwable t = e;
                // The original throwable is logged before unwrapping, so the log keeps the
                // reflection wrapper too.
                logger.error(t, "invoke(Object, Method, Object)");
                // Exceptions from the service method come wrapped by reflection; only one level is
                // removed, so the type and message used below are those the method threw.
                if (t instanceof InvocationTargetException) {
                    t = t.getCause();
                }
                String message = t.getMessage();
                // Both a null and an empty message become a fixed text, so the client always
                // receives some message.
                if (message == null || message.isEmpty()) {
                    message = "Unexpected service error";
                }

                JAPTSYServiceException japtsyException = null;
                // Violations from validation or from the service itself are converted with their
                // beans jsonized, using the request's pretty-print option, and attached to the
                // exception for the client.
                if (t instanceof ConstraintViolationException) {
                    ConstraintViolationException cve = (ConstraintViolationException) t;
                    Set<ConstraintViolation<?>> constraintViolations = cve.getConstraintViolations();
                    JAPTSYConstraintViolationSet cvsJaptsyImpl = constraintViolations2japtsyImpl(
                            constraintViolations,
                            request.getDebugOptions() != null
                            ? request.getDebugOptions().isPrettyPrintResponseJson()
                            : false);

                    japtsyException = new JAPTSYServiceException(CONSTRAINT_VIOLATION_EXCEPTION, message, t);
                    japtsyException.setConstraintViolations(cvsJaptsyImpl);
                }
                else {
                    // Everything else becomes a generic service error carrying the unwrapped
                    // cause.
                    japtsyException = new JAPTSYServiceException(SERVICE_ERROR, message, t);
                }

                result = new InvocationResult(japtsyException);
            }

            // Any failure recorded above is thrown here and reaches the outer catch, so the
            // invocation timing and the result jsonizing below run only after success.
            if (result.getFailure() != null) {
                throw result.getFailure();
            }

            // End of the invocation timing; the response timing starts right after.
            Date deI = new Date();
            if (DUMP_PAYLOAD) {
                System.out.println(String.format("%fs %s invoking service method", (deI.getTime() - dsI.getTime()) / 1000d, methodName));
            }

            Date dsP = new Date();
            //</editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Result jsonization...">
            RequiredPropertiesMap propertyLevels = result.getSuccess() != null ? getRequiredPropertiesMap(requiredProperties, method.getGenericReturnType(), resultTypeInfo) : null;

            // A null result is jsonized with a null property map; for container and object results
            // the map limits which properties are walked.
            JAPTSYResponse response = success2response(result.getSuccess(), resultTypeInfo,
                    propertyLevels,
                    request.getDebugOptions());

            // Report the requested properties which were ignored
            if (propertyLevels != null) {
                // The requested paths that matched no property are sent back so the client can see
                // them; they are also logged as a warning when there are any.
                response.setIgnoredRequiredProperties(propertyLevels.getIgnoredRequiredProperties());
                if (response.getIgnoredRequiredProperties() != null && !response.getIgnoredRequiredProperties().isEmpty()) {
                    logger.warn(String.format("Some requested properties were ignored on %s.%s call: %s", serviceInstance, method.getName(), response.getIgnoredRequiredProperties()));
                }
            }

            Date deP = new Date();
            if (DUMP_PAYLOAD) {
                System.out.println(String.format("%fs %s processing response", (deP.getTime() - dsP.getTime()) / 1000d, methodName));
            }
            //</editor-fold>

            if (DUMP_PAYLOAD) {
                // Prints the response through its toString when payload dumping is on.
                System.out.println("<<< " + response);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("send(JAPTSYRequest) - end");
            }
            // Only reached after a successful call, with both the result JSON and the entity data
            // map filled.
            return response;
        } catch (JAPTSYServiceException e) {
            // Only JAPTSYServiceException is caught here; it is logged, the buffered logger is
            // flushed so held lines are written, and the same exception is rethrown to the caller.
            logger.error(e, "send(JAPTSYRequest)");
            logger.flush();
            throw e;
        }
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Core methods">
    protected void ensureArgsValidation(Object[] args) {
        // Collects the violations of all non-null arguments into one set, so a single exception
        // reports every violating argument rather than only the first. For example, two arguments
        // with one violation each give one exception holding two violations; no validator, a null
        // array or only null arguments return without throwing.
        Set<ConstraintViolation<?>> constraintViolations = new HashSet<ConstraintViolation<?>>();

        if (jsr303Validator != null) {
            if (args != null) {
                for (Object arg : args) {
                    // Each argument is validated as a bean with Validator.validate, so the
                    // constraints checked are those declared on the argument's class; null
                    // arguments are skipped.
                    if (arg != null) {
                        Set<ConstraintViolation<Object>> argViolations =
                                jsr303Validator.validate(arg);
                        if (argViolations != null) {
                            constraintViolations.addAll(argViolations);
                        }
                    }
                }
            }
        }

        if (!constraintViolations.isEmpty()) {
            // Thrown to send, where the Throwable branch converts it into a constraint-violation
            // answer for the client.
            throw new ConstraintViolationException(constraintViolations);
        }
    }

    /**
     * Invokes the service method
     *
     * @param serviceInstance instance of service
     * @param method method to invoke
     * @param args arguments for method
     *
     * @return invocation result to return to client
     *
     * @throws IllegalAccessException if method is not accessible from server
     * side
     * @throws IllegalArgumentException if passed arguments are wrong
     * @throws InvocationTargetException if method has thrown an exception
     */
    protected InvocationResult invoke(Object serviceInstance, Method method,
            Object... args) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            Exception {
        // Being protected, this can be overridden; send maps IllegalAccessException and
        // IllegalArgumentException to invalid-method errors and any other throwable, including the
        // InvocationTargetException wrapping the service's own exception, to a service or
        // constraint error.
        if (logger.isTraceEnabled()) {
            logger.trace("invoke(Object, Method, Object) - start");
        }

        // <editor-fold defaultstate="collapsed" desc="Actual service method invocation">

        Object result = method.invoke(serviceInstance, args);

        // The return value is wrapped as the success of the result; a void method yields null
        // here, which send jsonizes as null with no property map.
        InvocationResult returnInvocationResult = new InvocationResult(result);
        if (logger.isTraceEnabled()) {
            logger.trace("invoke(Object, Method, Object) - end");
        }
        return returnInvocationResult;
        //</editor-fold>
    }

    /**
     * Gets an instance of the specified service
     *
     * @param serviceClass class to instantiate
     *
     * @return instantiated service
     *
     * @throws InstantiationException if service cannot be instantiated
     * @throws IllegalAccessException if default constructor is not accessible
     */
    protected Object getServiceInstance(Class<?> serviceClass)
            throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {
        // Class.newInstance needs an accessible no-argument constructor and passes on any
        // exception the constructor throws; the wider throws clause lets an overriding method
        // create instances another way and still have each failure mapped in send.
        if (logger.isTraceEnabled()) {
            logger.trace("getServiceInstance(Class<?>) - start");
        }

        Object returnObject = serviceClass.newInstance();
        if (logger.isTraceEnabled()) {
            logger.trace("getServiceInstance(Class<?>) - end");
        }
        return returnObject;
    }

    /**
     * Gets the arguments for a given method JSON-unwrapping them through gson
     * library.
     *
     * @param parameters arguments to unwrap
     * @param jsonPrettyPrinting
     * @param nonPersistedEntitiesProperties properties of the non-persisted
     * entities sent by client
     * @param method
     * @return the unwrapped arguments, or null if parameters is null
     *
     * @throws org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException
     */
    protected Object[] getArguments(JAPTSYParameter[] parameters, boolean jsonPrettyPrinting,
            Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
            Method method)
            throws JAPTSYServiceException {
        if (logger.isTraceEnabled()) {
            logger.trace("getArguments(Parameter[], boolean) - start");
        }

        // No parameter array gives a null argument array, which Method.invoke treats as no
        // arguments.
        if (parameters == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("getArguments(Parameter[], boolean) - end");
            }
            return null;
        }

        // Built with the same settings as on the response side; the pretty-print flag only changes
        // how JSON is written, not how the parameters here are read.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeSpecialFloatingPointValues();
        if (jsonPrettyPrinting) {
            gsonBuilder.setPrettyPrinting();
        }
        Gson gson = gsonBuilder.create();

        // Arguments keep the order of the parameters, which is the order used to resolve the
        // method.
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            JAPTSYParameter parameter = parameters[i];
            String json = parameter.getJson();
            JAPTSYDataTypeInfo datatypeInfo = parameter.getType();
            // Each argument gets a new non-persisted entity cache, so an id seen twice inside one
            // argument decodes to one shared object, while the same id in two different arguments
            // gives two separate instances.
            ValueType valueType = fromJson(json, datatypeInfo, gson,
                    nonPersistedEntitiesProperties,
                    new HashMap<String, Object>());
            args[i] = valueType.value;

        }
        if (logger.isTraceEnabled()) {
            logger.trace("getArguments(Parameter[], boolean) - end");
        }
        return args;
    }

    /**
     * Decodes one value from JSON given as either a String (a parameter or property text) or a
     * JsonElement (an element of an array, list or set), and returns it with the class it was
     * decoded as. Scalars go through Gson with the primitive or boxed class; dates and decimals
     * are read as strings and converted; collections recurse per element; objects are built from
     * their property lists, or loaded as entities and changed as the client asked. The cache
     * passed in is shared by the whole recursion, so one non-persisted entity id always yields one
     * instance.
     */
    @SuppressWarnings("unchecked")
    protected ValueType fromJson(Object json, JAPTSYDataTypeInfo datatypeInfo,
            Gson gson, Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
            Map<String, Object> nonPersistedEntityCache)
            throws JAPTSYServiceException {
        if (logger.isTraceEnabled()) {
            logger.trace("fromJson(Object, DataTypeInfo, Gson) - start");
        }

        Object value = null;

        // Chooses between the primitive and the boxed class, such as int.class or Integer.class,
        // which in turn decides the exact setter parameter type matched by setValueReplaced.
        boolean primitive = datatypeInfo.isPrimitive();
        JAPTSYDataType type = datatypeInfo.getType();
        String requiredClassName = datatypeInfo.getRequiredTypeClassname();

        Class<?> requiredClass = null;
        // The required class is loaded whenever a name is sent, even for kinds that do not use it;
        // Class.forName initializes it, and a name the server cannot load fails with
        // INVALID_DOMAIN_CLASS.
        if (requiredClassName != null) {
            try {
                requiredClass = Class.forName(requiredClassName);
            } catch (ClassNotFoundException e) {
                logger.error(e, "fromJson(Object, DataTypeInfo, Gson)", e);
                throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                        Format.substitute("The domain class '{0}' wasn't found on server", requiredClassName), e);
            }
        }

        Class<?> classType = null;
        // The switch has no default branch, so a kind not listed leaves both the value and the
        // class null.
        switch (type) {
            case Byte:
                // Every scalar case follows the same pattern: a String is parsed as JSON text and
                // a JsonElement is converted directly, both through the same Gson instance.
                classType = primitive ? byte.class : Byte.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Char:
                classType = primitive ? char.class : Character.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Boolean:
                classType = primitive ? boolean.class : Boolean.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Void:
                // A void-typed value is always null, whatever the JSON holds.
                classType = primitive ? void.class : Void.class;
                value = null; // null value despite of it's type
                break;

            case Double:
                classType = primitive ? double.class : Double.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Float:
                classType = primitive ? float.class : Float.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Integer:
                classType = primitive ? int.class : Integer.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Long:
                classType = primitive ? long.class : Long.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Short:
                classType = primitive ? short.class : Short.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Date:
                // Dates travel as JSON strings and are decoded as String first; the class is
                // switched to Date afterwards, so a setter lookup searches for a Date parameter.
                // JSON null gives a null value while the class is still Date.class.
                classType = String.class;
                String dateTime = (String) (json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType));
                if (dateTime != null) {
                    try {
                        // Parsing is left to the helper, the counterpart of formatDateTime on the
                        // response side; an unparseable text fails with BAD_JSON_VALUE naming the
                        // date.
                        value = serviceImpl.parseDateTime(dateTime);
                    } catch (ParseException e) {
                        throw new JAPTSYServiceException(BAD_JSON_VALUE,
                                Format.substitute("Error trying to parse date '{0}'", dateTime), e);
                    }
                } else {
                    value = null;
                }
                classType = Date.class;
                break;

            case String:
                classType = String.class;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case BigDecimal:
                // Decimals also travel as strings so no digits are lost through a double: the JSON
                // text "12.50" becomes a BigDecimal of value 12.50 with scale 2, and JSON null
                // gives null.
                classType = String.class;
                String strBigDecimalNo = (String) (json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType));
                value = strBigDecimalNo != null ? new BigDecimal(strBigDecimalNo) : null;
                classType = BigDecimal.class;
                break;

            case Enum:
                // Enum values are decoded by Gson into the required class, so for this kind the
                // required class name has to be sent.
                classType = requiredClass;
                value = json instanceof String
                        ? gson.fromJson((String) json, classType)
                        : gson.fromJson((JsonElement) json, classType);
                break;

            case Array: {
                // JsonParser turns both input forms into one JsonElement; JSON null gives a null
                // array, and the value's class stays null for this kind.
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = json instanceof String
                        ? parser.parse((String) json)
                        : parser.parse(new JsonTreeReader((JsonElement) json));
                JsonArray jsonArray = jsonElement.isJsonNull()
                        ? null
                        : jsonElement.getAsJsonArray();

                Object[] array = null;

                if (jsonArray != null) {
                    // The first parametrized type describes the elements; it picks the array's
                    // component class and decodes each element.
                    JAPTSYDataTypeInfo parameterType = datatypeInfo.getParametrizedTypes()[0]; // Element type used to create the array with the appropiate class
                    int size = jsonArray.size();
                    // Primitive element kinds get boxed arrays, so int elements give an Integer[];
                    // setters that take int[] receive a converted copy from ensureProperArray.
                    array = newArray(parameterType, requiredClass, size, json); // Only instantiates the array; values are filled below

                    for (int j = 0; j < size; j++) {
                        JsonElement arrayValue = jsonArray.get(j);
                        // Each element recurses with the same cache, so repeated non-persisted ids
                        // across elements decode to one object.
                        ValueType valueType = fromJson(arrayValue, parameterType, gson,
                                nonPersistedEntitiesProperties,
                                nonPersistedEntityCache);
                        Object element =
                                valueType != null
                                ? valueType.value
                                : null;
                        array[j] = element;
                    }
                }

                value = array;
                break;
            }
            // The list keeps the JSON order and may hold null elements; the value's class stays
            // null, so a replaced list property finds its setter by name.
            case List: {
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = json instanceof String
                        ? parser.parse((String) json)
                        : parser.parse(new JsonTreeReader((JsonElement) json));
                JsonArray jsonArray = jsonElement.isJsonNull()
                        ? null
                        : jsonElement.getAsJsonArray();

                List<Object> list = null;

                if (jsonArray != null) {
                    JAPTSYDataTypeInfo parameterType = datatypeInfo.getParametrizedTypes()[0];
                    list = new ArrayList<Object>(jsonArray.size());

                    for (int j = 0; j < jsonArray.size(); j++) {
                        JsonElement arrayValue = jsonArray.get(j);

                        ValueType valueType = fromJson(arrayValue, parameterType, gson,
                                nonPersistedEntitiesProperties,
                                nonPersistedEntityCache);
                        Object element =
                                valueType != null
                                ? valueType.value
                                : null;
                        list.add(element);
                    }
                }
                value = list;
                break;
            }
            // Elements are collected into a HashSet, so order is lost and equal elements collapse:
            // a JSON array [1, 1, 2] of Integers gives a set of two elements.
            case Set: {
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = json instanceof String
                        ? parser.parse((String) json)
                        : parser.parse(new JsonTreeReader((JsonElement) json));
                JsonArray jsonArray = jsonElement.isJsonNull()
                        ? null
                        : jsonElement.getAsJsonArray();

                Set<Object> set = null;

                if (jsonArray != null) {
                    JAPTSYDataTypeInfo parameterType = datatypeInfo.getParametrizedTypes()[0];
                    set = new HashSet<Object>(jsonArray.size());

                    for (int j = 0; j < jsonArray.size(); j++) {
                        JsonElement arrayValue = jsonArray.get(j);

                        ValueType valueType = fromJson(arrayValue, parameterType, gson,
                                nonPersistedEntitiesProperties,
                                nonPersistedEntityCache);
                        Object element =
                                valueType != null
                                ? valueType.value
                                : null;
                        set.add(element);
                    }
                }
                value = set;
                break;
            }
            case Interface:
            case ObjectClass: {
                // The common header is read first for the class name and the entity flag; a JSON
                // null leaves the value and class null and ends the case.
                JAPTSYData jd = json instanceof String
                        ? gson.fromJson((String) json, JAPTSYData.class)
                        : gson.fromJson((JsonElement) json, JAPTSYData.class);
                if (jd == null) {
                    break;
                }

                String className = jd.getClassName();
                try {
                    // The class named inside the JSON is used, not the required class, so the
                    // client names the concrete class to build; Class.forName initializes it.
                    classType = Class.forName(className);
                    if (!jd.isEntity()) {
                        // Non-entity objects are read again as ObjectData to get their property
                        // list, then created through the no-argument constructor; instantiation
                        // happens before the check that the list exists.
                        ObjectData od = json instanceof String
                                ? gson.fromJson((String) json, ObjectData.class)
                                : gson.fromJson((JsonElement) json, ObjectData.class);

                        // Plain object: instantiate it and set its properties
                        value = classType.newInstance();
                        List<JAPTSYObjectProperty> properties = od.getProperties();
                        if (properties == null) {
                            throw new JAPTSYServiceException(EXPECTED_DATA_NOT_FOUND,
                                    Format.substitute("Required property list expected for plain object (non-entity). Json: '{0}'", json));
                        }
                        // Fills the new object through its setters, recursing into property values
                        // with the same cache.
                        plainObjectFromProperties(value, classType, properties, gson,
                                nonPersistedEntitiesProperties,
                                nonPersistedEntityCache);
                    } else {
                        // Entities are read as a reference that carries the id string and the
                        // persisted flag.
                        EntityReference er = json instanceof String
                                ? gson.fromJson((String) json, EntityReference.class)
                                : gson.fromJson((JsonElement) json, EntityReference.class);
                        String idAsString = er.getIdAsString();

                        if (!er.isPersisted()) {
                            // Non-persisted entities are looked up in the cache by id first; a new
                            // instance is stored before its properties are filled, so a property
                            // that refers back to the same id gets this partly built object
                            // instead of recursing without end.
                            value = nonPersistedEntityCache.get(idAsString);
                            if (value == null) {
                                value = classType.newInstance();

                                nonPersistedEntityCache.put(idAsString, value);

                                // The property lists of non-persisted entities travel beside the
                                // parameters, keyed by id; an id with no list fails with
                                // EXPECTED_DATA_NOT_FOUND, listing the keys that were sent.
                                List<JAPTSYObjectProperty> properties = nonPersistedEntitiesProperties.get(idAsString);
                                if (properties == null) {
                                    throw new JAPTSYServiceException(EXPECTED_DATA_NOT_FOUND,
                                            Format.substitute("Required property list expected for non-persisted entity with id '{0}'.\nJson: {1}\nNon-Persisted entities properties:\nkeys={2}\nvalues={3}",
                                            idAsString, json,
                                            nonPersistedEntitiesProperties.keySet(),
                                            nonPersistedEntitiesProperties));
                                }
                                plainObjectFromProperties(value, classType, properties, gson,
                                        nonPersistedEntitiesProperties,
                                        nonPersistedEntityCache);
                            }
                            // Non-persisted entities end here: they are neither looked up through
                            // a locator nor given changes.
                            break;
                        }

                        // Persisted entities are read once more as PersistedEntity, which carries
                        // the client's changes.
                        PersistedEntity pe = json instanceof String
                                ? gson.fromJson((String) json, PersistedEntity.class)
                                : gson.fromJson((JsonElement) json, PersistedEntity.class);

                        // <editor-fold defaultstate="collapsed" desc="Get entity locator and entity itself">
                        EntityLocator entityLocator = null;
                        try {
                            // The subclass supplies the locator; its own JAPTSYServiceException
                            // passes through as is, and any other exception is wrapped as
                            // UNABLE_TO_GET_ENTITY_LOCATOR.
                            entityLocator = getEntityLocator(classType);
                        } catch (Exception e) {
                            logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
                            if (e instanceof JAPTSYServiceException) {
                                throw (JAPTSYServiceException) e;
                            }

                            throw new JAPTSYServiceException(UNABLE_TO_GET_ENTITY_LOCATOR,
                                    Format.substitute("Unable to get entity locator for class '{0}'", classType.getName()), e);
                        }
                        if (entityLocator == null) {
                            throw new JAPTSYServiceException(UNABLE_TO_GET_ENTITY_LOCATOR,
                                    Format.substitute("Empty entity locator for class '{0}' received.", classType.getName()));
                        }

                        // Resolve the real id from its string form
                        Object realId = getEntityIdResolver().getEntityIdFromString(idAsString);
                        // The id string is converted back to the real id by the subclass's
                        // resolver before the lookup; a missing entity fails with
                        // UNABLE_TO_GET_ENTITY_BY_ID, giving both id forms.
                        Object entityFound = entityLocator.findById(classType, realId);

                        if (entityFound == null) {
                            throw new JAPTSYServiceException(UNABLE_TO_GET_ENTITY_BY_ID,
                                    Format.substitute("Unable to find entity {0} with id '{1}' (from string {2}). Entity was not found in the store system.",
                                    className, realId, idAsString));
                        }//</editor-fold>

                        // Merge into it changes
                        if (pe.getChanges() != null && !pe.getChanges().isEmpty()) {
                            // Changes are applied in the order sent, on the loaded entity itself,
                            // before the service method runs, so the method receives the entity
                            // with the client's changes already set.
                            for (JAPTSYObjectChange change : pe.getChanges()) {
                                String propertyName = change.getPropertyName();

                                String changeJson = change.getJson();
                                JAPTSYDataTypeInfo changeDatatypeInfo = change.getType();

                                JAPTSYChangeType changeType = change.getChangeType();
                                List<JAPTSYObjectOperation> operations = change.getOperations();

                                switch (changeType) {
                                    case OPERATION_MADE:
                                        // A change flagged as operations but with no operation
                                        // list is skipped.
                                        if (operations != null) {
                                            applyOperations(classType, entityFound,
                                                    propertyName,
                                                    changeDatatypeInfo,
                                                    operations,
                                                    gson,
                                                    nonPersistedEntitiesProperties,
                                                    nonPersistedEntityCache);
                                        }
                                        break;

                                    case VALUE_REPLACED:
                                        // The new value is decoded recursively with the same
                                        // cache; the class it was decoded as picks the setter, and
                                        // a null class makes setValueReplaced look the setter up
                                        // by name.
                                        ValueType changeValueType = fromJson(changeJson, changeDatatypeInfo, gson, nonPersistedEntitiesProperties, nonPersistedEntityCache);
                                        Object changePropertyValue = changeValueType.getValue();
                                        Class<?> changePropertyType = changeValueType.getType();

                                        setValueReplaced(classType, entityFound, propertyName, changePropertyType, changePropertyValue);

                                        break;

                                    default:
                                        // A change type not listed here is rejected with a plain
                                        // IllegalArgumentException rather than a
                                        // JAPTSYServiceException.
                                        throw new IllegalArgumentException("Unrecognized change type: " + changeType);
                                }
                            }
                        }
                        // Only persisted entities reach this line, carrying every change applied
                        // above.
                        value = entityFound;

                    }
                } catch (IllegalAccessException e) {
                    // Reflection errors while creating the object are reported as an invalid
                    // domain class.
                    logger.error(e,
                            "plainObjectFromJson(Class<?> clazz, String json, Gson gson)");
                    throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                            Format.substitute("Error trying to set property on '{0}'", className), e);
                } catch (InstantiationException e) {
                    logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
                    // Raised when the named class is abstract, an interface, or has no no-argument
                    // constructor.
                    throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                            Format.substitute("The domain class '{0}' is not default instantiable", className), e);
                } catch (ClassNotFoundException e) {
                    logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
                    throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                            Format.substitute("The domain class '{0}' wasn't found on server", className), e);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON for the object is logged together with the raw text before it
                    // is reported.
                    logger.error(e, "fromJson(Object, DataTypeInfo, Gson). Invalid json:\n" + json);
                    throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                            Format.substitute("The domain class '{0}' couldn't be parsed", className), e);
                }
                break;
            }
        }

        // The class is null for JSON null objects and for arrays, lists and sets, which
        // setValueReplaced treats as a request to find the setter by name.
        ValueType returnValueType = new ValueType(value, classType);
        if (logger.isTraceEnabled()) {
            logger.trace("fromJson(Object, DataTypeInfo, Gson) - end");
        }
        return returnValueType;
    }

    /**
     * Applies the operations (Add, Remove, Update) sent from client on the
     * collection returned by the property getter of the entity.
     *
     * @param classType
     * @param entity
     * @param propertyName
     * @param propertyDatatypeInfo
     * @param operations
     * @param gson
     */
    @SuppressWarnings("unchecked")
    private void applyOperations(Class<?> classType, Object entity,
            String propertyName,
            JAPTSYDataTypeInfo propertyDatatypeInfo,
            List<JAPTSYObjectOperation> operations,
            Gson gson,
            Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
            Map<String, Object> nonPersistedEntityCache)
            throws JAPTSYServiceException {

        // Applies each operation to the collection the getter returns, in place; the entity only
        // sees the operations when that getter hands back the entity's own collection.
        String className = classType.getName();
        // The getter is found through the helper by property name.
        Method getMethod = serviceImpl.getGetMethod(classType, propertyName, true);

        try {
            Object curValue = getMethod.invoke(entity);
            // Operations need an existing collection to work on; a null value fails, with the
            // number of operations that were sent in the message.
            if (curValue == null) {
                throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_OPERATION,
                        Format.substitute("{0} operations were sent from client to be set to returned value of method {1}.{2} but this returned null.",
                        operations.size(), className,
                        getMethod.getName()));
            }

            // Any Collection is accepted for Add and Remove, while Update also needs a List.
            if (!(curValue instanceof Collection)) {
                throw new JAPTSYServiceException(INVALID_OBJECT_PROPERTY,
                        Format.substitute("Operations can be only applied on Collections but client tried to apply them on {0} value returned by {1}.{2}.",
                        curValue.getClass(), className,
                        getMethod.getName()));
            }

            Collection<Object> collection = (Collection<Object>) curValue;

            logger.debug("Applying {0} operations", operations.size());
            for (JAPTSYObjectOperation operation : operations) {

                // Each operation's value is decoded with the property's element type, the first
                // parametrized type, and shares the cache of the whole argument.
                ValueType operationValueType = fromJson(operation.getJson(),
                        propertyDatatypeInfo.getParametrizedTypes()[0],
                        gson,
                        nonPersistedEntitiesProperties,
                        nonPersistedEntityCache);
                Object operationValue = operationValueType.value;

                ObservableOperation opToApply = operation.getOperation();
                // An operation with no operation kind is skipped, after its value has already been
                // decoded.
                if (opToApply == null) {
                    continue;
                }

                switch (opToApply) {
                    case Add:
                        // On a List the value is appended at the end; on a Set it is added only
                        // when no equal element is present.
                        collection.add(operationValue);
                        break;

                    case Remove:
                        // Removal goes by equals and removes only the first match; a value not
                        // found leaves the collection unchanged.
                        collection.remove(operationValue);
                        break;

                    case Update:
                        // Update is only allowed on a List, since it works with positions.
                        if (!(collection instanceof List)) {
                            throw new JAPTSYServiceException(INVALID_OBJECT_PROPERTY,
                                    Format.substitute("{0} operation can be only applied on List but client tried to apply them on {1} value returned by {2}.{3}.",
                                    ObservableOperation.Update.name(), curValue.getClass(), className,
                                    getMethod.getName()));
                        }

                        List<Object> list = (List<Object>) collection;
                        // The position is the explicit index when one is sent, otherwise the first
                        // index of an element equal to the value, which is -1 when no element
                        // matches and then triggers the error below.
                        Integer index = operation.getExplicitIndex();
                        if (index == null) {
                            index = list.indexOf(operationValue);
                        }

                        // Only checks that the element to be updated is on the list
                        if (index < 0) {
                            throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_OPERATION,
                                    Format.substitute("An Update operation was sent from client but element to be updated was not found on returned list by {0}.{1}.",
                                    className, getMethod.getName()));
                        }
                        break;
                }

            }
        } catch (IllegalAccessException e) {
            // Failures calling the getter are reported as unable to set the operations, naming the
            // class and the getter.
            logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
            throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_OPERATION,
                    Format.substitute("Unable to set operations on persisted entity of class '{0}' through {1} method",
                    className, getMethod.getName()), e);
        } catch (InvocationTargetException e) {
            logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
            throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_OPERATION,
                    Format.substitute("Unable to set operations on persisted entity of class '{0}' through {1} method",
                    className, getMethod.getName()), e);
        }
    }

    /**
     *
     * @param classType
     * @param entity
     * @param propertyName
     * @param changePropertyType Can be null meaning that null is the object received for it. Please note passing Object.class doesn't have the same effect when value to set is null.
     * @param changePropertyValue
     */
    protected void setValueReplaced(Class<?> classType,
            Object entity,
            String propertyName,
            Class<?> changePropertyType, Object changePropertyValue) throws JAPTSYServiceException {

        // Picks the setter by the decoded value's class and calls it with the value. For a
        // property "name" and type String it tries setName(String), then "setname" with the raw
        // property name; the parameter type must match exactly, so a value decoded as int.class
        // needs a setter taking int. With no class, as for nulls and collections, the helper finds
        // the setter by name alone.
        Method setMethod = null;
        String className = classType.getName();

        if (changePropertyType == null) {
            // A null value gives no class to match parameter types against, so the setter is
            // chosen by property name only.
            setMethod = serviceImpl.getSetMethod(classType, propertyName, true);
        } else {
            // The two names differ only when the property name starts in lower case: "name" gives
            // setName and setname.
            String setMethodName1 = Format.substitute("set{0}", Format.capitalize(propertyName));
            String setMethodName2 = Format.substitute("set{0}", propertyName);

            try {
                try {
                    setMethod =
                            classType.getMethod(setMethodName1, changePropertyType);
                } catch (NoSuchMethodException e) {
                    try {
                        setMethod =
                                classType.getMethod(setMethodName2, changePropertyType);
                    } catch (NoSuchMethodException ex) {
                        // Neither setter name exists with that exact parameter type, so the class
                        // is reported as invalid, naming both names.
                        logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
                        throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                                Format.substitute("The domain class '{0}' doesn't contain the required {1} or {2} methods",
                                className, setMethodName1, setMethodName2),
                                ex);
                    }
                }
            } catch (SecurityException e) {
                // Reported when the security manager refuses the method lookup.
                logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
                throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                        Format.substitute("The domain class '{0}' doesn't contain an invalid {1} or {2} methods",
                        className, setMethodName1, setMethodName2),
                        e);
            } catch (IllegalArgumentException e) {
                logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
                throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_CHANGE,
                        Format.substitute("Unable to set change on persisted entity of '{0}' through {1} or {2} methods",
                        className, setMethodName1, setMethodName2), e);
            }
        }

        try {
            // Decoded arrays are boxed, so they are converted to the setter's component type
            // first: an Integer[] of 1 and 2 becomes an int[] of 1 and 2 for a setter taking
            // int[].
            if (setMethod.getParameterTypes()[0].isArray()) {
                changePropertyValue = ensureProperArray(changePropertyValue, setMethod.getParameterTypes()[0].getComponentType());
            }

            // Any exception thrown inside the setter arrives as InvocationTargetException and is
            // reported as UNABLE_TO_SET_ENTITY_CHANGE.
            setMethod.invoke(entity, changePropertyValue);
        } catch (IllegalAccessException e) {
            logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
            throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_CHANGE,
                    Format.substitute("Unable to set change on persisted entity of class '{0}' through {1} method",
                    className, setMethod.getName()), e);
        } catch (InvocationTargetException e) {
            logger.error(e, "fromJson(Object, DataTypeInfo, Gson)");
            throw new JAPTSYServiceException(UNABLE_TO_SET_ENTITY_CHANGE,
                    Format.substitute("Unable to set change on persisted entity of class '{0}' through {1} method",
                    className, setMethod.getName()), e);
        }

    }

    /**
     * Creates an array whose component class matches the element data type.
     *
     * @param parameterType
     * @param requiredClass
     * @param size
     * @param json For error and debugging purposes
     * @return
     */
    private Object[] newArray(JAPTSYDataTypeInfo parameterType,
            Class<?> requiredClass, int size, Object json) throws JAPTSYServiceException {
        // Only creates the array: the component class follows the element kind, with boxed classes
        // for primitives, so 3 Integer elements give an Integer[3] with all slots null until
        // fromJson fills them.
        Object[] array = null;
        JAPTSYDataType type = parameterType.getType();
        switch (type) {
            case Byte:
                array = new Byte[size];
                break;

            case Char:
                array = new Character[size];
                break;

            case Boolean:
                array = new Boolean[size];
                break;

            // A Void array can only ever hold nulls, matching fromJson's void case.
            case Void:
                array = new Void[size];
                break;

            case Double:
                array = new Double[size];
                break;

            case Float:
                array = new Float[size];
                break;

            case Integer:
                array = new Integer[size];
                break;

            case Long:
                array = new Long[size];
                break;

            case Short:
                array = new Short[size];
                break;

            case Date:
                array = new Date[size];
                break;

            case String:
                array = new String[size];
                break;

            case BigDecimal:
                array = new BigDecimal[size];
                break;

            // Kinds without a fixed Java class need the array's required class as component class;
            // for an array of an enum Color with required class Color, a size of 2 gives a
            // Color[2]. Without it the request fails with EXPECTED_DATA_NOT_FOUND.
            case Enum:
            case Array:
            case Interface:
            case ObjectClass:
                if (requiredClass == null) {
                    throw new JAPTSYServiceException(EXPECTED_DATA_NOT_FOUND,
                            Format.substitute("Required class for array property wasn't received. Json: '{0}'", json));
                }
                array = (Object[]) Array.newInstance(requiredClass, size);
                break;

            case List:
                // Lists and Sets use the raw interface as component type, so any list or set
                // implementation fits.
                array = new List[size];
                break;

            case Set:
                array = new Set[size];
                break;

            default:
                // Reached only by a kind not listed above, with a plain IllegalArgumentException.
                throw new IllegalArgumentException("Unknow type " + type);
        }
        return array;
    }

    /**
     * Returns an array whose component type is the given one, copying the
     * elements of oldArray when its component type differs, so it can be
     * passed by reflection to a setter (e.g. an Integer[] for an int[]
     * property).
     *
     * @param oldArray
     * @param componentType
     * @return
     */
    private Object ensureProperArray(Object oldArray, Class<?> componentType) {
        // A null value is returned as null, and an array whose component type already matches is
        // returned unchanged; otherwise a new array of the target type and the same length is
        // filled.
        if (oldArray != null
                && !oldArray.getClass().getComponentType().equals(componentType)) {
            int length = Array.getLength(oldArray);
            Object newArray = Array.newInstance(componentType, length);

            if (!componentType.isPrimitive()) {
                // System.arraycopy checks each element against the new component type and throws
                // ArrayStoreException when one does not fit, for example a Number[] holding a
                // Double copied into an Integer[].
                System.arraycopy(oldArray, 0, newArray, 0, length);
            } else {
                // System.arraycopy cannot unbox into a primitive array
                copyToPrimitiveArray(oldArray, newArray); // Handmade copy
            }

            return newArray;
        } else {
            return oldArray;
        }
    }

    /**
     * Unboxes element by element into the matching primitive array; every source element must be
     * non-null, because unboxing a null throws NullPointerException.
     */
    private void copyToPrimitiveArray(Object nonPrimitiveArraySource,
            Object primitiveArrayTarget) {
        Object[] sourceArray = (Object[]) nonPrimitiveArraySource;
        for (int i = 0; i < sourceArray.length; i++) {
            Object obj = sourceArray[i];
            if (primitiveArrayTarget instanceof double[]) {
                ((double[]) primitiveArrayTarget)[i] = ((Double) obj).doubleValue();
            } else if (primitiveArrayTarget instanceof char[]) {
                ((char[]) primitiveArrayTarget)[i] = ((Character) obj).charValue();
            } else if (primitiveArrayTarget instanceof int[]) {
                ((int[]) primitiveArrayTarget)[i] = ((Integer) obj).intValue();
            } else if (primitiveArrayTarget instanceof byte[]) {
                ((byte[]) primitiveArrayTarget)[i] = ((Byte) obj).byteValue();
            } else if (primitiveArrayTarget instanceof long[]) {
                ((long[]) primitiveArrayTarget)[i] = ((Long) obj).longValue();
            } else if (primitiveArrayTarget instanceof float[]) {
                ((float[]) primitiveArrayTarget)[i] = ((Float) obj).floatValue();
            } else if (primitiveArrayTarget instanceof short[]) {
                ((short[]) primitiveArrayTarget)[i] = ((Short) obj).shortValue();
            } else if (primitiveArrayTarget instanceof boolean[]) {
                ((boolean[]) primitiveArrayTarget)[i] = ((Boolean) obj).booleanValue();
            } else {
                // The target was not any of the eight primitive array types.
                throw new IllegalArgumentException("Invalid array class: "
                        + primitiveArrayTarget.getClass());
            }
        }
    }

    private void plainObjectFromProperties(Object obj, Class<?> clazz,
            List<JAPTSYObjectProperty> properties, Gson gson,
            Map<String, List<JAPTSYObjectProperty>> nonPersistedEntitiesProperties,
            Map<String, Object> nonPersistedEntityCache)
            throws JAPTSYServiceException {

        // Kept outside the loop so the error messages name the property being set when the failure
        // happened.
        String propertyName = null;
        String propertyJson = null;
        try {
            for (JAPTSYObjectProperty property : properties) {
                propertyName = property.getPropertyName();

                // Properties for which the helper returns no setter are skipped without any error.
                Method setMethod = serviceImpl.getSetMethod(clazz, propertyName, false);
                if (setMethod == null) {
                    continue;
                }

                JAPTSYDataTypeInfo propertyDatatypeInfo = property.getType();

                propertyJson = property.getJson();
                // A property with no JSON is set to null; for a setter with a primitive parameter,
                // reflection then throws IllegalArgumentException, reported as
                // INVALID_DOMAIN_CLASS.
                ValueType propertyValueType =
                        propertyJson != null
                        ? fromJson(propertyJson, propertyDatatypeInfo,
                        gson, nonPersistedEntitiesProperties, nonPersistedEntityCache)
                        : null;
                Object value =
                        propertyValueType != null
                        ? propertyValueType.value
                        : null;

                // Same array conversion as setValueReplaced, from the boxed arrays fromJson builds
                // to the setter's component type.
                if (setMethod.getParameterTypes()[0].isArray()) {
                    value = ensureProperArray(value, setMethod.getParameterTypes()[0].getComponentType());
                }

                // The value is set on the object passed in, so a non-persisted entity already
                // stored in the cache is completed in place.
                setMethod.invoke(obj, value);
            }

        } catch (IllegalAccessException e) {
            // Reflection failures map to INVALID_DOMAIN_CLASS and JSON syntax errors to
            // BAD_JSON_VALUE; a JAPTSYServiceException from a nested fromJson is not caught and
            // passes through as is.
            logger.error(e, "plainObjectFromJson(Class<?> clazz, String json, Gson gson)");
            throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                    Format.substitute("Error trying to set property {0}.{1}", clazz.getName(), propertyName), e);
        } catch (IllegalArgumentException e) {
            logger.error(e, "plainObjectFromJson(Class<?> clazz, String json, Gson gson)");
            throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                    Format.substitute("Error trying to set property {0}.{1}", clazz.getName(), propertyName), e);
        } catch (InvocationTargetException e) {
            logger.error(e, "plainObjectFromJson(Class<?> clazz, String json, Gson gson)");
            throw new JAPTSYServiceException(INVALID_DOMAIN_CLASS,
                    Format.substitute("Error trying to set property {0}.{1}", clazz.getName(), propertyName), e);
        } catch (JsonSyntaxException e) {
            logger.error(e, "fromJson(Object, DataTypeInfo, Gson) Invalid json:\n" + propertyJson);
            throw new JAPTSYServiceException(BAD_JSON_VALUE,
                    Format.substitute("Error trying to set property {0}.{1}", clazz.getName(), propertyName), e);
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Jsonization of objects (from method results and expetion causes)">
    /**
     * Convert an object from the service instance result type (here) into its
     * JAPTSY representation (a JAPTSYResponse object). This is the jsonization
     * opposite of the unjsonization done on "getArguments" method, where
     * parameters are received from the client and "unjsonized" prior to
     * invocation.
     *
     *
     * @param result
     * @param dataTypeInfo Needed to traverse sequences to jsonize them
     * correctly if they are null
     * @param propertyLevels
     * @param debugOptions pretty printing and server log holding options
     *
     * @throws JAPTSYServiceException
     */
    protected JAPTSYResponse success2response(Object result,
            JAPTSYDataTypeInfo dataTypeInfo, RequiredPropertiesMap propertyLevels,
            DebugOptions debugOptions)
            throws JAPTSYServiceException {
        if (logger.isTraceEnabled()) {
            logger.trace("result2response(Object, DataTypeInfo, PropertyLevels, boolean) - start");
        }

        // With no debug options, pretty printing is off and log holding stays on.
        boolean jsonPrettyPrinting = debugOptions != null ? debugOptions.isPrettyPrintResponseJson() : false;
        boolean disableServerLogHolding = debugOptions != null ? debugOptions.isDisableServerLogHolding() : false;

        JAPTSYResponse response = new JAPTSYResponse();
        // The response's own entity map is filled in place by the walk below.
        response.setEntityDataMap(new HashMap<String, List<JAPTSYObjectProperty>>());
        // One reference map for the whole response, so every occurrence of a persisted entity id
        // reuses one reference and its properties are extracted only once.
        Map<String, PersistedEntity> persistedEntityReferenceMap =
                new HashMap<String, PersistedEntity>();
        Map<String, List<JAPTSYObjectProperty>> entityDataMap =
                response.getEntityDataMap();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeSpecialFloatingPointValues();
        if (jsonPrettyPrinting) {
            gsonBuilder.setPrettyPrinting();
        }
        Gson gson = gsonBuilder.create();

        // The buffered logger holds its output during the walk, unless the client's debug options
        // turn that off, and is flushed right after it.
        if (!disableServerLogHolding) {
            logger.hold();
        }
        logger.indent();
        // The walk starts with a new cache of non-persisted entities, so their ids are only shared
        // within this response.
        Object jsonizable = generateJsonizableObject(dataTypeInfo, result,
                persistedEntityReferenceMap,
                entityDataMap, gson, propertyLevels,
                new HashMap<Object, JAPTSYNonPersistedEntity>());
        logger.outdent();
        logger.flush();

        // The tree holds only scalars, strings, arrays, collections, object data and entity
        // references, and Gson writes it as the response JSON; entity properties travel separately
        // in the entity data map.
        String json = gson.toJson(jsonizable);
        response.setJson(json);

        if (logger.isTraceEnabled()) {
            logger.trace("result2response(Object, DataTypeInfo, PropertyLevels, boolean) - end");
        }
        return response;
    }

    protected JAPTSYConstraintViolationSet constraintViolations2japtsyImpl(
            Set<ConstraintViolation<?>> constraintViolations,
            boolean jsonPrettyPrinting) {
        // Does for constraint violations what success2response does for a result: the reference
        // and entity maps are shared by all violations, so a persisted bean appearing in several
        // of them is written once.
        Map<String, PersistedEntity> persistedEntityReferenceMap =
                new HashMap<String, PersistedEntity>();
        JAPTSYConstraintViolationSet japtsyConstraintViolationsImpl =
                new JAPTSYConstraintViolationSet(constraintViolations.size());
        japtsyConstraintViolationsImpl.setEntityDataMap(
                new HashMap<String, List<JAPTSYObjectProperty>>());
        Map<String, List<JAPTSYObjectProperty>> entityDataMap =
                japtsyConstraintViolationsImpl.getEntityDataMap();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeSpecialFloatingPointValues();
        if (jsonPrettyPrinting) {
            gsonBuilder.setPrettyPrinting();
        }
        Gson gson = gsonBuilder.create();

        // Holding is not optional here, unlike success2response, since no debug options reach this
        // method.
        logger.hold();
        logger.indent();
        for (ConstraintViolation<?> constraintViolation : constraintViolations) {
            // A new non-persisted cache is passed for each violation, so the same non-persisted
            // bean in two violations gets two ids and two entries in the entity data map.
            JAPTSYConstraintViolationResponse cvJaptsyImpl =
                    constraintViolation2japtsyImpl(constraintViolation,
                    jsonPrettyPrinting,
                    persistedEntityReferenceMap,
                    entityDataMap,
                    gson,
                    new HashMap<Object, JAPTSYNonPersistedEntity>());
            // Violations are added in the iteration order of the set, which for a HashSet is not
            // defined.
            japtsyConstraintViolationsImpl.add(cvJaptsyImpl);
        }
        logger.outdent();
        logger.flush();

        return japtsyConstraintViolationsImpl;
    }

    protected JAPTSYConstraintViolationResponse constraintViolation2japtsyImpl(
            ConstraintViolation<?> cv,
            boolean jsonPrettyPrinting,
            Map<String, PersistedEntity> persistedEntityReferenceMap,
            Map<String, List<JAPTSYObjectProperty>> entityDataMap,
            Gson gson, Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache) {

        JAPTSYConstraintViolationResponse jcvi = new JAPTSYConstraintViolationResponse();

        JAPTSYObjectProperty leafBean = null;
        JAPTSYObjectProperty rootBean = null;

        // Only the name of the first node of the path is kept: a violation on "address.street" is
        // reported under "address".
        Path propertyPath = cv.getPropertyPath();
        Path.Node propertyPathFirstNode = propertyPath != null
                ? propertyPath.iterator().next()
                : null;
        String path = propertyPathFirstNode != null
                ? propertyPathFirstNode.getName()
                : null;

        // Beans which cannot be jsonized are skipped so the violation is
        // still returned to client
        if (cv.getLeafBean() != null) {
            try {

                // The bean's type info comes from its runtime class, not from a generic type; no
                // required-properties map is passed to the walk.
                JAPTSYDataTypeInfo dataTypeInfo =
                        JAPTSYDataTypeHelper.get().assertValidType(cv.getLeafBean().getClass());
                Object jsonizable = generateJsonizableObject(dataTypeInfo,
                        cv.getLeafBean(),
                        persistedEntityReferenceMap,
                        entityDataMap, gson, null, nonPersistedEntityCache);
                String json = gson.toJson(jsonizable);

                leafBean = new JAPTSYObjectProperty();
                leafBean.setJson(json);
                leafBean.setType(dataTypeInfo);
            } catch (JAPTSYServiceException ex) {
                // A bean that cannot be jsonized is left null while the violation is still
                // returned with its message and template.
                logger.warn(ex, "Unable to jsonize constraint leaf bean {0} (type {1})",
                        cv.getLeafBean(), cv.getLeafBean().getClass());
                // Ignore and go ahead
            } catch (InvalidTransferableField ex) {
                logger.warn(ex, "Unable to jsonize constraint leaf bean {0} (type {1})",
                        cv.getLeafBean(), cv.getLeafBean().getClass());
                // Ignore and go ahead
            } catch (InvalidTransferableClass ex) {
                logger.warn(ex, "Unable to jsonize constraint leaf bean {0} (type {1})",
                        cv.getLeafBean(), cv.getLeafBean().getClass());
                // Ignore and go ahead
            }
        }

        // Same steps as the leaf bean; only the root bean also receives the first path node name
        // as its property name.
        if ((cv.getRootBean() != null)) {
            try {
                JAPTSYDataTypeInfo dataTypeInfo =
                        JAPTSYDataTypeHelper.get().assertValidType(cv.getRootBean().getClass());
                Object jsonizable = generateJsonizableObject(dataTypeInfo,
                        cv.getRootBean(),
                        persistedEntityReferenceMap,
                        entityDataMap, gson, null, nonPersistedEntityCache);
                String json = gson.toJson(jsonizable);

                rootBean = new JAPTSYObjectProperty();
                rootBean.setJson(json);
                rootBean.setType(dataTypeInfo);
                rootBean.setPropertyName(path);
            } catch (JAPTSYServiceException ex) {
                logger.warn(ex, "Unable to jsonize constraint root bean {0} (type {1})",
                        cv.getRootBean(), cv.getRootBean().getClass());
                // Ignore and go ahead
            } catch (InvalidTransferableField ex) {
                logger.warn(ex, "Unable to jsonize constraint root bean {0} (type {1})",
                        cv.getRootBean(), cv.getRootBean().getClass());
                // Ignore and go ahead
            } catch (InvalidTransferableClass ex) {
                logger.warn(ex, "Unable to jsonize constraint root bean {0} (type {1})",
                        cv.getRootBean(), cv.getRootBean().getClass());
                // Ignore and go ahead
            }
        }

        // Message and template come straight from the violation, whichever beans could be
        // jsonized.
        jcvi.setLeafBean(leafBean);
        jcvi.setMessage(cv.getMessage());
        jcvi.setMessageTemplate(cv.getMessageTemplate());
        jcvi.setRootBean(rootBean);

        return jcvi;
    }

    /**
     * Jsonize (prepare to jsonization) the result of a invocation from a service method
     *
     * @param dataTypeInfo Needed to traverse sequences to jsonize them
     * correctly if they are null
     * @param data
     * @param entityReferenceMap
     * @param entityDataMap
     * @param gson
     * @param propertyLevels
     * @param nonPersistedEntityCache Used for non-persisted entities so they
     * are only jsonized once using same JAPTSYNonPersistedEntity object
     * returned.
     *
     * @throws JAPTSYServiceException
     */
    protected Object generateJsonizableObject(JAPTSYDataTypeInfo dataTypeInfo,
            Object data,
            Map<String, PersistedEntity> entityReferenceMap,
            Map<String, List<JAPTSYObjectProperty>> entityDataMap,
            Gson gson,
            RequiredPropertiesMap propertyLevels,
            Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
            throws JAPTSYServiceException {

        if (logger.isTraceEnabled()) {
            logger.trace("generateJsonizableObject(DataTypeInfo, Object, Map<String,EntityReference>, Map<String,Map<String,DataTypeInfo>>, Map<String,String>, Gson, PropertyLevels, int, String) - start");
        }

        // Null is returned for any type, so nulls need no type-specific handling in the cases
        // below.
        if (data == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("generateJsonizableObject(DataTypeInfo, Object, Map<String,EntityReference>, Map<String,Map<String,DataTypeInfo>>, Map<String,String>, Gson, PropertyLevels, int, String) - end");
            }
            return null; // NULLs can be added accepted anytime
        }

        Date ds = new Date();
        JAPTSYDataType type = dataTypeInfo.getType();
        JAPTSYDataTypeInfo[] parametrizedTypes = dataTypeInfo.getParametrizedTypes();
        // Scalars and strings are returned unchanged, to be written by Gson as they are.
        switch (type) {
            case Byte:
            case Char:
            case Boolean:
            case Void:
            case Double:
            case Float:
            case Integer:
            case Long:
            case Short:
            case String:
                return data;

            case Date:
                // Formatted by the helper, the counterpart of the parseDateTime call that decodes
                // dates arriving from the client.
                return serviceImpl.formatDateTime((Date) data);

            case BigDecimal:
                // Written as a string so no digits are lost; toString may use exponent notation,
                // such as "1E+3" for new BigDecimal("1E+3"), which the BigDecimal constructor in
                // fromJson reads back to the same value.
                return data.toString();

            case Enum:
                // Enum toString returns the constant name unless the enum overrides it; fromJson
                // decodes enums back through Gson.
                return data.toString();

            case Array: {
                // The assert only runs with assertions enabled; without them a missing element
                // type fails on indexing the array instead.
                assert parametrizedTypes.length == 1 :
                        "A list type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
                // Primitive arrays are boxed into an Object array so one loop fits every kind: an
                // int array of 1 and 2 becomes an Object array of Integer 1 and 2.
                Object[] dataArray = getArray(data);
                Object[] jsonizableArray = new Object[dataArray.length];

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Processing %d-length array", dataArray.length));
                }

                for (int j = 0; j < dataArray.length; j++) {
                    Object obj = dataArray[j];

                    // Indenting around each element nests the log lines of element walks under the
                    // array's own lines.
                    logger.indent();
                    Object jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj,
                            entityReferenceMap, entityDataMap, gson, propertyLevels,
                            nonPersistedEntityCache);
                    logger.outdent();
                    jsonizableArray[j] = jsonizableObj;
                }

                if (logger.isDebugEnabled()) {
                    Date de = new Date();
                    logger.debug(String.format("Time processing %d-length array: %fs.", dataArray.length, (de.getTime() - ds.getTime()) / 1000d));
                }

                return jsonizableArray;
            }
            case List: {
                assert parametrizedTypes.length == 1 :
                        "A list type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
                // A new list keeps the order of the original, with each element replaced by its
                // jsonizable form.
                List<Object> jsonizableList = new ArrayList<Object>();
                List<?> dataList = (List<?>) data;

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Processing %d-length list", dataList.size()));
                }

                for (Object obj : dataList) {
                    logger.indent();
                    Object jsonizableObj = generateJsonizableObject(parametrizedTypes[0], obj,
                            entityReferenceMap, entityDataMap, gson, propertyLevels,
                            nonPersistedEntityCache);
                    logger.outdent();
                    jsonizableList.add(jsonizableObj);
                }

                if (logger.isDebugEnabled()) {
                    Date de = new Date();
                    logger.debug(String.format("Time processing %d-length list: %fs.", dataList.size(), (de.getTime() - ds.getTime()) / 1000d));
                }

                return jsonizableList;
            }
            case Set: {
                assert parametrizedTypes.length == 1 : "A set type has to specify 1 parametrized type. Found " + parametrizedTypes.length;
                // Jsonized elements go into a new HashSet, so the original set's iteration order
                // is not kept.
                Set<Object> jsonizableSet = new HashSet<Object>();
                Set<?> dataSet = (Set<?>) data;

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Processing %d-length set", dataSet.size()));
                }

                for (Object obj : dataSet) {
                    logger.indent();
                    Object jsonizableObj =
                            generateJsonizableObject(parametrizedTypes[0], obj,
                            entityReferenceMap, entityDataMap, gson, propertyLevels,
                            nonPersistedEntityCache);
                    logger.outdent();
                    jsonizableSet.add(jsonizableObj);
                }

                if (logger.isDebugEnabled()) {
                    Date de = new Date();
                    logger.debug(String.format("Time processing %d-length set: %fs.", dataSet.size(), (de.getTime() - ds.getTime()) / 1000d));
                }

                return jsonizableSet;
            }
            case Interface:
            case ObjectClass: {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Processing object %s", data.getClass().getSimpleName()));
                }

                // The real class comes from the cached subclass answer; entities are written with
                // that class name, other objects with their runtime class.
                ObjectInfo oi = getObjectInfo(data);
                Class<? extends Object> clazz = oi.isEntity ? oi.entityRealClass : data.getClass();
                String className = clazz.getName();
                // When an object-typed value is actually a String, the shared type info is changed
                // to String in place, a stack trace is logged, and the string is returned
                // unchanged.
                if (String.class.getName().equals(className)) {
                    dataTypeInfo.setType(JAPTSYDataType.String);
                    StringBuffer sb = new StringBuffer();
                    for (StackTraceElement st : Thread.currentThread().getStackTrace()) {
                        sb.append(st.toString()).append('\n');
                    }
                    logger.warn("Weird error where String is undetected and is considered as Object. Stack trace:\n{0}", sb.toString());
                    return data;
                }

                // <editor-fold defaultstate="collapsed" desc="Plain object jsonization">
                try {

                    // Plain objects are written inline with all their properties at each place
                    // they occur, since nothing caches them.
                    if (!oi.isEntity) {
                        ObjectData objectData = new ObjectData();
                        objectData.setClassName(className);

                        List<JAPTSYObjectProperty> properties =
                                extractObjectProperties(data, clazz,
                                entityReferenceMap,
                                entityDataMap,
                                gson, propertyLevels, false,
                                nonPersistedEntityCache);
                        objectData.setProperties(properties);

                        if (logger.isDebugEnabled()) {
                            Date de = new Date();
                            logger.debug(String.format("Time processing plain object %s: %fs.", data.getClass().getSimpleName(), (de.getTime() - ds.getTime()) / 1000d));
                        }

                        if (logger.isTraceEnabled()) {
                            logger.trace("generateJsonizableObject(DataTypeInfo, Object, Map<String,EntityReference>, Map<String,Map<String,DataTypeInfo>>, Map<String,String>, Gson, PropertyLevels, int, String) - end");
                        }

                        return objectData;
                    } else {
                        // Entity object jsonization
                        boolean persisted = isPersisted(data);

                        EntityReference entityReference = null;
                        String idAsString = null;

                        // Persisted entities are keyed by the id string from the subclass's
                        // resolver; a reference already in the map is reused and its properties
                        // are not extracted again.
                        if (persisted) {
                            EntityIdResolver entityIdResolver = getEntityIdResolver();
                            idAsString = entityIdResolver.getEntityIdAsString(data);
                            entityReference = entityReferenceMap.get(idAsString);
                            if (entityReference == null) {
                                PersistedEntity persistedEntity = new PersistedEntity();
                                persistedEntity.setClassName(className);
                                persistedEntity.setIdAsString(idAsString);
                                persistedEntity.setPersisted(persisted);

                                entityReference = persistedEntity;

                                // The reference is stored before its properties are walked, so a
                                // cycle such as an order whose customer lists the same order finds
                                // the reference and stops there.
                                entityReferenceMap.put(idAsString, persistedEntity);

                                List<JAPTSYObjectProperty> properties =
                                        extractObjectProperties(data, clazz,
                                        entityReferenceMap,
                                        entityDataMap,
                                        gson, propertyLevels, true,
                                        nonPersistedEntityCache);
                                // The properties are stored under the id string; the parent's JSON
                                // holds only the reference.
                                entityDataMap.put(idAsString, properties);
                            }
                        } else { // Avoid to create multiple JAPTSYNonPersistedEntity for a single non-persisted entity
                            // Non-persisted entities are cached by the object itself in a HashMap,
                            // so equals and hashCode decide which objects count as the same
                            // entity.
                            JAPTSYNonPersistedEntity nonPersistedEntity = nonPersistedEntityCache.get(data);
                            if (nonPersistedEntity == null) {
                                nonPersistedEntity = new JAPTSYNonPersistedEntity();
                                // A random UUID serves as the id string, new for each response,
                                // and is the key of the entity's properties in the entity data
                                // map.
                                idAsString = UUID.randomUUID().toString();
                                nonPersistedEntity.setClassName(className);
                                nonPersistedEntity.setIdAsString(idAsString);
                                nonPersistedEntity.setPersisted(persisted);

                                // Cached before the properties are walked, for the same reason as
                                // persisted entities: a cycle back to this object finds it and
                                // stops.
                                nonPersistedEntityCache.put(data, nonPersistedEntity);

                                entityReference = nonPersistedEntity;

                                List<JAPTSYObjectProperty> properties =
                                        extractObjectProperties(data, clazz,
                                        entityReferenceMap,
                                        entityDataMap,
                                        gson, propertyLevels, true,
                                        nonPersistedEntityCache);
                                entityDataMap.put(idAsString, properties);
                            } else {
                                entityReference =
                                        nonPersistedEntity;
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            Date de = new Date();
                            logger.debug(String.format("Time processing entity %s: %fs.", data.getClass().getSimpleName(), (de.getTime() - ds.getTime()) / 1000d));
                        }

                        if (logger.isTraceEnabled()) {
                            logger.trace("generateJsonizableObject(DataTypeInfo, Object, Map<String,EntityReference>, Map<String,Map<String,DataTypeInfo>>, Map<String,String>, Gson, PropertyLevels, int, String) - end");
                        }

                        // Only the reference is returned, so each entity's properties are written
                        // once in the entity data map however often it occurs.
                        return entityReference;
                    }
                } catch (IllegalArgumentException e) {
                    // Errors from introspecting the class are reported as
                    // INVALID_TRANSFERABLE_CLASS, naming the class.
                    logger.error(e, "generateJsonizableObject(DataTypeInfo, Object, Map<String,EntityReference>, Map<String,Map<String,DataTypeInfo>>, Map<String,String>, Gson, PropertyLevels, int, String)");
                    throw new JAPTSYServiceException(INVALID_TRANSFERABLE_CLASS,
                            Format.substitute("Illegal argument. The {0} cannot be instrospected", clazz), e);
                } catch (IntrospectionException e) {
                    logger.error(e, "generateJsonizableObject(DataTypeInfo, Object, Map<String,EntityReference>, Map<String,Map<String,DataTypeInfo>>, Map<String,String>, Gson, PropertyLevels, int, String)");
                    throw new JAPTSYServiceException(INVALID_TRANSFERABLE_CLASS,
                            Format.substitute("Instropection excepcion. The {0} cannot be instrospected", clazz), e);
                }
                // </editor-fold>
            }

            default:
                // Reached only by a data type not listed above; the message lists every valid
                // value.
                throw new IllegalArgumentException(Format.substitute("Invalid {0}: {1}. Valid values: {2}", JAPTSYDataType.class.getSimpleName(), type, Arrays.toString(JAPTSYDataType.values())));
        }
    }

    /**
     * Extracts the jsonized properties of an object (plain object or entity).
     *
     * @param data Object to jsonize and what to extract properties from
     * @param clazz class to jsonize
     * @param persistedEntityReferenceMap
     * @param entityDataMap Map which is fed with the properties of the
     * entities found
     * @param gson
     * @param propertyLevels
     * @param isEntityObject true if data is an entity
     * @param nonPersistedEntityCache
     * @return
     *
     * @throws JAPTSYServiceException
     * @throws IntrospectionException
     */
    private List<JAPTSYObjectProperty> extractObjectProperties(Object data,
            Class<? extends Object> clazz,
            Map<String, PersistedEntity> persistedEntityReferenceMap,
            Map<String, List<JAPTSYObjectProperty>> entityDataMap,
            Gson gson, RequiredPropertiesMap propertyLevels,
            boolean isEntityObject,
            Map<Object, JAPTSYNonPersistedEntity> nonPersistedEntityCache)
            throws JAPTSYServiceException, IntrospectionException {

        if (logger.isTraceEnabled()) {
            logger.trace("jsonizeObject(Object, Map<String,EntityReference>, Map<String,String>, Gson, PropertyLevels, int, String, Map<String,Map<String,DataTypeInfo>>, boolean) - start");
        }

        String className = clazz.getName();

        // The helper picks the properties and reads their values and type infos for this class,
        // entity flag and required-properties map.
        Map<String, JAPTSYGetterInfo> objMap =
                serviceImpl.introspect(data, clazz, isEntityObject, propertyLevels);

        List<JAPTSYObjectProperty> properties = new ArrayList<JAPTSYObjectProperty>();

        Date ds = new Date();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Jsonizing %d properties from %s...", objMap.size(), className));
        }

        // <editor-fold defaultstate="collapsed" desc="Core JSON building">
        for (String propertyName : objMap.keySet()) {
            Date pds = null;

            if (logger.isDebugEnabled()) {
                pds = new Date();
                logger.debug(String.format("\t... jsonizing %s.%s property...", className, propertyName));
            }

            Object jsonizableObject = null;
            // Each getter info carries the value already read and its type info, which drives the
            // recursive walk.
            JAPTSYGetterInfo getterInfo = objMap.get(propertyName);
            Object value = getterInfo.getValue();
            JAPTSYDataTypeInfo valueTypeInfo = getterInfo.getDataTypeInfo();
            try {
                logger.indent();
                // Recursing with the same shared maps means entities found in any property are
                // added to the same entity data map.
                jsonizableObject =
                        generateJsonizableObject(valueTypeInfo, value,
                        persistedEntityReferenceMap,
                        entityDataMap,
                        gson, propertyLevels, nonPersistedEntityCache);
                logger.outdent();

                JAPTSYObjectProperty objectProperty = new JAPTSYObjectProperty();
                objectProperty.setType(valueTypeInfo);

                // Each property's value becomes its own JSON text, so a property list holds one
                // JSON string per property; fromJson reads such strings back as String input on
                // the request side.
                String json = gson.toJson(jsonizableObject);
                objectProperty.setJson(json);
                objectProperty.setPropertyName(propertyName);

                properties.add(objectProperty);
            } catch (Exception e) {
                // Any failure, a nested JAPTSYServiceException included, is wrapped again, so the
                // chain of causes names every property along the path down to the failing value.
                throw new JAPTSYServiceException(INVALID_OBJECT_PROPERTY,
                        Format.substitute("Underlying error processing ({0}) {2}.{1} property (value got = {3})", valueTypeInfo, propertyName, className, jsonizableObject), e);
            }

            if (logger.isDebugEnabled() && pds != null) {
                Date pde = new Date();
                logger.debug(String.format("\t... time jsonizing %s.%s property: %fs.", className, propertyName, (pde.getTime() - pds.getTime()) / 1000d));
            }
        }
        //</editor-fold>

        if (logger.isDebugEnabled()) {
            Date de = new Date();
            logger.debug(String.format("... time jsonizing %s: %fs.", className, (de.getTime() - ds.getTime()) / 1000d));
        }

        if (logger.isTraceEnabled()) {
            logger.trace("jsonizeObject(Object, Map<String,EntityReference>, Map<String,String>, Gson, PropertyLevels, int, String, Map<String,Map<String,DataTypeInfo>>, boolean) - end");
        }

        return properties;
    }

    protected RequiredPropertiesMap getRequiredPropertiesMap(String[] requiredProperties,
            Type objectType,
            JAPTSYDataTypeInfo resultTypeInfo)
            throws JAPTSYServiceException {

        if (logger.isTraceEnabled()) {
            logger.trace("splitRequiredPropertiesIntoLevels(String[]) - start");
        }

        RequiredPropertiesMap propertyLevels = null;

        // Only container and object results get a map; for scalar results this returns null, and
        // send then reports no ignored properties.
        switch (resultTypeInfo.getType()) {
            case Array:
            case List:
            case Set:
            case Interface:
            case ObjectClass:
                propertyLevels = new RequiredPropertiesMap();
                break;
            default:
                break;
        }

        // With no requested properties the map stays empty and no ignored set is created, which
        // send tolerates by checking for null.
        if (propertyLevels != null && requiredProperties != null) {
            // The root is the method's return type reduced to its described class, such as Order
            // for a List of Order.
            ClassInfo clazzInfo = classInfoFromReturnType(objectType, null);

            propertyLevels.setIgnoredRequiredProperties(new HashSet<String>());

            for (String requiredProperty : requiredProperties) {
                if (requiredProperty == null) {
                    continue;
                }

                // A path such as "customer.address.city" is walked one part at a time, from the
                // classes reached by the previous part.
                String[] propertyParts = requiredProperty.split("\\.");
                // The classes the current part is looked up in; several classes can be reached at
                // once after a "*".
                Set<ClassInfo> introspectInfos = new HashSet<ClassInfo>();
                introspectInfos.add(clazzInfo);

                // Each dotted part is a property name or "*" for every non-transient property
                for (int i = 0; i < propertyParts.length; i++) {

                    String propertyPartName = propertyParts[i];

                    Set<ClassInfo> nextToIntrospect = new HashSet<ClassInfo>();

                    boolean found = false;
                    for (ClassInfo introspectInfo : introspectInfos) {
                        Class<? extends Object> introspectClass = introspectInfo.clazz;
                        try {
                            BeanInfo info = serviceImpl.getIntrospectionInfo(introspectClass);
                            // Property sets are kept per class, not per path: requesting
                            // "customer.name" and "supplier.id" with both typed as Person gives
                            // Person both name and id, wherever a Person occurs.
                            Set<String> properties = propertyLevels.get(introspectClass);

                            if (properties == null) {
                                properties = new HashSet<String>();
                                propertyLevels.put(introspectClass, properties);

                                // Classes reached through a wildcard type argument, such as a List
                                // of ? extends Item, are registered through
                                // addExtranInspectionClass the first time their set is created.
                                if (introspectInfo.wildCardFound) {
                                    propertyLevels.addExtranInspectionClass(introspectClass);
                                }
                            }

                            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                                Method reader = pd.getReadMethod();
                                if (reader == null) {
                                    // Properties with no getter cannot be read for the response.
                                    continue; // write-only properties are skipped
                                }

                                String propertyName = pd.getName();
                                if ("class".equals(propertyName)) {
                                    // Skips the property every bean has through getClass.
                                    continue;
                                }

                                try {
                                    // An exact name is added and its return type becomes part of
                                    // the next set of classes, and the scan of this class stops at
                                    // the first match.
                                    if (propertyName.equals(propertyPartName)) {
                                        found = true;
                                        properties.add(propertyName);
                                        nextToIntrospect.add(classInfoFromReturnType(reader.getGenericReturnType(), introspectInfo));
                                        break;
                                    } else if ("*".equals(propertyPartName)) {
                                        boolean isTransient = isTransient(pd, introspectClass);
                                        if (isTransient) {
                                            continue;
                                        }
                                        found = true;
                                        properties.add(propertyName);
                                        nextToIntrospect.add(classInfoFromReturnType(reader.getGenericReturnType(), introspectInfo));
                                    }
                                } catch (Exception e) {
                                    // Any failure while following a property, including an
                                    // unresolvable type variable, is wrapped as an invalid
                                    // property naming its getter.
                                    throw new JAPTSYServiceException(INVALID_OBJECT_PROPERTY,
                                            "Invalid object property " + reader, e);
                                }

                            }
                        } catch (IntrospectionException e) {
                            logger.error(e, "getRequiredPropertiesMap(String[] requiredProperties, Class<? extends Object> resultClass, DataTypeInfo resultTypeInfo)");
                            throw new JAPTSYServiceException(INVALID_TRANSFERABLE_CLASS,
                                    Format.substitute("Error instropecting property {0}.{2} (comes from required property '{1}')", introspectClass, requiredProperty, propertyPartName), e);
                        }
                    }
                    // A part found in none of the current classes marks the whole path as ignored
                    // and stops it; what earlier parts added stays. For "customer.nmae", customer
                    // is kept and "customer.nmae" is reported as ignored.
                    if (!found) { // i.e. was a invalid member
                        propertyLevels.getIgnoredRequiredProperties().add(requiredProperty);
                        break;
                    }
                    // The classes reached by this part are where the next part is looked up.
                    introspectInfos = nextToIntrospect;
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("splitRequiredPropertiesIntoLevels(String[]) - end");
        }
        return propertyLevels;
    }

    /**
     * Describes a class reached while resolving a property path, together with the generic
     * information needed to resolve type variables in its getters.
     */
    private static class ClassInfo {

        Class<?> clazz;
        /**
         * Set when the class was reached through a wildcard's upper bound.
         */
        boolean wildCardFound;
        /**
         * Filled only for parameterized types that are not collections; the arguments line up by
         * index with the class's own type parameters.
         */
        public Type[] typeArguments;
        public TypeVariable<?>[] typeParameters;
    }

    private ClassInfo classInfoFromReturnType(Type returnType, ClassInfo ownerClassInfo) throws
            JAPTSYServiceException {
        ParameterizedType parametrizedType = null;
        GenericArrayType genericArrayType = null;
        WildcardType wildcardType = null;
        ClassInfo clazzInfo = null;

        // A plain class carries no type arguments, so a type variable in its getters cannot be
        // resolved later.
        if (returnType instanceof Class<?>) {
            clazzInfo = new ClassInfo();
            clazzInfo.clazz = (Class<?>) returnType;
        } else if (returnType instanceof ParameterizedType) {
            parametrizedType = (ParameterizedType) returnType;
            // Only the first type argument is looked at, which is the element type when the raw
            // type is a Collection.
            java.lang.reflect.Type firstType = parametrizedType.getActualTypeArguments()[0];

            // Nested generic arguments are reduced to their raw type;
            // e.g. List<Map<String, Entity>> is considered as Map
            while (firstType instanceof ParameterizedType) {
                firstType = ((ParameterizedType) firstType).getRawType();
            }

            boolean collection =
                    parametrizedType.getRawType() instanceof Class<?>
                    && Collection.class.isAssignableFrom((Class<?>) parametrizedType.getRawType());
            // The owner is passed on so an element type that is a type variable, as in a List of
            // T, resolves against the owner's arguments.
            if (collection) { // Collections are described by their first type argument
                clazzInfo = classInfoFromReturnType(firstType, ownerClassInfo);
            } else { // Other parameterized types keep their type parameters and arguments to resolve type variables later
                // Such a class keeps its raw type with its type parameters and arguments: a Page
                // of Order has parameter T matched to argument Order.
                clazzInfo = new ClassInfo();
                clazzInfo.clazz = (Class<?>) parametrizedType.getRawType();
                clazzInfo.typeParameters = clazzInfo.clazz.getTypeParameters();
                clazzInfo.typeArguments = parametrizedType.getActualTypeArguments();
            }
        } else if (returnType instanceof GenericArrayType) {
            genericArrayType = (GenericArrayType) returnType;
            // The component type is resolved without an owner, so an array of a type variable ends
            // with INVALID_TYPE_VARIABLE.
            clazzInfo = classInfoFromReturnType(genericArrayType.getGenericComponentType(), null);
        } else if (returnType instanceof WildcardType) {
            wildcardType = (WildcardType) returnType;

            // Uses the first upper bound, unwrapping nested wildcards; a "? extends Item" gives
            // Item, and a "? super X" gives Object.
            java.lang.reflect.Type upperType = wildcardType.getUpperBounds()[0];
            while (upperType instanceof WildcardType) {
                upperType = ((WildcardType) upperType).getUpperBounds()[0];
            }

            clazzInfo = classInfoFromReturnType(upperType, null);
            clazzInfo.wildCardFound = true;
        }
        else if (returnType instanceof TypeVariable) {
            // A type variable can only be resolved from an owner that was a parameterized type;
            // anywhere else it is rejected with INVALID_TYPE_VARIABLE.
            if(ownerClassInfo == null  || ownerClassInfo.typeArguments == null || ownerClassInfo.typeParameters == null) {
                throw new JAPTSYServiceException(INVALID_TYPE_VARIABLE,
                        "Type variable " + returnType + " is not allowed in JAPTSY.");
            }

            // Resolve the type variable through the owner's type arguments
            TypeVariable<?> tv = (TypeVariable) returnType;
            // For a Page of Order with a getItems returning a List of T, the owner has parameters
            // [T] and arguments [Order], so T resolves to Order; a variable matching no parameter
            // leaves the info null and fails below.
            for (int i = 0; i < ownerClassInfo.typeParameters.length; i++) {
                TypeVariable<?> typeParameter = ownerClassInfo.typeParameters[i];
                if (typeParameter.equals(tv)) {
                    clazzInfo = classInfoFromReturnType(ownerClassInfo.typeArguments[i], null);
                }
            }
        }

        // Reached by a type that is none of the forms handled above, or by an unresolved type
        // variable.
        if (clazzInfo == null) {
            throw new JAPTSYServiceException(INVALID_SERVICE_METHOD,
                    "Expected a class return type but found " + returnType);
        }
        return clazzInfo;
    }

    /**
     * Returns the real class of the data object and whether it is an entity
     *
     * @param data
     *
     * @return
     *
     * @throws JAPTSYServiceException
     */
    final protected ObjectInfo getObjectInfo(Object data) throws JAPTSYServiceException {
        if (logger.isTraceEnabled()) {
            logger.trace("isEntity(Object) - start");
        }

        // Real classes are cached per runtime class, so getEntityRealClass is asked once per
        // runtime class and its answer is reused for all objects of that class; the answer must be
        // non-null, since ConcurrentHashMap rejects null values. Two requests may compute the same
        // entry at once, and the later put wins.
        ObjectInfo oi = new ObjectInfo();
        oi.entityRealClass = entityRealClasses.get(data.getClass());
        if (oi.entityRealClass == null) {
            oi.entityRealClass = getEntityRealClass(data);
            entityRealClasses.put(data.getClass(), oi.entityRealClass);
        }
        // The entity check is done on every call; only the real class is cached.
        oi.isEntity = serviceImpl.isEntity(oi.entityRealClass);

        if (logger.isTraceEnabled()) {
            logger.trace("isEntity(Object) - end");
        }
        return oi;
    }

    public Object[] getArray(Object data) {

        Object[] array = null;

        // An Object array is returned as is, without copying; primitive arrays are boxed into a
        // new Object array, so a char array of 'a' becomes an Object array holding Character 'a'.
        if (data instanceof Object[]) {
            array = (Object[]) data;
        } else if (data instanceof int[]) {
            int[] srcArray = (int[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof float[]) {
            float[] srcArray = (float[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof double[]) {
            double[] srcArray = (double[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof boolean[]) {
            boolean[] srcArray = (boolean[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof byte[]) {
            byte[] srcArray = (byte[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof short[]) {
            short[] srcArray = (short[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof long[]) {
            long[] srcArray = (long[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else if (data instanceof char[]) {
            char[] srcArray = (char[]) data;
            int length = srcArray.length;
            array = new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = srcArray[i];
            }
        } else {
            // Anything that is not an array is rejected with its class name.
            throw new IllegalArgumentException("Invalid array class: " + data.getClass().getName());
        }

        return array;
    }

    /**
     * Return true if the propertyDescriptor is a transient property
     *
     * @param propertyDescriptor
     * @param clazz
     *
     * @return
     */
    private boolean isTransient(PropertyDescriptor propertyDescriptor, Class<?> clazz) {
        // Looks for a field named like the property on the class, then on its superclasses and
        // interfaces in turn; a field found transient anywhere in that search gives true.
        try {
            if (clazz == null) {
                // Ends the search above Object, whose superclass is null, and above interfaces.
                return false;
            }
            Field field = clazz.getDeclaredField(propertyDescriptor.getName());
            return Modifier.isTransient(field.getModifiers());
        } catch (SecurityException e) {
            // A field the security manager hides counts as transient, so a "*" request skips it.
            return true;
        } catch (NoSuchFieldException e) {
            // When the class does not declare the field, the superclass chain is searched first,
            // then each interface; no match anywhere gives false.
            if (isTransient(propertyDescriptor, clazz.getSuperclass())) {
                return true;
            }
            Class<?>[] interfaces = clazz.getInterfaces();
            for (Class<?> _interfase : interfaces) {
                if (isTransient(propertyDescriptor, _interfase)) {
                    return true;
                }
            }
            return false;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Abstract and delegated methods">
    protected abstract EntityIdResolver getEntityIdResolver() throws JAPTSYServiceException;

    /**
     *
     * @param data
     * @return
     * @throws org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException
     */
    protected abstract boolean isPersisted(
            Object data) throws JAPTSYServiceException;

    /**
     * @param data
     * @return
     *
     * @throws org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException
     */
    protected abstract Class<? extends Object> getEntityRealClass(Object data) throws
            JAPTSYServiceException;

    /**
     * @param clazz
     * @return true if clazz is an entity class
     *
     * @throws org.torrevio.commons.japtsy.shared.model.biz.JAPTSYServiceException
     */
    public boolean isEntity(Class<? extends Object> clazz)
            throws JAPTSYServiceException {
        // The same helper check getObjectInfo applies to the real class of each object it
        // jsonizes.
        return serviceImpl.isEntity(clazz);
    }//</editor-fold>
}
