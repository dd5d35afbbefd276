/*
 * Declares environment variable lookup, listing and expansion; EnvUtilImpl implements it through
 * native calls.
 */
package zero.management.nativ.process;

public interface EnvUtil {
	public String getenv(String envVar);
	
	public String[] getEnvironment();
	
	public String[] expandEnvironment(String[] env);

}
