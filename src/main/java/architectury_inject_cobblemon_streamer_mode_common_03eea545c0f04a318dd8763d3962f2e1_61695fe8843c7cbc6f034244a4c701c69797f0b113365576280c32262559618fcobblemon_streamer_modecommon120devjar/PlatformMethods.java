/*
 * Reports the platform this build targets by always returning the fixed string "neoforge".
 */
package architectury_inject_cobblemon_streamer_mode_common_03eea545c0f04a318dd8763d3962f2e1_61695fe8843c7cbc6f034244a4c701c69797f0b113365576280c32262559618fcobblemon_streamer_modecommon120devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
