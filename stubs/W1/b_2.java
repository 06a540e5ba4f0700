// Stand-in for a list helper the billing code uses: a list of that one item.
package W1;

import java.util.Collections;
import java.util.List;

public final class b_2 {

    private b_2() { }

    public static <T> List<T> a(T item) {
        return Collections.singletonList(item);
    }
}
