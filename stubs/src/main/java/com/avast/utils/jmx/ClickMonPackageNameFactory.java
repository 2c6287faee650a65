package com.avast.utils.jmx;

import com.codahale.metrics.ObjectNameFactory;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Stand-in for the maker's com.avast.utils.jmx.ClickMonPackageNameFactory, a library that can't
 * be had here: metric names of the form "package:type=...,scope=...,name=...", which createName
 * turns into the JMX ObjectName they spell.
 */
public class ClickMonPackageNameFactory implements ObjectNameFactory {

    public static String name(Class<?> clazz, String scope, String action) {
        return name(clazz.getPackage().getName(), clazz.getSimpleName(), scope, action);
    }

    public static String name(String packageName, String type, String scope, String action) {
        return packageName + ":type=" + value(type) + ",scope=" + value(scope) + ",name=" + value(action);
    }

    private static String value(String value) {
        return value.matches("[^,=:\"*?\\\\\n]*") ? value : ObjectName.quote(value);
    }

    @Override
    public ObjectName createName(String type, String domain, String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            try {
                return new ObjectName(domain, "name", ObjectName.quote(name));
            } catch (MalformedObjectNameException impossible) {
                throw new IllegalArgumentException(impossible);
            }
        }
    }
}
