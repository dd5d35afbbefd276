/*
 * Evaluates a Groovy expression text against the flow variables held by a VariableResolver. Each
 * text is compiled to a script class on first use and kept in a static map shared by all
 * instances, so equal texts share one class. Each eval makes a new script whose binding reads,
 * writes and lists the resolver's variables directly. getDataDependencies parses the text on its
 * own into a syntax tree and collects names without running anything.
 */
package zero.assemble.flow.expression;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.builder.AstBuilder;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.runtime.InvokerHelper;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.VariableResolver;

/**
 * A Groovy expression over the flow variables: a name reads the variable, an assignment sets it.
 * Each expression text is compiled once.
 */
public class GroovyExpression implements Expression {

    private static final long serialVersionUID = 1L;

    /**
     * A single loader compiles every script, resolving other classes through this class's own
     * loader.
     */
    private static final GroovyClassLoader loader = new GroovyClassLoader(GroovyExpression.class.getClassLoader());

    /**
     * Script classes keyed by expression text; the concurrent map lets several threads look up and
     * add at once.
     */
    private static final Map<String, Class<?>> compiled = new ConcurrentHashMap<String, Class<?>>();

    private final String expression;

    public GroovyExpression(String expression) {
        this.expression = expression;
    }

    @SuppressWarnings("unchecked")
    public <T> T eval(final VariableResolver resolver) {
        try {
            Class<?> type = compiled.get(expression);
            // On a miss the text is compiled here, so a syntax error surfaces on the first eval
            // and is wrapped below.
            if (type == null) {
                type = loader.parseClass(expression);
                compiled.put(expression, type);
            }
            Script script = InvokerHelper.createScript(type, new Binding() {
                public Object getVariable(String name) {
                    // An unknown name throws instead of reading as null, so a misspelled variable
                    // fails the evaluation.
                    if (!resolver.hasVariable(name)) {
                        throw new MissingPropertyException("No flow variable " + name, name, null);
                    }
                    return resolver.getVariable(name);
                }

                public void setVariable(String name, Object value) {
                    resolver.setVariable(name, value);
                }

                public boolean hasVariable(String name) {
                    return resolver.hasVariable(name);
                }

                @SuppressWarnings("rawtypes")
                public Map getVariables() {
                    return resolver.getVariables();
                }
            });
            return (T) script.run();
        } catch (ExpressionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ExpressionException(this, "Failed to evaluate expression \"" + expression + "\": " + ex.getMessage(), ex);
        }
    }

    public String getExpression() {
        return expression;
    }

    /**
     * The names of the variables the expression reads or writes.
     */
    public Collection<String> getDataDependencies() {
        final Collection<String> names = new LinkedHashSet<String>();
        // The CONVERSION phase with statements only gives the parsed statements before names are
        // resolved, so every name the text uses, read or assigned, is a VariableExpression.
        List<ASTNode> nodes = new AstBuilder().buildFromString(CompilePhase.CONVERSION, true, expression);
        CodeVisitorSupport visitor = new CodeVisitorSupport() {
            public void visitVariableExpression(VariableExpression var) {
                // this and super appear as variable expressions but are not flow variables. The
                // LinkedHashSet keeps first use and drops repeats: "a = a + b" gives [a, b].
                if (!var.isThisExpression() && !var.isSuperExpression()) {
                    names.add(var.getName());
                }
            }
        };
        for (ASTNode node : nodes) {
            node.visit(visitor);
        }
        return names;
    }

    public String toString() {
        return expression;
    }
}
