/*
 * OR node of the condition tree, mirroring ConditionAnd with the roles swapped. Its constructor
 * sets the operator to OR after the base class stores the children. or flattens chains by
 * absorbing another OR node's children. and wraps this node and rhs in a new two-child AND node,
 * which keeps the grouping so the OR is parenthesised inside the AND.
 */
package zero.resource.conditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.utils.Messages;

public class ConditionOr extends ConditionOperator {

    private static final String SPACE_OR_SPACE = " OR ";
    private static final String CLASS_NAME = ConditionOr.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    private static String op = SPACE_OR_SPACE;

    public ConditionOr(List args) {
        super(args);

        String METHOD_NAME = "ConditionOr";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
        }

        // Set after super so that getSql joins children with OR.
        this.operator = op;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }

    }

    public SqlProvider and(SqlProvider rhs) {

        String METHOD_NAME = "and";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, rhs);
        }

        // No merging here: the OR stays a single child and getSql later parenthesises it, e.g. (x
        // OR y) AND z renders as ((x OR y) AND z).
        SqlProvider result = new ConditionAnd(Arrays.asList(this, rhs));

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;

    }

    public SqlProvider or(SqlProvider rhs) {
        String METHOD_NAME = "or";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, rhs);
        }

        SqlProvider result = null;
        // The new node gets a copy of this node's list, so the receiver is left unchanged.
        List args = new ArrayList(this.args);
        // Another OR on the right is merged into one flat list, e.g. (a OR b).or(c OR d) yields
        // one node with four children.
        if (rhs instanceof ConditionOr) {
            args.addAll(((ConditionOr)rhs).args);
            result = new ConditionOr(args);
        } else if (rhs instanceof Condition || rhs instanceof ConditionAnd) {
            args.add(rhs);
            result = new ConditionOr(args);
        } else {
            // Providers that are none of Condition, ConditionAnd or ConditionOr, and also null,
            // are rejected with an exception.
            throw new RuntimeException(Messages.___2("CONDITION_TYPE_ERROR", rhs));
        }

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    public String toString() {
        String METHOD_NAME = "toString";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
        }

        StringBuilder buffer = new StringBuilder();
        
        buffer.append(this.getClass().getName());

        buffer.append(this.args);

        String result = buffer.toString();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }
}
