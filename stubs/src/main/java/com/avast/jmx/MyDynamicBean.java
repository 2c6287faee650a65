/*
 * Exposes an object over JMX by reflection: the constructor walks its class and every superclass,
 * collecting JMXProperty fields and getters as attributes and JMXOperation methods keyed by name
 * plus parameter type names. An attribute is named by the annotation, else by the field name or by
 * the method name with a leading get or is removed and decapitalized, so isEnabled becomes
 * "enabled". putIfAbsent lets the subclass member win a clash. Reads unwrap atomic holders to
 * their values, and only fields marked setable accept writes, with atomics set in place. Bulk
 * reads and writes skip and log failing names. exposeAndRegisterSilently replaces a bean already
 * under the name and logs failures instead of throwing.
 */
package com.avast.jmx;

import java.beans.Introspector;
import java.lang.management.ManagementFactory;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's com.avast.jmx library, which can't be had here: a DynamicMBean over
 * an object's {@link JMXProperty} fields and getters and its {@link JMXOperation} methods,
 * registered in the platform MBeanServer.
 */
public class MyDynamicBean implements DynamicMBean {

    private static final Logger LOG = LoggerFactory.getLogger(MyDynamicBean.class);

    private final Object target;
    private final Map<String, AccessibleObject> attributes = new LinkedHashMap<>();
    private final Map<String, Method> operations = new LinkedHashMap<>();

    public MyDynamicBean(Object target) {
        this.target = target;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JMXProperty property = field.getAnnotation(JMXProperty.class);
                if (property != null) {
                    field.setAccessible(true);
                    attributes.putIfAbsent(property.name().isEmpty() ? field.getName() : property.name(), field);
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                JMXProperty property = method.getAnnotation(JMXProperty.class);
                if (property != null) {
                    method.setAccessible(true);
                    attributes.putIfAbsent(property.name().isEmpty()
                            ? Introspector.decapitalize(method.getName().replaceFirst("^(get|is)", "")) : property.name(), method);
                }
                if (method.isAnnotationPresent(JMXOperation.class)) {
                    method.setAccessible(true);
                    operations.putIfAbsent(method.getName() + Arrays.toString(signature(method)), method);
                }
            }
        }
    }

    public static void exposeAndRegisterSilently(Object object) {
        Class<?> c = object.getClass();
        exposeAndRegisterSilently(c.getPackage().getName() + ":type=" + c.getSimpleName(), object);
    }

    /**
     * Registers the object under the name, replacing a bean already there; failures are logged.
     */
    public static void exposeAndRegisterSilently(String objectName, Object object) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(objectName);
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(new MyDynamicBean(object), name);
        } catch (Exception e) {
            LOG.warn("Cannot register MBean " + objectName, e);
        }
    }

    private static String[] signature(Method method) {
        return Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new);
    }

    private static Object unwrap(Object value) {
        if (value instanceof AtomicBoolean) {
            return ((AtomicBoolean) value).get();
        } else if (value instanceof AtomicInteger) {
            return ((AtomicInteger) value).get();
        } else if (value instanceof AtomicLong) {
            return ((AtomicLong) value).get();
        } else if (value instanceof AtomicReference) {
            return ((AtomicReference<?>) value).get();
        }
        return value;
    }

    private static boolean setable(AccessibleObject member) {
        return member instanceof Field && member.getAnnotation(JMXProperty.class).setable();
    }

    @Override
    public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        AccessibleObject member = attributes.get(name);
        if (member == null) {
            throw new AttributeNotFoundException(name);
        }
        try {
            return unwrap(member instanceof Field ? ((Field) member).get(target) : ((Method) member).invoke(target));
        } catch (InvocationTargetException e) {
            throw new MBeanException((Exception) e.getCause());
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, ReflectionException {
        AccessibleObject member = attributes.get(attribute.getName());
        if (member == null || !setable(member)) {
            throw new AttributeNotFoundException("Not a writable attribute: " + attribute.getName());
        }
        try {
            Field field = (Field) member;
            Object current = field.get(target);
            Object value = attribute.getValue();
            if (current instanceof AtomicBoolean) {
                ((AtomicBoolean) current).set((Boolean) value);
            } else if (current instanceof AtomicInteger) {
                ((AtomicInteger) current).set(((Number) value).intValue());
            } else if (current instanceof AtomicLong) {
                ((AtomicLong) current).set(((Number) value).longValue());
            } else if (current instanceof AtomicReference) {
                ((AtomicReference<Object>) current).set(value);
            } else {
                field.set(target, value);
            }
        } catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) {
            throw new ReflectionException(new IllegalArgumentException(e));
        }
    }

    @Override
    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (Exception e) {
                LOG.debug("Cannot read attribute " + name, e);
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributeList) {
        AttributeList set = new AttributeList();
        for (Attribute attribute : attributeList.asList()) {
            try {
                setAttribute(attribute);
                set.add(attribute);
            } catch (Exception e) {
                LOG.debug("Cannot set attribute " + attribute.getName(), e);
            }
        }
        return set;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Method method = operations.get(actionName + Arrays.toString(signature == null ? new String[0] : signature));
        if (method == null) {
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            throw new MBeanException((Exception) e.getCause());
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] attributeInfos = attributes.entrySet().stream().map(e -> {
            AccessibleObject member = e.getValue();
            Class<?> type = member instanceof Field ? ((Field) member).getType() : ((Method) member).getReturnType();
            Object value = null;
            try {
                value = getAttribute(e.getKey());
            } catch (Exception ignored) {
                // described by its declared type
            }
            String typeName = value != null ? value.getClass().getName() : type.getName();
            return new MBeanAttributeInfo(e.getKey(), typeName, e.getKey(), true, setable(member), false);
        }).toArray(MBeanAttributeInfo[]::new);
        MBeanOperationInfo[] operationInfos = operations.values().stream()
                .map(m -> new MBeanOperationInfo(m.getName(), m)).toArray(MBeanOperationInfo[]::new);
        return new MBeanInfo(target.getClass().getName(), "MBean of " + target.getClass().getSimpleName(), attributeInfos, null, operationInfos, null);
    }
}
