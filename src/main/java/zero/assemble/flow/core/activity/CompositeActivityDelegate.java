/*
 * Wraps another composite and forwards child management, the name and validation to it. This lets
 * a subclass reuse the inner composite's children and ordering while changing how nextChildren
 * drives them. Only nextChildren and getType remain for subclasses.
 */
package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;

public abstract class CompositeActivityDelegate extends CompositeActivity {

    private static final long serialVersionUID = 7914916810470576022L;

    protected CompositeActivity inner;

    public CompositeActivityDelegate( CompositeActivity inner) {
        super( inner.getName() );
        this.inner = inner;
    }

    /**
     * This is an unchecked cast to the caller's chosen type, so a wrong type argument fails with
     * ClassCastException at the caller's assignment.
     */
    public <T extends CompositeActivity> T getInnerCompositeActivity(){
        return (T)inner;
    }

    public void add( Activity... activities ) {
        inner.add(activities);
    }

    public Activity getChild( String name ) {
        return inner.getChild(name);
    }

    public List<Activity> getChildren() {
        return inner.getChildren();
    }

    /**
     * Overrides the name inherited from Activity so that it always reflects the inner composite.
     */
    public String getName() {
        return inner.getName();
    }

    public boolean hasChild( Activity activity) {
        return inner.hasChild(activity);
    }

    public void initilazeChildren( ActivityContext context) {
        inner.initilazeChildren(context);
    }

    public void validate() {
        inner.validate();
    }
}
