package a0;

import android.os.VibrationEffect;

public final class l_2 {
    /**
     * The vibration of NDKHelper.vibrate on API 26+: one shot of 500 ms at the default amplitude.
     */
    public static VibrationEffect l() {
        return VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
