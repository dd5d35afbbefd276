package zero.util;

import java.util.ArrayList;
import java.util.Collection;

/** The values of a multi-valued context entry; it stands for its first element when printed. */
public class FirstElementList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public FirstElementList() {
    }

    public FirstElementList(Collection<? extends E> values) {
        super(values);
    }

    public E first() {
        return isEmpty() ? null : get(0);
    }

    @Override
    public String toString() {
        return String.valueOf(first());
    }
}
