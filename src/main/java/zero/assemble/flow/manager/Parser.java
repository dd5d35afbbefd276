package zero.assemble.flow.manager;

import java.io.File;

import zero.assemble.flow.core.Flow;

/**
 * Parses a flow definition file into a Flow. FlowFactory finds the parser by the file's extension.
 */
public interface Parser {

    /**
     * @param file
     *            the flow definition file.
     * @param validate
     *            true to validate the parsed flow.
     * @return the flow.
     * @throws Exception
     *             if the file cannot be read or does not define a valid flow.
     */
    Flow parse(File file, boolean validate) throws Exception;
}
