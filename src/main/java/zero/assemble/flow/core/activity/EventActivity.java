package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.core.events.EventEngine;

/**
 * An activity that a handler performs: it fires the event &lt;type&gt;Activity (for
 * &lt;POSTJMSMessage&gt;, the handlers' onPOSTJMSMessageActivity) with the element's attributes
 * under /event/attributes and the values of its inputs under /event/inputs, and completes when the
 * handlers return.
 */
public class EventActivity extends Activity {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final HashMap<String, String> attributes;
    private final ArrayList<Expression> inputs;

    public EventActivity(String name, String type, HashMap<String, String> attributes, ArrayList<Expression> inputs) {
        super(name);
        this.type = type;
        this.attributes = attributes;
        this.inputs = inputs;
    }

    public boolean execute(ActivityContext context) throws Exception {
        VariableResolver vr = context.getFlowContext().getVariableResolver();
        List<Object> values = new ArrayList<Object>();
        for (Expression input : inputs) {
            values.add(ExpressionHelper.eval(vr, input));
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("attributes", new HashMap<String, String>(attributes));
        data.put("inputs", values);
        EventEngine.fire(type + "Activity", data);
        return true;
    }

    public String getType() {
        return type;
    }
}
