package org.postgresql.jdbc.alt.proxy;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.postgresql.jdbc.alt.proxy.annotation.Methods;
import org.postgresql.jdbc.alt.proxy.annotation.Pre;
import org.postgresql.jdbc.alt.proxy.annotation.ProxyFor;
import org.postgresql.jdbc.alt.proxy.annotation.Signature;
import org.postgresql.jdbc.alt.replay.Replayable;

/**
 * Collects annotations from classes annotated with {@link ProxyFor}. <br>
 * It tells which interface should be implemented, and
 * finds specified methods to be called before the method to which
 * they relate to is executed.
 *
 * <p>This class represents a Facade for its inner classes.
 */
public class AnnotationsRegistry {

    /**
     * Stores information about annotations defined in annotated classes, keyed by the proxied interface.
     */
    private final HashMap<Class<?>, Value> interfacesToAnnotatedSuperClasses;

    public AnnotationsRegistry() {
        interfacesToAnnotatedSuperClasses = new HashMap<>();
    }

    /**
     * Each config class yields one Value, shared by every interface in its ProxyFor annotation.
     */
    public void register(List<Class<? extends Replayable>> proxyConfigClasses) {
        for (Class<?> configClass : proxyConfigClasses) {
            Value value = new Value(configClass);
            List<Class<?>> interfacesToProxy = value.getInterfacesToProxy();
            // No validation is done here, although it may happen that
            // - there are no interfacesToProxy
            // - more than one configClass uses the same interface (the last one wins)
            for (Class<?> iface : interfacesToProxy) {
                interfacesToAnnotatedSuperClasses.put(iface, value);
            }
        }
    }

    /**
     * Returns null when no registered class proxies the interface. Lookup is by exact class, not
     * by subtype.
     */
    public Value get(Class<?> iface) {
        return interfacesToAnnotatedSuperClasses.get(iface);
    }

    /**
     * This is a live view of the map. It is used to decide whether a method's return type can be
     * wrapped in a proxy.
     */
    Set<Class<?>> keySet() {
        return interfacesToAnnotatedSuperClasses.keySet();
    }

    Collection<Value> values() {
        return interfacesToAnnotatedSuperClasses.values();
    }

    /**
     * Holds annotations gathered from a super-class.
     */
    public static class Value {
        private final Class<?> superclass;
        /**
         * Interfaces referred to in the {@link ProxyFor} annotation.
         */
        private final List<Class<?>> interfacesToProxy;
        /**
         * Holds the general {@link Pre} method, used when no method-specific one matches.
         */
        private final Rest rest;
        /**
         * The method annotated with {@link Pre} but not with {@link Methods}, found while parsing.
         */
        private Method pre;
        /**
         * Methods of the superclass annotated with {@link Pre} and {@link Methods},
         * keyed by the signatures listed in the {@link Methods} annotation.
         */
        private final MethodSpecific.Pres pres;


        Value(Class<?> superclass) {
            this.pres = new MethodSpecific.Pres();
            this.interfacesToProxy = new ArrayList<>();
            this.superclass = superclass;
            this.rest = this.parseAnnotations();
            this.pre = null;
        }

        /**
         * Returns the method annotated with {@link Pre} for the given method signature.
         * Falls back to the general one if the interface belongs to the proxied interfaces.
         * If neither applies, the exception is thrown.
         */
        Method getMethodPre(Class<?> iface, MethodSignature methodSignature) throws SQLException {
            // A method-specific pre always wins over the general one, whatever the interface.
            Method method = pres.get(methodSignature);
            if (Objects.nonNull(method)) {
                return method;
            }
            if (belongsToIfaceToProxy(iface)) {
                // This may be null when the class declares no general Pre method. MethodGenerator
                // then hits a NullPointerException, which it treats as having no pre.
                return rest.getPre();
            }
            // Reached only when no specific pre matches and the interface is not one this Value
            // proxies.
            throw new SQLException(String.format("the method does not have pre, %s", methodSignature.getName()));
        }

        public Class<?> getSuperclass() {
            return superclass;
        }

        public List<Class<?>> getInterfacesToProxy() {
            return interfacesToProxy;
        }

        /**
         * Parses information in the {@link ProxyFor} and {@link Pre} annotations,
         * together with the {@link Methods} annotation if it is present.
         *
         * @return the value non-{@code null}.
         */
        private Rest parseAnnotations() {
            this.parseAnnotationProxyFor();

            // getDeclaredMethods sees only methods declared on this class, not inherited ones, and
            // returns them in no set order.
            Method[] methods = superclass.getDeclaredMethods();
            for (Method method : methods) {
                this.parseAnnotationPre(method);
            }

            // This must run after the loop, so that Rest captures the general pre found while
            // parsing.
            return new Rest(pre);
        }

        /**
         * Registers the method as a method-specific pre for each {@link Signature} in its
         * {@link Methods} annotation, or as the general pre otherwise, if the {@link Pre}
         * annotation is present.
         *
         * @param method method to inspect for the presence of the {@code Pre} annotation
         */
        private void parseAnnotationPre(Method method) {
            if (!method.isAnnotationPresent(Pre.class)) {
                return;
            }
            if (method.isAnnotationPresent(Methods.class)) {
                Signature[] signatures = method.getAnnotation(Methods.class).signatures();
                for (Signature signature : signatures) {
                    // One method may be registered under several signatures. A later method with
                    // an equal signature replaces the earlier one.
                    pres.put(new MethodSignature(signature.name(), signature.args()), method);
                }
            } else {
                // If several methods carry Pre without Methods, the last one visited wins, and the
                // visit order is not fixed.
                this.pre = method;
            }
        }

        /**
         * Sets the <i>interfacesToProxy</i> from the {@link ProxyFor} annotation
         * if it is present. Only interfaces are kept.
         */
        private void parseAnnotationProxyFor() {
            if (!superclass.isAnnotationPresent(ProxyFor.class)) {
                return;
            }
            ProxyFor annotation = superclass.getAnnotation(ProxyFor.class);
            for (Class<?> clazz : annotation.value()) {
                // Non-interface classes are dropped. A ProxyFor that lists only classes therefore
                // gives register nothing to map.
                if (clazz.isInterface()) {
                    interfacesToProxy.add(clazz);
                }
            }
        }

        boolean belongsToIfaceToProxy(Class<?> iface) {
            for (Class<?> interfaceToProxy : interfacesToProxy) {
                try {
                    // asSubclass throws ClassCastException when iface is not assignable to
                    // interfaceToProxy, so it serves as a subtype test; then the next one is tried.
                    iface.asSubclass(interfaceToProxy);
                    return true;
                } catch (ClassCastException exception) {
                    continue;
                }
            }
            return false;
        }

        /**
         * Holds the general method annotated with {@link Pre}, possibly {@code null}.
         */
        private static class Rest {
            /**
             * Null when the superclass declares no general Pre method.
             */
            private final Method pre;

            Rest(Method pre) {
                this.pre = pre;
            }

            Method getPre() {
                return pre;
            }
        }

        /**
         * Maps method signatures to the methods that apply to them.
         *
         * @param <T> the type of the stored methods
         */
        private static class MethodSpecific<T extends Method> {
            private final Map<MethodSignature, T> ref;

            MethodSpecific() {
                ref = new HashMap<>();
            }

            void put(MethodSignature methodSignature, T clazz) {
                ref.put(methodSignature, clazz);
            }

            T get(MethodSignature methodSignature) {
                return ref.get(methodSignature);
            }

            static final class Pres extends MethodSpecific<Method> {
            }

        }
    }

}
