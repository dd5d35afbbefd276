package zero.core.groovysupport.bindings;

import java.util.Map;

import groovy.lang.GroovyObjectSupport;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.PropertyClosure;

/**
 * The variables a Groovy template sees: one per context zone (request, config, event, user, app,
 * tmp), navigated by property, so request.params.id reads /request/params/id.
 */
public class DefaultBindings {

    public void addVariables(Map<String, Object> variables) {
        for (String zone : new String[] { "request", "config", "event", "user", "app", "tmp" }) {
            variables.put(zone, new ContextPath("/" + zone));
        }
    }

    /** The variables, as a map whose PropertyClosure values give their computed value when read. */
    @SuppressWarnings("serial")
    public Map<String, Object> getVariables() {
        Map<String, Object> variables = new java.util.LinkedHashMap<String, Object>() {
            @Override
            public Object get(Object name) {
                Object value = super.get(name);
                return value instanceof PropertyClosure ? ((PropertyClosure) value).call() : value;
            }
        };
        addVariables(variables);
        return variables;
    }

    /** A context path: a property read gives the value below it, or the path of the child. */
    public static class ContextPath extends GroovyObjectSupport {
        private final String path;

        public ContextPath(String path) {
            this.path = path;
        }

        @Override
        public Object getProperty(String name) {
            String child = path + "/" + name;
            Object value = GlobalContext.zcontains(child) ? GlobalContext.zget(child) : null;
            return value != null ? value : new ContextPath(child);
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
