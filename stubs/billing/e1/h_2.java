// Stand-in for the Play billing library's product details query.
package e1;

import java.util.List;

public final class h_2 {
    /** The product type, such as "inapp". */
    public String a;
    /** The product ids. */
    public List<String> b;

    public h_2(int kind) {
    }
}
