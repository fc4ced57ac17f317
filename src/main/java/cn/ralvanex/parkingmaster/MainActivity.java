/*
 * Gates app start-up on a check that the installed package name and signing certificate match
 * fixed values, then hosts the web app in a Capacitor bridge with two extra plugins, a kept-on
 * screen and hidden system bars. If the check fails, the activity closes its tasks and ends the
 * process before the bridge is built. Immersive mode is applied at creation and again whenever the
 * window regains focus.
 */
package cn.ralvanex.parkingmaster;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.security.MessageDigest;

public class MainActivity extends BridgeActivity {
    private static final String EXPECTED_PACKAGE = "cn.ralvanex.parkingmaster";
    /**
     * Lowercase hex of a SHA-256 digest (64 characters), compared case-insensitively against each
     * signer's certificate hash.
     */
    private static final String EXPECTED_CERT_SHA256 = "cc306eb99d987edc140a3d52f4ed40c8af99f92271f2323c14dcc944ec0cad83";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before plugin registration and super.onCreate, so a failed check leaves no bridge
        // or web view behind; the return stops the rest of onCreate if the exit calls come back.
        if (!verifyReleaseIntegrity()) {
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }
        // Registered before super.onCreate so the bridge created there includes these plugins.
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(TactileHapticsPlugin.class);
        super.onCreate(savedInstanceState);
        // Keep the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enterImmersiveMode();
        // Send the back button to the web layer instead of leaving the app: it closes
        // the release notes when they are open, otherwise it toggles the settings.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent(document.body.dataset.releaseNotes ? 'close-release-notes' : 'toggle-settings'))",
                        null);
            }
        });
    }

    /**
     * Returns true only when the package name matches and some signer certificate hashes to the
     * expected value; any thrown error counts as a failed check.
     */
    private boolean verifyReleaseIntegrity() {
        try {
            if (!EXPECTED_PACKAGE.equals(getPackageName())) return false;
            PackageManager manager = getPackageManager();
            // API 28 and up expose signingInfo; older releases only fill the deprecated signatures
            // array.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            PackageInfo info = manager.getPackageInfo(getPackageName(), flags);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (info.signingInfo == null) return false;
                // Current signers are checked first, then the rotation history, so a match in
                // either list passes.
                return matchesExpectedCert(info.signingInfo.getApkContentsSigners())
                    || matchesExpectedCert(info.signingInfo.getSigningCertificateHistory());
            } else {
                @SuppressWarnings("deprecation")
                boolean d = matchesExpectedCert(info.signatures);
                return d;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false for a null or empty array and skips null entries. Each hash byte becomes two
     * hex digits after masking, so byte -1 becomes 255 and then "ff".
     */
    private boolean matchesExpectedCert(Signature[] signers) throws Exception {
        if (signers == null || signers.length == 0) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signer : signers) {
            if (signer == null) continue;
            byte[] hash = digest.digest(signer.toByteArray());
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) hex.append(String.format("%02x", value & 0xff));
            if (EXPECTED_CERT_SHA256.equalsIgnoreCase(hex.toString())) return true;
            digest.reset();
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars shown by a swipe or a dialog are hidden again once focus returns.
        if (hasFocus) enterImmersiveMode();
    }

    private void enterImmersiveMode() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
