package zero.core.groovysupport;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.DefaultBindings;

/**
 * The application's Groovy class loader, and Groovy templates run with the variables of the
 * DefaultBindings subclass that /config/groovy/bindings names (DefaultBindings itself by default).
 */
public class GroovySupport {

    private static GroovyClassLoader classLoader;
    private static final Map<String, Object[]> templates = new ConcurrentHashMap<String, Object[]>();

    public static synchronized GroovyClassLoader getClassLoader() {
        if (classLoader == null) {
            classLoader = new GroovyClassLoader(GroovySupport.class.getClassLoader());
        }
        return classLoader;
    }

    /** The template in a file, made with the bindings of the current request; compiled once per change. */
    public static Writable invokeTemplate(File file) {
        try {
            String key = file.getCanonicalPath();
            Object[] cached = templates.get(key);
            if (cached == null || (Long) cached[0] != file.lastModified()) {
                Template template = new SimpleTemplateEngine(getClassLoader()).createTemplate(file);
                cached = new Object[] { file.lastModified(), template };
                templates.put(key, cached);
            }
            String bindings = GlobalContext.zget("/config/groovy/bindings", DefaultBindings.class.getName());
            return ((Template) cached[1]).make(((DefaultBindings) getClassLoader().loadClass(bindings)
                    .getDeclaredConstructor().newInstance()).getVariables());
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException("Cannot run the template " + file + ": " + e.getMessage(), e);
        }
    }
}
