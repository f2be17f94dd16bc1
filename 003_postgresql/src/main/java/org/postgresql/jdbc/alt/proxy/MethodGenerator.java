/*
 * Emits the bytecode of one overriding method of a generated proxy class through ASM. The
 * constructor copies the proxy, superclass and interface names from the ClassGenerator and
 * precomputes the method descriptor; generate then writes the body into a ClassWriter. The body
 * may call a superclass pre method with this. It then calls either the delegate field through the
 * interface or the superclass implementation, may pass the result to ProxyFactory.proxyFor, and
 * returns. Whether the pre call and the result wrapping happen is decided from the
 * AnnotationsRegistry data held for the interface.
 */
package org.postgresql.jdbc.alt.proxy;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_VARARGS;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.postgresql.jdbc.ProxyFactory;

public class MethodGenerator {
    private final Method method;
    private final String methodName;
    private final String signature;
    private final Class<?>[] parameterTypes;
    private final Class<?>[] exceptionTypes;
    private final Class<?> returnType;
    private final String ifaceType;
    private final boolean callDelegate;
    private final boolean returns;
    private final String proxyName;
    private final String superclassName;
    private final String ifaceName;
    private final ClassGenerator.AnnotationsForIface annotationsForIface;

    /**
     * Creates instance able to generate method.
     *
     * @param classGenerator generator of the proxy class the method belongs to
     * @param method         method to be overridden
     * @param callDelegate   whether the delegate is called instead of the superclass method
     */
    MethodGenerator(ClassGenerator classGenerator, Method method, boolean callDelegate) {
        this.proxyName = classGenerator.getProxyName();
        this.superclassName = classGenerator.getSuperclassName();
        this.ifaceName = classGenerator.getIfaceName();

        this.method = method;

        this.methodName = method.getName();
        this.parameterTypes = method.getParameterTypes();
        this.exceptionTypes = method.getExceptionTypes();
        this.returnType = method.getReturnType();
        this.ifaceType = classGenerator.getIfaceType();

        // Only methods that return something can have their result wrapped; a void call leaves
        // nothing on the stack.
        this.returns = !"void".equals(this.returnType.getName());

        // JVM descriptor of the overridden method, e.g. parameters (int, String) returning boolean
        // give (ILjava/lang/String;)Z.
        this.signature =
                ClassInfoHelper.makeSignature(this.parameterTypes, this.returnType);
        this.callDelegate = callDelegate;

        annotationsForIface = classGenerator.getAnnotationsForIface();
    }

    /**
     * Generates method to given class.
     *
     * @param classWriter the class.
     */
    void generate(ClassWriter classWriter) throws SQLException {
        // Keeps the varargs flag and redeclares the same checked exceptions as internal names, so
        // the override matches the original method's shape.
        MethodVisitor methodVisitor =
                classWriter.visitMethod(
                        method.isVarArgs() ? (ACC_PUBLIC | ACC_VARARGS) : ACC_PUBLIC,
                        this.methodName,
                        this.signature,
                        null,
                        ClassInfoHelper.makeThrowable(this.exceptionTypes)
                );
        methodVisitor.visitCode();

        // Call the pre method of the superclass, passing this
        if (this.callDelegate && isMethodPreDefined()) {
            // The first this is the receiver and the second is the single Object argument required
            // by the (Object)V descriptor. The pre method must therefore take one Object parameter
            // and return void.
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitMethodInsn(
                    INVOKESPECIAL,
                    this.superclassName,
                    getMethodPre().getName(),
                    "(Ljava/lang/Object;)V");
        }

        // Load the proxy factory that will wrap the result
        if (this.returns && isResultProxied()) {
            // The factory is pushed before the call target so that, after the call, the stack
            // holds the factory below the result, which is the receiver-then-argument order
            // proxyFor needs.
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitFieldInsn(
                    GETFIELD,
                    this.proxyName,
                    "proxyFactory",
                    ClassInfoHelper.makeType(ProxyFactory.class.getName()));
        }

        // Load the target (the delegate or this) and the arguments

        methodVisitor.visitVarInsn(ALOAD, 0);
        // With a delegate, the call goes through the interface to the wrapped object. Otherwise
        // this stays the receiver and INVOKESPECIAL runs the superclass body directly.
        if (this.callDelegate) {
            methodVisitor.visitFieldInsn(
                    GETFIELD, this.proxyName, "delegate", this.ifaceType);
        }
        // Slot 0 holds this, so parameters start at 1; long and double take two slots.
        int paramIndex = 1;
        for (Class<?> type : this.parameterTypes) {
            methodVisitor.visitVarInsn(
                    ClassInfoHelper.loadOpcode(type), paramIndex);
            // For parameters (long, int), the long is read from slot 1 and the int from slot 3.
            paramIndex += (type == long.class || type == double.class) ? 2 : 1;
        }

        methodVisitor.visitMethodInsn(
                this.callDelegate ? INVOKEINTERFACE : INVOKESPECIAL,
                this.callDelegate ? this.ifaceName : this.superclassName,
                this.methodName,
                this.signature);

        // Wrap the result in a proxy
        if (this.returns && isResultProxied()) {
            // The Object returned by proxyFor becomes the method's result. This only happens when
            // isResultProxied holds, which needs a reference return type.
            methodVisitor.visitMethodInsn(
                    INVOKEVIRTUAL,
                    ClassInfoHelper.makeSlashed(ProxyFactory.class.getName()),
                    "proxyFor",
                    "(Ljava/lang/Object;)Ljava/lang/Object;");

        }

        // The opcode follows the declared return type, e.g. IRETURN for boolean, LRETURN for long,
        // RETURN for void.
        methodVisitor.visitInsn(
                ClassInfoHelper.returnOpcode(this.returnType));
        // Zero sizes are passed, so the ClassWriter must be set up to compute the stack and local
        // sizes itself.
        methodVisitor.visitMaxs(0, 0);
        methodVisitor.visitEnd();
    }

    @Override
    public String toString() {
        return this.methodName + this.signature;
    }

    /**
     * Returns false instead of throwing in four cases: there is no registry entry; no pre matches;
     * the pre declares an exception the method does not; or the general pre is null, whose
     * NullPointerException is caught here.
     */
    private boolean isMethodPreDefined() {
        AnnotationsRegistry.Value value = annotationsForIface.getValue();
        if (value == null) {
            return false;
        }
        try {
            Method methodPre = value.getMethodPre(
                    annotationsForIface.getIface(),
                    new MethodSignature(this.method));
            MethodGenerator.this.checkIfThrowableMatch(methodPre.getExceptionTypes(), this.exceptionTypes);
            return true;
        } catch (RuntimeException | SQLException e) {
            return false;
        }
    }

    /**
     * True when some registered interface is assignable to the return type. A return type of
     * Object matches any registered interface, and a primitive matches none.
     */
    private boolean hasAssignableProxyForReturnType(Class<?> returnType, Set<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            if (returnType.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wrapping needs both a return type able to hold a registered interface and an interface
     * covered by this superclass's ProxyFor list.
     */
    private boolean isResultProxied() {
        if (
                !this.hasAssignableProxyForReturnType(
                        this.returnType,
                        annotationsForIface.getRegistry().keySet())) {
            return false;
        }
        AnnotationsRegistry.Value value = annotationsForIface.getValue();

        if (value == null) {
            return false;
        }

        return value.belongsToIfaceToProxy(annotationsForIface.getIface());
    }

    /**
     * generate calls this only after isMethodPreDefined returned true, so the value is non-null
     * and the same lookup and exception check pass again.
     */
    private Method getMethodPre() throws SQLException {
        AnnotationsRegistry.Value value = annotationsForIface.getValue();
        Method methodPre = value.getMethodPre(
                annotationsForIface.getIface(),
                new MethodSignature(this.method));
        MethodGenerator.this.checkIfThrowableMatch(methodPre.getExceptionTypes(), this.exceptionTypes);
        return methodPre;
    }

    /**
     * Exception types are compared by equality only, so subclasses do not count. A pre declaring
     * SQLException fails against a method declaring only Exception, and the failure is a
     * SQLException with no message.
     */
    private void checkIfThrowableMatch(Class<?>[] expectTypes, Class<?>[] actualTypes) throws SQLException {
        // Every exception type of the pre method must also be declared by the proxied method
        for (Class<?> expectType : expectTypes) {
            boolean flag = false;
            for (Class<?> actualType : actualTypes) {
                if (expectType.equals(actualType)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                throw new SQLException();
            }
        }
    }
}
