package com.github.melrono.mop.appliance.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Called by the code that MAPPING writes into user methods to fill in a null link of a chain.
 */
public final class ReflUtil {

    private ReflUtil() {

    }

    /**
     * Creates an instance of the return type of the owner's getter with its no-argument
     * constructor and stores it in the field the getter names, getX giving x. A non-static inner
     * class gets the caller as its enclosing instance. Reflection failures are thrown unchecked.
     */
    public static void initField(Object caller, Object owner, String getterName) {
        try {
            Class<?> type = owner.getClass().getMethod(getterName).getReturnType();
            // A non-static member class has the enclosing instance as its constructor's first
            // parameter, so caller must be of the enclosing class.
            boolean isInnerClass = type.isMemberClass() && !Modifier.isStatic(type.getModifiers());
            Constructor<?> constructor = isInnerClass
                    ? type.getDeclaredConstructor(type.getEnclosingClass()) : type.getDeclaredConstructor();
            // Lets private or package-private constructors of another package be called.
            constructor.setAccessible(true);
            Object value = isInnerClass ? constructor.newInstance(caller) : constructor.newInstance();

            // getAddress gives address; a name shorter than four characters throws
            // StringIndexOutOfBoundsException, which is not wrapped.
            String fieldName = Character.toLowerCase(getterName.charAt(3)) + getterName.substring(4);
            // Searched from the runtime class of owner, so a field declared in a superclass is
            // found too.
            Field field = findField(owner.getClass(), fieldName);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MOP cannot init " + getterName + " of " + owner.getClass().getName(), e);
        }
    }

    /**
     * getDeclaredField sees only a class's own fields, so this walks up to Object and rethrows the
     * last miss.
     */
    private static Field findField(Class<?> type, String fieldName) throws NoSuchFieldException {
        try {
            return type.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return findField(type.getSuperclass(), fieldName);
        }
    }
}
