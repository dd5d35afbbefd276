/*
 * Extends the default Groovy bindings with a feedFactory variable whose closure returns the shared
 * FeedFactory instance.
 */
package zero.assemble.flow.util;

import java.util.Map;

import zero.assemble.flow.feed.utils.FeedFactory;
import zero.core.groovysupport.PropertyClosure;
import zero.core.groovysupport.bindings.DefaultBindings;

/**
 * Concrete implementation of Feed groovy closure binding.
 */
public class FeedBindings extends DefaultBindings {
	
	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.DefaultBindings#addVariables(java.util.Map)
	 */
	@Override
	public void addVariables(Map<String, Object> variables) {
		super.addVariables(variables);
		// Added after the superclass entries, so it replaces any existing feedFactory entry.
		variables.put("feedFactory", new PropertyClosure(this) {
			protected Object doCall() {
				return FeedFactory.instance;
			}
		});
	}
}
