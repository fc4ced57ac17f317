/*
 * Exposes a Capacitor "TactileHaptics" plugin whose impact call reads a preset, style, duration
 * and intensity from JavaScript, clamps them, and plays one short vibration on the device's
 * default vibrator. buildEffect picks the richest effect the device supports: a composed primitive
 * on API 31+, then an amplitude one-shot, then a predefined effect on API 29+, then a
 * default-amplitude one-shot. impact then sends the effect through the vibrate overload for the
 * running API level and resolves with a fired flag rather than rejecting.
 */
package cn.ralvanex.parkingmaster;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Vibration-only haptics for Android: prefers {@link VibrationEffect} primitives (API 31+),
 * with amplitude-only and predefined-effect fallbacks.
 */
@CapacitorPlugin(name = "TactileHaptics")
public class TactileHapticsPlugin extends Plugin {

    /**
     * Returns null when there is no context or no VibratorManager; on API 31+ it uses the
     * manager's default vibrator, and earlier it uses the legacy vibrator service.
     */
    private Vibrator resolveVibrator() {
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        //noinspection deprecation
        return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Example: clampFloat(1.4f, 0.25f, 1f) gives 1f; if min exceeds max, min is returned.
     */
    private static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @PluginMethod
    public void impact(PluginCall call) {
        String preset = call.getString("preset", "");
        String style = call.getString("style", "LIGHT");
        // Duration defaults to 12 ms and is clamped to 8..60; intensity defaults to 0.6 and is
        // clamped to 0.25..1, so a request of 0.1 becomes 0.25.
        int durationMs = clampInt(call.getInt("durationMs", 12), 8, 60);
        float intensity = clampFloat(call.getFloat("intensity", 0.6f), 0.25f, 1f);

        // fired stays false when there is no usable vibrator or when any throwable is caught, so
        // the JavaScript caller can tell whether a vibration was started, and the call is never
        // rejected.
        boolean fired = false;
        try {
            Vibrator vibrator = resolveVibrator();
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = buildEffect(vibrator, preset, style, durationMs, intensity);
                    // API 33+ marks the vibration as touch feedback through VibrationAttributes;
                    // API 26 to 32 uses the AudioAttributes overload instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        vibrator.vibrate(effect, new VibrationAttributes.Builder()
                                .setUsage(VibrationAttributes.USAGE_TOUCH)
                                .build());
                    } else {
                        vibrateWithAudioAttributes(vibrator, effect);
                    }
                } else {
                    // Below API 26 there are no VibrationEffect objects, so only the clamped
                    // duration is used and preset, style and intensity are ignored.
                    vibrateLegacy(vibrator, durationMs);
                }
                fired = true;
            }
        } catch (Throwable ignored) {
            // Missing service, compatibility, etc.
        }

        JSObject result = new JSObject();
        result.put("fired", fired);
        call.resolve(result);
    }

    @SuppressWarnings("deprecation")
    private static void vibrateWithAudioAttributes(Vibrator vibrator, VibrationEffect effect) {
        vibrator.vibrate(effect, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
    }

    @SuppressWarnings("deprecation")
    private static void vibrateLegacy(Vibrator vibrator, int durationMs) {
        vibrator.vibrate(durationMs);
    }

    private static VibrationEffect buildEffect(
            Vibrator vibrator,
            String preset,
            String style,
            int durationMs,
            float intensity
    ) {
        // The preset is matched after trimming and lower-casing, and the style after trimming and
        // upper-casing; a null style falls back to LIGHT.
        String p = preset == null ? "" : preset.trim().toLowerCase();
        String s = style == null ? "LIGHT" : style.trim().toUpperCase();

        boolean gasDetent = "gas_detent".equals(p);
        boolean brakeDetent = "brake_detent".equals(p);
        boolean handbrake = "handbrake".equals(p);
        // With an empty preset the style chooses: MEDIUM gives the heavy shift feel and RIGID the
        // firm brake feel. An unrecognised preset matches none of the flags and takes the
        // intensity-based default.
        boolean shiftHeavy = "shift_heavy".equals(p) || ("".equals(p) && "MEDIUM".equals(s));
        boolean firm = brakeDetent || ("".equals(p) && "RIGID".equals(s));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int primitive;
            float scale;
            if (gasDetent) {
                primitive = VibrationEffect.Composition.PRIMITIVE_TICK;
                scale = 0.55f;
            } else {
                primitive = VibrationEffect.Composition.PRIMITIVE_CLICK;
                if (firm) {
                    scale = 0.95f;
                } else if (handbrake) {
                    scale = 0.82f;
                } else if (shiftHeavy) {
                    scale = 1f;
                } else {
                    // The default click scale follows intensity but stays within 0.55..0.78, so
                    // the default 0.6 plays at 0.6 and 1.0 plays at 0.78.
                    scale = clampFloat(intensity, 0.55f, 0.78f);
                }
            }
            // If the chosen primitive is unsupported, control falls through to the amplitude and
            // predefined fallbacks below.
            if (vibrator.areAllPrimitivesSupported(primitive)) {
                return VibrationEffect.startComposition()
                        .addPrimitive(primitive, scale)
                        .compose();
            }
        }

        if (vibrator.hasAmplitudeControl()) {
            int ms;
            int amp;
            if (gasDetent) {
                ms = 12;
                amp = 110;
            } else if (firm) {
                ms = 20;
                amp = 235;
            } else if (handbrake) {
                ms = 16;
                amp = 200;
            } else if (shiftHeavy) {
                ms = 22;
                amp = 245;
            } else {
                ms = clampInt(durationMs, 12, 24);
                // Example: intensity 0.6 gives round(153) = 153, inside 96..245, while 0.25 gives
                // 64 and is raised to 96; a duration of 40 is cut to 24.
                amp = clampInt(Math.round(255f * intensity), 96, 245);
            }
            return VibrationEffect.createOneShot(ms, amp);
        }

        // Predefined effects need API 29; handbrake and the plain default both map to EFFECT_CLICK
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int effectId = gasDetent
                    ? VibrationEffect.EFFECT_TICK
                    : (firm || shiftHeavy ? VibrationEffect.EFFECT_HEAVY_CLICK : VibrationEffect.EFFECT_CLICK);
            return VibrationEffect.createPredefined(effectId);
        }

        // On API 26 to 28 without amplitude control, the clamped duration is played at the default
        // amplitude.
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
