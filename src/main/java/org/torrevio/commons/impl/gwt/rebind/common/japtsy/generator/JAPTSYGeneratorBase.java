/*
 * Classifies GWT compile-time types into JAPTSYDataTypeInfo descriptors and writes Java source
 * that rebuilds those descriptors at runtime. assertValidType maps a JType to a data type,
 * recursing into array components and Set or List element types. It uses getClassForPrimitive to
 * load a JVM Class for the type, and it logs and throws UnableToCompleteException for unsupported
 * input. writeDataTypeInfo turns a finished descriptor into statements on a SourceWriter,
 * recursing the same way into its parameter types, and writeParameters prints a parameter list
 * either as declarations or as bare names. Subclasses supply the Generator's generate method.
 */
package org.torrevio.commons.impl.gwt.rebind.common.japtsy.generator;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JArrayType;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JPrimitiveType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.JWildcardType;
import com.google.gwt.user.rebind.SourceWriter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataType;
import org.torrevio.commons.japtsy.shared.model.domain.JAPTSYDataTypeInfo;
import org.torrevio.commons.utils.Format;

public abstract class JAPTSYGeneratorBase extends Generator {
    /**
     * Writes statements that build a JAPTSYDataTypeInfo in varName. When declare is true it writes
     * a new local declaration; when false it writes an assignment into an existing slot such as an
     * array element. depth names the nested arrays, parametrizedTypes0, parametrizedTypes1 and so
     * on, and each one sits in its own brace block, so sibling entries at the same depth can reuse
     * the name. Example: a List of Integer at depth 0 writes a block declaring parametrizedTypes0
     * of length 1, then assigns parametrizedTypes0[0] a descriptor of type Integer.
     */
    protected void writeDataTypeInfo(String varName, JAPTSYDataTypeInfo dti, TreeLogger logger, GeneratorContext context, SourceWriter sw, int depth, boolean declare) {
        if (declare) {
            // The positional %1$s puts the simple class name in two places. The generated file
            // must therefore import JAPTSYDataTypeInfo, and JAPTSYDataType for the next line, for
            // these unqualified names to compile.
            sw.println("%1$s %2$s = new %1$s();", JAPTSYDataTypeInfo.class.getSimpleName(), varName);
        } else {
            sw.println("%2$s = new %1$s();", JAPTSYDataTypeInfo.class.getSimpleName(), varName);
        }
        // The enum constant is written by its name, so the generated code refers to the same
        // constant that was chosen at generation time.
        sw.println("%s.setType(%s.%s);", varName, JAPTSYDataType.class.getSimpleName(), dti.getType().name());
        if (dti.getParametrizedTypes() != null) {
            sw.println("{");
            sw.indent();
            sw.println("%1$s[] parametrizedTypes%3$s = new %1$s[%2$s];", JAPTSYDataTypeInfo.class.getSimpleName(), dti.getParametrizedTypes().length, depth);
            for (int i = 0; i < dti.getParametrizedTypes().length; i++) {
                final JAPTSYDataTypeInfo pdti = dti.getParametrizedTypes()[i];
                // Children are assigned rather than declared because their array slot already
                // exists. depth + 1 gives a child's own array a name that differs from the array
                // being filled here.
                writeDataTypeInfo(String.format("parametrizedTypes%s[%s]", depth, i), pdti, logger, context, sw, depth + 1, false);
            }
            sw.println("%s.setParametrizedTypes(parametrizedTypes%s);", varName, depth);
            sw.outdent();
            sw.println("}");
        }
        // The setter call is left out entirely when there is no required class name.
        if (dti.getRequiredTypeClassname() != null) {
            sw.println("%s.setRequiredTypeClassname(\"%s\");", varName, dti.getRequiredTypeClassname());
        }
        sw.println("%s.setPrimitive(%s);", varName, dti.isPrimitive());
    }

    /**
     * Returns the descriptor for javaType or aborts the compile. Wrapper and primitive forms get
     * the same data type and differ only in the primitive flag. For example, int gives Integer
     * with primitive true, and java.lang.Integer gives Integer with primitive false.
     */
    protected JAPTSYDataTypeInfo assertValidType(JType javaType, TreeLogger logger, GeneratorContext context) throws UnableToCompleteException {
        JAPTSYDataType type = null;
        JAPTSYDataTypeInfo[] parametrizedTypes = null;
        Class<?> requiredType = null;
        boolean primitive = false;

        Class<?> clazz = null;
        JParameterizedType parametrizedType = null;

        if (javaType.isArray() != null) {
            final JArrayType array = javaType.isArray();
            type = JAPTSYDataType.Array;
            final JType arrayParamType = array.getComponentType();
            // The component is validated recursively first, so an unsupported component fails the
            // whole array. Only class or interface components are also loaded and recorded as the
            // required class; primitive components leave it null.
            final JAPTSYDataTypeInfo paramType = assertValidType(arrayParamType, logger, context);
            parametrizedTypes = new JAPTSYDataTypeInfo[]{paramType};
            if (arrayParamType.isClassOrInterface() != null) {
                String className = arrayParamType.getQualifiedBinaryName();
                try {
                    requiredType = Class.forName(className);
                } catch (final ClassNotFoundException e) {
                    logger.log(TreeLogger.ERROR, String.format("Required class '%s' not found", className), e);
                    throw new UnableToCompleteException();
                }
            }
        } else {
            clazz = getClassForPrimitive(javaType, logger);

            if (clazz == null) {
                logger.log(TreeLogger.ERROR, javaType + " must be a primitive, a class or an interface", null);
                throw new UnableToCompleteException();
            }

            parametrizedType = javaType.isParameterized();
            // Raw Set or List types are rejected here because the Set and List branches below read
            // the first type argument. This check guarantees parametrizedType is non-null when
            // they run.
            if (parametrizedType == null && (Set.class.isAssignableFrom(clazz) || List.class.isAssignableFrom(clazz))) {
                logger.log(TreeLogger.ERROR, Format.substitute("The collection {0} must name its element type", javaType), null);
                throw new UnableToCompleteException();
            }

            // Simple
            if (Void.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Void;
            } else if (void.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Void;
                primitive = true;
            } else if (Byte.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Byte;
            } else if (byte.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Byte;
                primitive = true;
            } else if (Character.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Char;
            } else if (char.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Char;
                primitive = true;
            } else if (Boolean.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Boolean;
            } else if (boolean.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Boolean;
                primitive = true;
            } else if (Integer.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Integer;
            } else if (int.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Integer;
                primitive = true;
            } else if (Long.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Long;
            } else if (long.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Long;
                primitive = true;
            } else if (Short.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Short;
            } else if (short.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Short;
                primitive = true;
            } else if (Float.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Float;
            } else if (float.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Float;
                primitive = true;
            } else if (Double.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Double;
            } else if (double.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Double;
                primitive = true;
            } else if (BigDecimal.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.BigDecimal;
            } else if (String.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.String;
            } else if (Enum.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Enum;
                requiredType = clazz;
            } else if (Date.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Date;
                // Complexes
            } else if (Set.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.Set;
                // Only the first type argument is read. Its descriptor is built by the same
                // recursive validation, so an unsupported element type fails the whole collection.
                final JClassType setParamType = parametrizedType.getTypeArgs()[0];
                final JAPTSYDataTypeInfo paramType = assertValidType(setParamType, logger, context);
                parametrizedTypes = new JAPTSYDataTypeInfo[]{paramType};
            } else if (List.class.isAssignableFrom(clazz)) {
                type = JAPTSYDataType.List;
                final JClassType listParamType = parametrizedType.getTypeArgs()[0];
                final JAPTSYDataTypeInfo paramType = assertValidType(listParamType, logger, context);
                parametrizedTypes = new JAPTSYDataTypeInfo[]{paramType};
            } else if (clazz.isInterface()) {
                type = JAPTSYDataType.Interface;
            } else {
                type = JAPTSYDataType.ObjectClass;
            }
        }

        if (type == null) {
            logger.log(TreeLogger.ERROR, Format.substitute("The class {0} cannot be transfered by using the JAPTSY protocol", clazz), null);
            throw new UnableToCompleteException();
        }

        final JAPTSYDataTypeInfo dataTypeInfo = new JAPTSYDataTypeInfo();
        dataTypeInfo.setType(type);
        dataTypeInfo.setParametrizedTypes(parametrizedTypes);
        // The required class is stored by its JVM name, which is the binary form with $ for nested
        // classes.
        dataTypeInfo.setRequiredTypeClassname(requiredType != null ? requiredType.getName() : null);
        dataTypeInfo.setPrimitive(primitive);

        return dataTypeInfo;

    }

    /**
     * Resolves any JType to a JVM Class, not only primitives. Primitives use a fixed mapping, and
     * classes and interfaces are loaded by binary name with Class.forName through this class's
     * loader. Returns null when no branch applies, and assertValidType reports that null as an
     * error.
     */
    protected Class<?> getClassForPrimitive(JType javaType, TreeLogger logger) throws UnableToCompleteException {
        Class<?> clazz = null;

        if (javaType.isArray() != null) {
            // Array classes are obtained by creating a zero-length instance of the resolved
            // component class. For int[][], the component int[] resolves recursively down to int.
            clazz = Array.newInstance(getClassForPrimitive(javaType.isArray().getComponentType(), logger), 0).getClass();
        } else if (javaType.isPrimitive() != null) {
            final JPrimitiveType prim = javaType.isPrimitive();

            if (prim.equals(JPrimitiveType.BOOLEAN)) {
                clazz = boolean.class;
            } else if (prim.equals(JPrimitiveType.BYTE)) {
                clazz = byte.class;
            } else if (prim.equals(JPrimitiveType.CHAR)) {
                clazz = char.class;
            } else if (prim.equals(JPrimitiveType.DOUBLE)) {
                clazz = double.class;
            } else if (prim.equals(JPrimitiveType.FLOAT)) {
                clazz = float.class;
            } else if (prim.equals(JPrimitiveType.INT)) {
                clazz = int.class;
            } else if (prim.equals(JPrimitiveType.LONG)) {
                clazz = long.class;
            } else if (prim.equals(JPrimitiveType.SHORT)) {
                clazz = short.class;
            } else if (prim.equals(JPrimitiveType.VOID)) {
                clazz = void.class;
            }

        } else if (javaType.isClassOrInterface() != null) {
            JClassType classOrInterface = javaType.isClassOrInterface();
            JWildcardType wildcard;
            // Unwrap wildcards and type parameters down to their base types
            while (classOrInterface.isWildcard() != null) {
                wildcard = javaType.isWildcard();
                classOrInterface = wildcard.getBaseType();
            }
            String className = null;
            // A type parameter is replaced by its base type, repeatedly, until a non-parameter
            // class remains. For example, T extends Number resolves to Number.
            while (classOrInterface.isTypeParameter() != null) {
                classOrInterface = classOrInterface.isTypeParameter().getBaseType();
            }
            // The binary name uses $ for nested classes, which is the form Class.forName expects.
            className = classOrInterface.getQualifiedBinaryName();
            try {
                clazz = Class.forName(className);
            } catch (final ClassNotFoundException e) {
                logger.log(TreeLogger.ERROR, String.format("Required class '%s' not found", className), e);
                throw new UnableToCompleteException();
            }
        }
        return clazz;
    }

    /**
     * Prints the parameters on the current line, separated by commas. With writeTypes true the
     * output is a signature list, for example "final int a, final java.util.List<java.lang.String>
     * b". With writeTypes false it is a call argument list, "a, b".
     */
    protected void writeParameters(boolean writeTypes, JParameter[] parameters, TreeLogger logger, GeneratorContext context, String rpcServiceGeneratedSimpleClassname, SourceWriter sw) {
        for (int i = 0; i < parameters.length; i++) {
            // The separator goes before every parameter except the first; an empty array prints
            // nothing.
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
}
