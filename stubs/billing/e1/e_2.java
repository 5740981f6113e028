// Stand-in for the Play billing library's purchase flow parameters.
package e1;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public final class e_2 {
    public final List<SkuDetails> a;

    e_2(List<SkuDetails> a) {
        this.a = a;
    }
}
