package zero.data;

/**
 * A unit of work that Manager.inTransaction runs on one connection: committed when execute
 * returns, rolled back when it throws.
 */
public abstract class LocalTransaction {

    public abstract void execute() throws Exception;
}
