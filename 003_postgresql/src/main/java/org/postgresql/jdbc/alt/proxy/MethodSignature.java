/*
 * Identifies a method by its name and parameter types, so that pre methods collected from Methods
 * annotations can be found from the reflective Method of a proxied method. The return type and
 * declaring class play no part, so two methods with the same name and parameters map to the same
 * key.
 */
package org.postgresql.jdbc.alt.proxy;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

/**
 * Name and parameter types of a {@link Method}, used as a lookup key.
 */
public class MethodSignature {
    private final String name;
    private final Class<?>[] paramTypes;
    /**
     * Cached hash code, computed on first use.
     */
    private Integer hashCode = null;

    MethodSignature(Method method) {
        this.name = method.getName();
        this.paramTypes = method.getParameterTypes();
    }

    MethodSignature(String name, Class<?>[] paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
        if (Objects.isNull(object)) {
            return false;
        }
        if (!(object instanceof MethodSignature)) {
            return false;
        }
        MethodSignature methodSignature = (MethodSignature) object;
        if (this == methodSignature) {
            return true;
        } else if (!this.name.equals(methodSignature.name)) {
            return false;
        } else {
            // deepEquals compares the parameter classes pairwise in order, so (int, String) and
            // (String, int) are different signatures.
            return Arrays.deepEquals(this.paramTypes, methodSignature.paramTypes);
        }
    }

    @Override
    public int hashCode() {
        // Cached after the first call. With no parameters the empty array adds nothing, so the
        // result is 37*23 + name.hashCode(), i.e. 851 + name.hashCode().
        if (Objects.isNull(hashCode)) {
            this.hashCode = 23;
            this.hashCode = ClassHashHelper.hash(this.hashCode, name);
            this.hashCode = ClassHashHelper.hash(this.hashCode, paramTypes);
        }
        return this.hashCode;
    }
}
