/*
 * Checked exception with a message, thrown by AppUtils.getTransitiveDependencies when the report
 * file is missing.
 */
package zero.ide.services;

public class IvyReportNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public IvyReportNotFoundException(String message) {
        super(message);
    }
}
