// Stand-in for the Play billing library's result: a response code and a debug message.
package e1;

public final class f_2 {
    /** 0 OK, 1 user cancelled, any other code an error. */
    public final int a;
    public final String b;

    public f_2(int a, String b) {
        this.a = a;
        this.b = b;
    }
}
