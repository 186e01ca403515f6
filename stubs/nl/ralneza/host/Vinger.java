/*
 * Stand-in for the fingerprint sensor: Robolectric's ShadowBiometricPrompt drops the CryptoObject
 * on success. This shadow keeps the one given to authenticate and hands it to the result; the
 * start's verb "vinger" is the user's finger (a match, or an error such as a cancel).
 */
package nl.ralneza.host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class Vinger extends ShadowBiometricPrompt {

    private static BiometricPrompt.CryptoObject crypto;
    private static Executor uitvoer;
    private static BiometricPrompt.AuthenticationCallback terug;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e,
                                BiometricPrompt.AuthenticationCallback cb) {
        crypto = c;
        uitvoer = e;
        terug = cb;
    }

    /** Whether a prompt waits for a finger. */
    public static boolean toont() {
        return terug != null;
    }

    /** The finger on the sensor: a match, or an error with this code. False when no prompt shows. */
    public static boolean leg(boolean match, int fout) {
        BiometricPrompt.AuthenticationCallback cb = terug;
        if (cb == null) return false;
        terug = null;
        BiometricPrompt.CryptoObject c = crypto;
        uitvoer.execute(match
                ? () -> cb.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(c,
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
                : () -> cb.onAuthenticationError(fout, "geannuleerd"));
        return true;
    }
}
