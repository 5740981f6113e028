// Stand-in for the Play billing library's acknowledge parameters.
package e1;

public final class a_2 {
    /** The purchase token to acknowledge. */
    public String b;

    public a_2(int kind) {
    }
}
