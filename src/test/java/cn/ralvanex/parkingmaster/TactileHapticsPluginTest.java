/*
 * Calls the TactileHaptics impact method through the bridge and checks which vibration the
 * shadowed default vibrator gets as its reported capabilities change. With no primitives or
 * amplitude control, the gas_detent preset gives a predefined tick. With click supported, the
 * rigid style gives a scaled click primitive. With amplitude control but no tick primitive,
 * gas_detent gives a 12 ms one-shot. With no vibrator, the call still succeeds but reports fired
 * as false.
 */
package cn.ralvanex.parkingmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.vibrator.PrebakedSegment;
import android.os.vibrator.PrimitiveSegment;
import android.os.vibrator.StepSegment;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

public class TactileHapticsPluginTest extends BridgeTest {
    private ShadowVibrator vibrator;

    @Before
    public void start() {
        startBridge();
        Vibrator device = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        vibrator = shadowOf(device);
    }

    /**
     * Every impact is expected to succeed, including when nothing vibrates, so callers read only
     * data.
     */
    private JSObject impact(String options) throws Exception {
        JSObject answer = call("TactileHaptics", "impact", options);
        assertTrue(answer.getBool("success"));
        return answer.getJSObject("data");
    }

    /** The vibration the device was last given. */
    private Object segment() {
        // Reads the static segment list ShadowVibrator keeps and takes its first entry.
        return ((List<?>) ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments")).get(0);
    }

    @Test
    public void impactVibratesWithPredefinedEffect() throws Exception {
        // This device has neither primitives nor amplitude control.
        assertTrue(impact("{\"preset\":\"gas_detent\",\"style\":\"LIGHT\",\"durationMs\":12,\"intensity\":0.6}").getBool("fired"));
        assertEquals(VibrationEffect.EFFECT_TICK, ((PrebakedSegment) segment()).getEffectId());
    }

    @Test
    public void impactPrefersPrimitiveThenOneShotAndReportsNoVibrator() throws Exception {
        // Only the click primitive is reported as supported.
        vibrator.setSupportedPrimitives(Collections.singletonList(VibrationEffect.Composition.PRIMITIVE_CLICK));
        assertTrue(impact("{\"preset\":\"\",\"style\":\"rigid\"}").getBool("fired"));
        PrimitiveSegment primitive = (PrimitiveSegment) segment();
        assertEquals(VibrationEffect.Composition.PRIMITIVE_CLICK, primitive.getPrimitiveId());
        // The style sets the primitive's scale, 0.95 for rigid.
        assertEquals(0.95f, primitive.getScale(), 0.001f);

        // gas_detent needs the tick primitive, which is missing: amplitude control gives a one-shot.
        vibrator.setHasAmplitudeControl(true);
        assertTrue(impact("{\"preset\":\"gas_detent\"}").getBool("fired"));
        StepSegment oneShot = (StepSegment) segment();
        assertEquals(12, oneShot.getDuration());
        // The amplitude is 110 on the 0 to 255 scale, about 0.431 as a float.
        assertEquals(110 / 255f, oneShot.getAmplitude(), 0.001f);

        vibrator.setHasVibrator(false);
        // The answer is still a success, as impact asserts, but fired is false.
        assertFalse(impact("{\"preset\":\"handbrake\"}").getBool("fired"));
    }
}
