/*
 * Checks SoundManager under Robolectric: a played effect reaches the SoundPool at the set volume,
 * and the volume is kept after LocalPreferences is released. Before each test, setActivity gives
 * GameManager a running activity.
 */
package com.CyreLin.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.billing.GameManager;
import com.CyreLin.util.LocalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest
{
  private Activity activity;

  @Before
  public void setActivity()
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    GameManager.getInstance().setActivity(activity);
  }

  @Test
  public void playsAnEffectAtTheSoundVolume() throws Exception
  {
    SoundManager sounds = new SoundManager(activity);
    sounds.setVolume(0.25f);
    sounds.play(R.raw.sound_explosion);
    sounds.resume();

    // soundPool is private, so it is read by reflection and polled every 10 ms for up to five
    // seconds; the test doesn't assume the pool exists, or has played, as soon as resume returns.
    Field pool = SoundManager.class.getDeclaredField("soundPool");
    pool.setAccessible(true);
    List<ShadowSoundPool.Playback> playbacks = null;
    for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
    {
      SoundPool soundPool = (SoundPool) pool.get(sounds);
      if(soundPool != null && !(playbacks = shadowOf(soundPool).getResourcePlaybacks(R.raw.sound_explosion)).isEmpty())
        break;
    }
    sounds.pause();

    assertEquals(1, playbacks.size());
    assertEquals(0.25f, playbacks.get(0).leftVolume, 0.0f);
  }

  @Test
  public void volumeSurvivesARestart()
  {
    new SoundManager(activity).setVolume(0.4f);
    // Releasing LocalPreferences drops the instance in use, so the second SoundManager has to read
    // 0.4 back from what was stored.
    LocalPreferences.release();

    assertEquals(0.4f, new SoundManager(activity).getVolume(), 0.0f);
  }
}
