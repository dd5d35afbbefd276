/*
 * Serializable store of named flow variables supporting get, set, unset and existence checks, plus
 * a hook to call before serialization.
 */
package zero.assemble.flow.core;

import java.io.Serializable;
import java.util.Map;

public interface VariableResolver extends Serializable{

    public <T> T getVariable(String name);

    public void setVariable(String name, Object value);

    public void unsetVariable(String name);

    public boolean hasVariable(String name);

    public Map<String, Object> getVariables();

    public void prepareSerialization();
}
