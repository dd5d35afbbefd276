package zero.core.groovysupport;

import groovy.lang.GroovyClassLoader;

/** The application's Groovy support: one class loader for the app's Groovy and Java classes. */
public class GroovySupport {

    private static GroovyClassLoader classLoader;

    public static synchronized GroovyClassLoader getClassLoader() {
        if (classLoader == null) {
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            classLoader = new GroovyClassLoader(parent != null ? parent : GroovySupport.class.getClassLoader());
        }
        return classLoader;
    }
}
