/*
 * Translates reflective Class information into the strings and opcodes that ASM needs to emit
 * methods: JVM type descriptors, method descriptors, internal names of exception classes, and the
 * load and return instructions matching a type. The helpers are static and keep no state besides
 * the fixed set of int-like primitive names.
 */
package org.postgresql.jdbc.alt.proxy;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.DLOAD;
import static org.objectweb.asm.Opcodes.DRETURN;
import static org.objectweb.asm.Opcodes.FLOAD;
import static org.objectweb.asm.Opcodes.FRETURN;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.LLOAD;
import static org.objectweb.asm.Opcodes.LRETURN;
import static org.objectweb.asm.Opcodes.RETURN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassInfoHelper {

    // Primitive types loaded and returned with the int instructions
    private static final Set<String> basicDataTypeSet =
            new HashSet<>(
                    Arrays.asList("boolean", "byte", "char", "short", "int"));

    /**
     * Turns a binary name into an internal name, e.g. java.lang.String becomes java/lang/String.
     */
    static String makeSlashed(String target) {
        return target.replace('.', '/');
    }

    /**
     * Primitive and void names map to their one-letter descriptors. Array names from
     * Class.getName, such as [Ljava.lang.String;, are already descriptors once slashed. Any other
     * name becomes L<name>;, e.g. java.lang.String gives Ljava/lang/String;.
     */
    static String makeType(String className) {
        String slashedClassName = makeSlashed(className);
        if ("boolean".equals(slashedClassName)) {
            return "Z";
        } else if ("char".equals(slashedClassName)) {
            return "C";
        } else if ("byte".equals(slashedClassName)) {
            return "B";
        } else if ("short".equals(slashedClassName)) {
            return "S";
        } else if ("int".equals(slashedClassName)) {
            return "I";
        } else if ("long".equals(slashedClassName)) {
            return "J";
        } else if ("float".equals(slashedClassName)) {
            return "F";
        } else if ("double".equals(slashedClassName)) {
            return "D";
        } else if ("void".equals(slashedClassName)) {
            return "V";
        } else if (slashedClassName.startsWith("[")) {
            return slashedClassName;
        } else {
            return "L" + slashedClassName + ';';
        }
    }

    /**
     * Parameter order is kept. Example: parameters (int, long[]) with return type void give
     * (I[J)V.
     */
    static String makeSignature(Class<?>[] parameterTypes, Class<?> returnType) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (Class<?> parameterType : parameterTypes) {
            stringBuilder.append(makeType(makeSlashed(parameterType.getName())));
        }
        stringBuilder
                .append(')')
                .append(makeType(makeSlashed(returnType.getName())));
        return stringBuilder.toString();
    }

    /**
     * boolean, byte, char, short and int all use ILOAD because the JVM holds them as int in local
     * slots. Arrays and object types fall through to ALOAD.
     */
    static int loadOpcode(Class<?> paramType) {
        String typeName = paramType.getName();
        if (basicDataTypeSet.contains(typeName)) {
            return ILOAD;
        } else if ("long".equals(typeName)) {
            return LLOAD;
        } else if ("float".equals(typeName)) {
            return FLOAD;
        } else if ("double".equals(typeName)) {
            return DLOAD;
        } else {
            return ALOAD;
        }
    }

    /**
     * The switch has no default, so void and every reference type reach the checks below: void
     * gives RETURN, anything else gives ARETURN.
     */
    static int returnOpcode(Class<?> returnType) {
        String typeName = returnType.getName();
        if (basicDataTypeSet.contains(typeName)) {
            return IRETURN;
        } else {
            switch (typeName) {
                case "long":
                    return LRETURN;
                case "float":
                    return FRETURN;
                case "double":
                    return DRETURN;
            }
        }
        if ("void".equals(typeName)) {
            return RETURN;
        } else {
            return ARETURN;
        }
    }

    /**
     * Returns internal names in the order given, e.g. java.sql.SQLException becomes
     * java/sql/SQLException. An empty input gives an empty array.
     */
    static String[] makeThrowable(Class<?>[] exceptions) {
        String[] throwableArray = new String[exceptions.length];
        List<String> throwableList = new ArrayList<>();
        for (Class<?> exception : exceptions) {
            throwableList.add(makeSlashed(exception.getName()));
        }
        return throwableList.toArray(throwableArray);
    }
}
