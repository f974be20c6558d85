/*
 * Feeds JSON config strings to DA2Activity.updateWithAppConfig and checks the result in its
 * private statics, read by reflection, and in the activity's preferences. The rv list is ordered
 * by wo, and the rt number is saved so the next activity reads it back.
 */
package com.selvilia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ConfigTest extends GameTestBase {

    private static List<?> rewardedVideoSources() {
        return (List<?>) getStatic(DA2Activity.class, "s_AllowedRewardedVideoSources");
    }

    @Test
    public void appConfigOrdersSourcesAndSavesRewardedTimeForTheNextActivity() {
        DA2Activity activity = launch();
        // Sources given as b with wo 2 and then a with wo 1 come out as a, b, so the order is by
        // ascending wo.
        DA2Activity.updateWithAppConfig("{\"rv\":[{\"wo\":2,\"id\":\"b\"},{\"wo\":1,\"id\":\"a\"}],\"rt\":30}");

        assertEquals(Arrays.asList("a", "b"), rewardedVideoSources());
        assertEquals(30, activity.getPreferences(Context.MODE_PRIVATE).getInt("com.selvilia.mmc.configrt", 0));

        // Zeroing the static before the next launch proves that the 30 read afterwards comes from
        // preferences.
        setStatic(DA2Activity.class, "s_config_rt", 0);
        launch();
        assertEquals(30, getStatic(DA2Activity.class, "s_config_rt"));
    }

    @Test
    public void emptyObjectClearsSourcesAndEmptyInputIsIgnored() {
        launch();
        DA2Activity.updateWithAppConfig("{\"rv\":[{\"wo\":1,\"id\":\"a\"}]}");
        // Empty and null input leave the list as it was; only a parsed object with no rv empties
        // it.
        DA2Activity.updateWithAppConfig("");
        DA2Activity.updateWithAppConfig(null);
        assertEquals(Arrays.asList("a"), rewardedVideoSources());

        DA2Activity.updateWithAppConfig("{}");
        assertTrue(rewardedVideoSources().isEmpty());
    }

    @Test
    public void rewardedTimeIsAppliedWithoutASourceList() {
        DA2Activity activity = launch();
        DA2Activity.updateWithAppConfig("{\"rt\":45}");

        assertEquals(45, getStatic(DA2Activity.class, "s_config_rt"));
        assertEquals(45, activity.getPreferences(Context.MODE_PRIVATE).getInt("com.selvilia.mmc.configrt", 0));
    }

    @Test
    public void brokenJsonIsReportedButANonObjectThrows() {
        launch();
        // Truncated JSON is caught and the parser's message is logged, while a JSON array parses
        // but fails the cast to an object, and that ClassCastException escapes.
        DA2Activity.updateWithAppConfig("{\"rv\":[{\"wo\":1");
        assertTrue(logs("MMC").stream().anyMatch(line -> line.contains("Unterminated")));

        assertThrows(ClassCastException.class, () -> DA2Activity.updateWithAppConfig("[1]"));
    }
}
