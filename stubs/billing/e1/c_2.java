// Stand-in for the Play billing library's purchase flow parameters builder.
package e1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public final class c_2 {
    public ArrayList<SkuDetails> a;

    public e_2 a() {
        // The stub builds parameters from the field as it stands, even null or empty, without the
        // checks the library's builder makes.
        return new e_2(a);
    }
}
