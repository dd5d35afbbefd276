package zero.core.groovysupport;

import groovy.lang.Closure;

/**
 * A closure that stands for a computed value: a subclass gives the value in doCall(); as a template
 * binding it is called each time the variable is read.
 */
public abstract class PropertyClosure extends Closure<Object> {

    private static final long serialVersionUID = 1L;

    public PropertyClosure(Object owner) {
        super(owner);
    }

    protected abstract Object doCall();
}
