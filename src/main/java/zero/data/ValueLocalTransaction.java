package zero.data;

/**
 * A unit of work that Manager.inTransaction runs on one connection and whose value it returns:
 * committed when execute returns, rolled back when it throws.
 */
public abstract class ValueLocalTransaction {

    public abstract Object execute() throws Exception;
}
