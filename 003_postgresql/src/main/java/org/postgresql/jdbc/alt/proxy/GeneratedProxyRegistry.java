/*
 * Caches the constructors of generated proxy classes, keyed by the pair of implemented interface
 * and extended superclass. The ConcurrentHashMap lets several threads look up and insert entries
 * without external locking. A put for a key already present replaces the stored constructor.
 */
package org.postgresql.jdbc.alt.proxy;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of generated proxy constructors, safe for concurrent use.
 */
public class GeneratedProxyRegistry {
    private final Map<Key, Value> registry;

    public GeneratedProxyRegistry() {
        registry = new ConcurrentHashMap<>();
    }

    public void put(Key key, Value value) {
        registry.put(key, value);
    }

    public Value get(Key key) {
        return registry.get(key);
    }

    /**
     * Equality and hashing use only iface and superclass, so two keys built from the same pair
     * find the same entry.
     */
    public static class Key {
        /**
         * The interface which the proxy implements.
         */
        private final Class<?> iface;
        /**
         * The superclass the proxy extends.
         */
        private final Class<?> superclass;
        /**
         * Boxed so that null can mark the hash as not yet computed.
         */
        private Integer hashCode;

        public Key(Class<?> iface, Class<?> superclass) {
            this.iface = iface;
            this.superclass = superclass;
        }

        public Class<?> getIface() {
            return iface;
        }

        public Class<?> getSuperclass() {
            return superclass;
        }

        @Override
        public String toString() {
            String proxyPackage = "org.postgresql.jdbc.alt.proxy.";
            String superclassName = superclass.getName();
            int index = superclassName.lastIndexOf('.');
            // For superclass a.b.FooImpl this yields org.postgresql.jdbc.alt.proxy.FooImplProxy. A
            // name without a dot is used whole, since lastIndexOf returns -1. Keys that share a
            // superclass but differ in interface give the same string.
            return proxyPackage + superclassName.substring(index + 1) + "Proxy";
        }

        @Override
        public int hashCode() {
            if (hashCode == null) {
                hashCode = 23;
                // The result is 37*(37*23 + iface.hashCode()) + superclass.hashCode(), computed
                // once and then reused.
                hashCode = ClassHashHelper.hash(hashCode, iface);
                hashCode = ClassHashHelper.hash(hashCode, superclass);
            }
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Key)) {
                return false;
            }
            Key key = (Key) obj;
            return iface.equals(key.iface) && superclass.equals(key.superclass);
        }
    }

    public static class Value {
        /**
         * The constructor of the generated proxy class.
         */
        private final Constructor<?> constructor;

        public Value(Constructor<?> constructor) {
            this.constructor = constructor;
        }

        public Constructor<?> getConstructor() {
            return constructor;
        }
    }

}
