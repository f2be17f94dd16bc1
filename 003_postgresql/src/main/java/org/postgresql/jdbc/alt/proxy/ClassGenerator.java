/*
 * Builds the bytecode of a proxy class with ASM and defines it. The constructor takes the
 * interface, the configuration class and the name from a registry key. generate writes the two
 * fields, a constructor, and one method per distinct interface method through MethodGenerator,
 * which reads names and descriptors back through the package-private getters. generateClass turns
 * the bytes into a Class. The configuration class needs an accessible no-argument constructor,
 * because the generated constructor calls it.
 */
package org.postgresql.jdbc.alt.proxy;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_SUPER;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.V1_8;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.postgresql.jdbc.ProxyFactory;

/**
 * Generates a proxy class that extends the configuration class of an interface and implements
 * the interface: each interface method runs the configured pre method, then calls the delegate
 * (or the configuration class's own implementation of it), and wraps results the factory can
 * proxy.
 */
public class ClassGenerator {
    private final Class<?> iface;
    private final Class<?> superclass;
    private final String proxyName;
    private final AnnotationsForIface annotationsForIface;

    public ClassGenerator(GeneratedProxyRegistry.Key key, AnnotationsRegistry registry) {
        this.iface = key.getIface();
        this.superclass = key.getSuperclass();
        this.proxyName = ClassInfoHelper.makeSlashed(key.toString());
        this.annotationsForIface = new AnnotationsForIface(iface, registry.get(iface), registry);
    }

    String getProxyName() {
        return proxyName;
    }

    String getSuperclassName() {
        return ClassInfoHelper.makeSlashed(superclass.getName());
    }

    String getIfaceName() {
        return ClassInfoHelper.makeSlashed(iface.getName());
    }

    String getIfaceType() {
        return ClassInfoHelper.makeType(iface.getName());
    }

    AnnotationsForIface getAnnotationsForIface() {
        return annotationsForIface;
    }

    /**
     * The class file of the proxy. Its constructor takes the delegate and the proxy factory.
     */
    public byte[] generate() throws SQLException {
        // COMPUTE_MAXS makes ASM work out the stack and local sizes, so the visitMaxs(0, 0) calls
        // below are placeholders.
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classWriter.visit(V1_8, ACC_PUBLIC | ACC_SUPER, proxyName, null, getSuperclassName(),
                new String[]{getIfaceName()});
        String factoryType = ClassInfoHelper.makeType(ProxyFactory.class.getName());
        // Both fields are set once, in the constructor: delegate is typed as the interface, and
        // proxyFactory is kept for wrapping results.
        classWriter.visitField(ACC_PRIVATE | ACC_FINAL, "delegate", getIfaceType(), null, null).visitEnd();
        classWriter.visitField(ACC_PRIVATE | ACC_FINAL, "proxyFactory", factoryType, null, null).visitEnd();

        // The descriptor is (interface, ProxyFactory)V: slot 0 holds this, slot 1 the delegate and
        // slot 2 the factory, matching the ALOADs below.
        MethodVisitor constructor = classWriter.visitMethod(ACC_PUBLIC, "<init>",
                "(" + getIfaceType() + factoryType + ")V", null, null);
        constructor.visitCode();
        // The superclass constructor runs before the fields are set, so any code it runs sees
        // delegate and proxyFactory as null.
        constructor.visitVarInsn(ALOAD, 0);
        constructor.visitMethodInsn(INVOKESPECIAL, getSuperclassName(), "<init>", "()V", false);
        constructor.visitVarInsn(ALOAD, 0);
        constructor.visitVarInsn(ALOAD, 1);
        constructor.visitFieldInsn(PUTFIELD, proxyName, "delegate", getIfaceType());
        constructor.visitVarInsn(ALOAD, 0);
        constructor.visitVarInsn(ALOAD, 2);
        constructor.visitFieldInsn(PUTFIELD, proxyName, "proxyFactory", factoryType);
        constructor.visitInsn(RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();

        // getMethods can list one signature several times, for example from two superinterfaces,
        // and a class file may not hold two methods with the same name and descriptor. Only the
        // first of each is generated. The key includes the return type, so methods that differ
        // only in return type each get their own method. Static methods are skipped.
        Set<String> generated = new HashSet<>();
        for (Method method : iface.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    || !generated.add(method.getName() + ClassInfoHelper.makeSignature(
                            method.getParameterTypes(), method.getReturnType()))) {
                continue;
            }
            // The flag is true when the configuration class has no concrete method of its own for
            // this one, so the call goes to the delegate.
            new MethodGenerator(this, method, !isImplementedBySuperclass(method)).generate(classWriter);
        }
        classWriter.visitEnd();
        return classWriter.toByteArray();
    }

    /**
     * Defines the proxy class in a loader of its own, so proxies of one configuration class for
     * several interfaces can share a name.
     */
    public Class<?> generateClass() throws SQLException {
        final byte[] bytes = generate();
        final String className = proxyName.replace('/', '.');
        // Each call makes a new loader and so a distinct Class. Its parent is the configuration
        // class's loader, through which the proxy resolves its superclass and interface.
        ClassLoader loader = new ClassLoader(superclass.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!name.equals(className)) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new SQLException("Can't define the proxy class " + className, e);
        }
    }

    /**
     * True only for a public concrete method, found through getMethod, whose declaring class is
     * neither Object nor an interface. An inherited default method, an abstract method or no match
     * at all gives false.
     */
    private boolean isImplementedBySuperclass(Method method) {
        try {
            Method own = superclass.getMethod(method.getName(), method.getParameterTypes());
            return own.getDeclaringClass() != Object.class && !own.getDeclaringClass().isInterface()
                    && !Modifier.isAbstract(own.getModifiers());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The annotations that apply to the generated interface.
     */
    static class AnnotationsForIface {
        private final Class<?> iface;
        private final AnnotationsRegistry.Value value;
        private final AnnotationsRegistry registry;

        AnnotationsForIface(Class<?> iface, AnnotationsRegistry.Value value, AnnotationsRegistry registry) {
            this.iface = iface;
            this.value = value;
            this.registry = registry;
        }

        Class<?> getIface() {
            return iface;
        }

        AnnotationsRegistry.Value getValue() {
            return value;
        }

        AnnotationsRegistry getRegistry() {
            return registry;
        }
    }
}
