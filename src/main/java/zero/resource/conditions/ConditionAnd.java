/*
 * AND node of the condition tree. The ConditionOperator constructor stores the children, and this
 * constructor then sets the operator string to AND. and keeps chains flat by absorbing the
 * children of another AND node, while or wraps this node and rhs in a new OR node.
 */
package zero.resource.conditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.utils.Messages;

public class ConditionAnd extends ConditionOperator {

    private static final String SPACE_AND_SPACE = " AND ";
    private static final String CLASS_NAME = ConditionAnd.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    /**
     * Shared static operator text that the constructor copies into each instance's operator field.
     */
    private static String op = SPACE_AND_SPACE;

    public ConditionAnd(List args) {
        super(args);

        String METHOD_NAME = "ConditionAnd";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
        }

        // Set after super so that ConditionOperator.getSql joins children with AND; until this
        // line operator is null.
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

        SqlProvider result = null;
        // The new node gets a copy of this node's list, so the receiver is left unchanged.
        List args = new ArrayList(this.args);
        // An AND on the right is merged child by child, so a.and(b).and(c.and(d)) gives one node
        // with four children instead of nesting.
        if (rhs instanceof ConditionAnd) {
            args.addAll(((ConditionAnd) rhs).args);
            result = new ConditionAnd(args);
        } else if (rhs instanceof Condition || rhs instanceof ConditionOr) {
            args.add(rhs);
            result = new ConditionAnd(args);
        } else {
            // Any provider other than Condition, ConditionOr or ConditionAnd, including null, is
            // rejected here.
            throw new RuntimeException(Messages.___2("CONDITION_TYPE_ERROR", rhs));
        }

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

        // Arrays.asList gives a fixed-size list; the merging or method of ConditionOr copies args
        // before adding to it.
        SqlProvider result = new ConditionOr(Arrays.asList(this, rhs));

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }
    
    public String toString() {

        String METHOD_NAME = "or";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
        }

        String result = super.toString();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

}
