/*
 * Checked exception carrying only a caller-supplied message, with no cause attached.
 */
package zero.ide.services;

public class XslNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XslNotFoundException(String message)
	{
		super(message);
	}
}
