package zero.data.groovy;

import groovy.lang.Closure;
import zero.data.ValueLocalTransaction;

/** A transaction whose work is a Groovy closure called with the given arguments. */
public class ClosureValueLocalTransaction extends ValueLocalTransaction {

    private final Closure closure;
    private final Object[] args;

    public ClosureValueLocalTransaction(Closure closure, Object[] args) {
        this.closure = closure;
        this.args = args;
    }

    @Override
    public Object execute() throws Exception {
        return closure.call(args);
    }
}
