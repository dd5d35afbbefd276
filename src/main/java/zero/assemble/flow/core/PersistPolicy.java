package zero.assemble.flow.core;

/**
 * Constants are lower case, so valueOf needs the exact lower-case text.
 */
public enum PersistPolicy {

			/**
			 * the current flow instance state will be persisted.
			 */
			on,
			/**
			 * the current flow instance state will not be persisted.
			 */
			off,
			/**
			 * the flow instance on which fault occurs will be persisted.
			 */
	        failed;
}
