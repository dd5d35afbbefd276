package zero.cli.tasks.commands;

/** Base of a command's sub-command: reports a failure on the standard error stream. */
public class SubCommand {

    protected void displayFailureMessage(Throwable thrown) {
        System.err.println(thrown.getMessage() != null ? thrown.getMessage() : thrown.toString());
    }
}
