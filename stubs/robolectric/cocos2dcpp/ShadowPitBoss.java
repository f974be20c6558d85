// Stand-in for libcocos2dcpp's session natives of PitBoss (game core not rebuilt here): logs each call.
package cocos2dcpp;

import com.selvilia.c2.PitBoss;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PitBoss.class)
public class ShadowPitBoss {
    @Implementation
    protected static void nativeInitSession() {
        ShadowDA2Activity.record("nativeInitSession");
    }

    @Implementation
    protected static void nativeCleanupSession() {
        ShadowDA2Activity.record("nativeCleanupSession");
    }
}
