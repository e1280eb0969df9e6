/*
 * Plays sound effects through one SoundPool. play and createHandle only queue a SoundHandle. A
 * background thread started by resume drains the queue, loads each resource on first use into a
 * cache keyed by resource id, and starts it at the current volume. pause ends that thread and
 * auto-pauses streams. release unloads every cached sound and drops the pool, which is built again
 * the next time a sound is loaded. The volume is read from local preferences at construction and
 * written back by setVolume.
 */
package com.CyreLin.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.CyreLin.billing.GameManager;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;

import java.util.Locale;

public class SoundManager
{
  /**
   * Wraps one SoundPool sample; the pool is created if needed, and the sample id is reused for
   * every playback of that resource.
   */
  private class LoadedSound
  {
    int soundId;

    public LoadedSound(int resourceId)
    {
      ensureSoundPool();

      soundId = soundPool.load(context, resourceId, 2);
    }

    public int play()
    {
      // Returning -1 without a pool matches the "not playing" marker that SoundHandle.stop checks.
      // The volume is read at play time, so later volume changes don't affect streams already
      // started.
      if(soundPool == null)
        return -1;

      return soundPool.play(soundId, volume, volume, 5/* priority */, 0/* 0 No loop, -1 loop */,
        1/* playback rate */);
    }

    public void unload()
    {
      if(soundPool != null)
        soundPool.unload(soundId);
    }
  }

  /**
   * Sits in the play queue until the sound thread calls startPlayback. It then keeps the stream id
   * so the caller can stop that one playback.
   */
  public class SoundHandle
  {
    int streamId;
    int resourceId;

    private SoundHandle(int resourceId)
    {
      streamId = -1;
      this.resourceId = resourceId;
    }

    private void startPlayback()
    {
      LoadedSound sound;

      if(loadedSounds.containsKey(resourceId))
        sound = loadedSounds.get(resourceId);
      else
      {
        sound = new LoadedSound(resourceId);
        loadedSounds.put(resourceId, sound);
      }

      streamId = sound.play();
    }

    public void stop()
    {
      // Only a started stream can be stopped. A handle still in the queue ignores stop and plays
      // once the queue drains. Resetting to -1 makes a second stop do nothing.
      if(streamId != -1 && soundPool != null)
      {
        soundPool.stop(streamId);
        streamId = -1;
      }
    }
  }

  private volatile Thread thread;
  private SoundPool soundPool;
  private Context context;
  public float volume;

  private final SynchronizedHashtable<Integer, LoadedSound> loadedSounds;
  private final SynchronizedLinkedList<SoundHandle> playQueue;

  public SoundManager(Context context)
  {
    this.context = context;

    loadedSounds = new SynchronizedHashtable<>();
    playQueue = new SynchronizedLinkedList<>();
    thread = null;
    volume = 1.0f;

    // A missing, empty or unparseable stored value leaves the volume at 1.0.
    String storedVolume = LocalPreferences.forDirectory(GameManager.getInstance().getSyncDirectory()).get("soundVolume");

    if(storedVolume != null && storedVolume.length() > 0)
    {
      try
      {
        volume = Float.parseFloat(storedVolume);
      }
      catch(NumberFormatException e)
      {
        Log.e("Sounds", "Failed to parse sound volume setting : " + storedVolume);
      }
    }
  }

  /**
   * API 21 and later use the builder; older releases use the constructor on the music stream. Both
   * allow 20 simultaneous streams.
   */
  private void ensureSoundPool()
  {
    if(soundPool == null)
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(20);
        soundPool = soundPoolBuilder.build();
      }
      else
        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
    }
  }

  public float getVolume()
  {
    return volume;
  }

  public void setVolume(float newVolume)
  {
    volume = newVolume;
    // Clamped to 0..1, so 1.5 is stored as 1.00. US formatting keeps the decimal point that
    // Float.parseFloat in the constructor expects.
    if(volume > 1.0f)
      volume = 1.0f;
    else if(volume < 0.0f)
      volume = 0.0f;

    LocalPreferences.forDirectory(GameManager.getInstance().getSyncDirectory()).put("soundVolume", String.format(
      Locale.US, "%.2f", volume));
  }

  public void preload(int resourceId)
  {
    // Loads ahead of time, so the sound thread finds the sample cached instead of loading it when
    // it is first played.
    ensureSoundPool();
    if(!loadedSounds.containsKey(resourceId))
      loadedSounds.put(resourceId, new LoadedSound(resourceId));
  }

  public SoundHandle createHandle(int resourceId)
  {
    SoundHandle newHandle = new SoundHandle(resourceId);
    playQueue.add(newHandle);
    return newHandle;
  }

  /**
   * Plays a sound effect once, at the sound volume. Like createHandle, it plays when the sound
   * thread next drains the queue.
   */
  public void play(int resourceId)
  {
    createHandle(resourceId);
  }

  public void pause()
  {
    // Clearing the field makes the running loop's identity check fail, so it exits after its
    // current pass.
    thread = null;

    if(soundPool != null)
      soundPool.autoPause();
  }

  public void resume()
  {
    // Every call starts a new thread. An older loop exits once it is no longer the current thread.
    thread = new Thread(playbackLoop, "SoundThread");
    thread.start();

    if(soundPool != null)
      soundPool.autoResume();
  }

  public void release()
  {
    // Unloading happens while holding the map's monitor, then the cache is emptied, so a later
    // play loads the resource again into a fresh pool.
    synchronized(loadedSounds)
    {
      for(LoadedSound sound : loadedSounds.values())
        sound.unload();
      loadedSounds.clear();
    }

    if(soundPool != null)
      soundPool.release();
    soundPool = null;
  }

  private Runnable playbackLoop = new Runnable()
  {
    @Override
    public void run()
    {
      Log.i("Sounds", "Sound thread started");
      // The loop keeps running only while this thread is still the current one, so pause or a
      // later resume ends it.
      while(thread == Thread.currentThread())
      {
        // Start every queued handle, then empty the queue
        synchronized(playQueue)
        {
          for(SoundHandle toPlay : playQueue)
            toPlay.startPlayback();

          playQueue.clear();
        }

        // Yields after each pass so the constantly polling loop gives up the CPU between drains.
        Thread.yield();
      }
      Log.i("Sounds", "Sound thread finished");
    }
  };
}
