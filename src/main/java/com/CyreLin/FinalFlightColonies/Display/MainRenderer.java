/*
 * Runs the game's frame loop on the GL thread and routes touch gestures to the tutorial box, the
 * popup stack, the HUD and then the map. A Controller thread builds the Game from a save or a
 * multiplayer join. Meanwhile a bitmap worker thread and a one-off loader thread fill the texture
 * repository. onDrawFrame draws a spinner until both the volatile loaded flag and the volatile
 * game reference are set, then updates and draws the map, HUD, popups, tutorial box, timed
 * messages and touch ripple in that order. The lifecycle calls pair up: start() restarts sounds,
 * listener and worker; release() pauses and saves; stop() drops textures and sets reload;
 * dispose() leaves the match.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.opengl.GLSurfaceView;
import android.os.IBinder;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.Tip;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.billing.GameManager;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Popup;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.Texture;
import com.CyreLin.render.TextureSet;
import com.CyreLin.sound.SoundManager;
import com.CyreLin.util.Clock;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs and draws the game on the GL thread. It owns the textures (assets), the sound effects
 * (sounds) and the open popups, and turns the gestures GameSurfaceView hands it into selections,
 * commands and panels. Screen positions arrive in pixels from the top left; popups and the HUD use
 * centre-origin coordinates with y up, and the map is scaled by zoom around offset.
 */
public class MainRenderer implements GLSurfaceView.Renderer, GameManager.GameListener
{
  /**
   * Builds the Game on its own thread, either from a save file or from the galaxy the host of a
   * multiplayer match sends, so neither the UI nor the GL thread waits for it.
   */
  public class Controller implements Runnable
  {
    private String fileName; // Null while waiting for multiplayer participants
    private Thread thread;

    /**
     * Builds the game from the named file in the sync directory on a new thread; the current game
     * stays shown until the new one is ready.
     */
    public void load(String pFileName)
    {
      fileName = pFileName;
      begin();
    }

    /**
     * Joins the current match session instead of loading a file; the loading screen shows the
     * waiting text until the join returns.
     */
    public void waitForParticipants()
    {
      fileName = null;
      begin();
    }

    private void begin()
    {
      // Set before the thread starts, so the very next frame already shows the waiting text for a
      // join.
      waiting = fileName == null;
      // Each call starts a fresh thread, and the field keeps only the latest one.
      thread = new Thread(this, "GameController");
      thread.start();
    }

    @Override
    public void run()
    {
      // Entities look their textures and strings up as they are built, so the repository must be
      // active and loaded first.
      while(!loaded)
      {
        try
        {
          // Polls every 10 ms until the loader thread reports the repository loaded.
          Thread.sleep(10);
        }
        catch(InterruptedException e)
        {
          // An interrupt abandons the build without touching the current game.
          return;
        }
      }

      Game newGame;
      if(fileName != null)
      {
        Log.i(TAG, "Loading game " + fileName);
        newGame = Game.load(MainRenderer.this, new File(GameManager.getInstance().getSyncDirectory(), fileName));
      }
      else
      {
        Log.i(TAG, "Waiting for multiplayer participants");
        newGame = Game.join(MainRenderer.this, GameManager.getInstance().matchSession);
      }

      // Cleared whether or not the game was built, so the waiting text goes away either way.
      waiting = false;
      // On failure the activity returns to the menu with the reason as an extra, and finishes so
      // Back does not come back here.
      if(newGame == null)
      {
        Log.e(TAG, "Failed to start game");
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Intent intent = new Intent(activity.getApplicationContext(), MenuActivity.class);
            intent.putExtra("FailReason", assets.resources.getString(R.string.failed_to_start_game));
            activity.startActivity(intent);
            activity.finish();
          }
        });
        return;
      }

      // The per-game view state is reset before the new game is published, so the first frame that
      // sees it re-fits the camera, offers research again and shows the player's tip afresh.
      researchOffered = false;
      shownTip = null;
      currentSystem = null;
      framed = false;
      // Assigned last: game is volatile, so the GL thread that reads the new game also sees the
      // resets above.
      game = newGame;
    }
  }

  /**
   * A line shown at the top of the screen for a while, fading over its last half second.
   */
  private class Message
  {
    String text;
    Color color;
    /**
     * Counted down by frame time in drawMessages until it reaches zero. Alpha is seconds times
     * two, capped at 1, so the fade starts with half a second left.
     */
    float seconds;

    Message(String pText, float pSeconds, Color pColor)
    {
      text = pText;
      seconds = pSeconds;
      color = pColor;
    }
  }

  /**
   * The buttons down the right edge that open the game's panels. It has no background and no close
   * button, and is rebuilt whenever the surface size changes.
   */
  private class Hud extends Popup implements Popup.Listener
  {
    Button settingsButton, researchButton, playersButton, messagesButton, fleetButton;

    /**
     * Icons sit in the HUD's centre-origin space, one button size in from the right and top edges,
     * each next one 1.2 button sizes lower. With a 1000 by 1000 surface and buttonSize 80, x is
     * 420 and y runs 420, 324, 228, 132, 36.
     */
    Hud(float pWidth, float pHeight)
    {
      super(pWidth, pHeight, assets, sounds, R.raw.sound_button, R.raw.sound_negative);
      // drawHud draws the HUD directly rather than holding it in popups, and there is no close
      // button to show.
      closeButton = null;

      float x = pWidth * 0.5f - assets.buttonSize;
      float y = pHeight * 0.5f - assets.buttonSize;
      settingsButton = addIcon("icon_settings", x, y);
      y -= assets.buttonSize * 1.2f;
      researchButton = addIcon("icon_technology", x, y);
      y -= assets.buttonSize * 1.2f;
      fleetButton = addIcon("icon_fleet", x, y);
      y -= assets.buttonSize * 1.2f;
      playersButton = addIcon("icon_participants", x, y);
      y -= assets.buttonSize * 1.2f;
      messagesButton = addIcon("icon_message", x, y);
    }

    /**
     * Icons have no label and take the HUD as their listener, so every press comes back through
     * onPress.
     */
    private Button addIcon(String pName, float pX, float pY)
    {
      Button button = addButton(null, new FrameAnimation(assets.getTexture(pName)), new Vector2D(pX, pY), assets.buttonSize);
      button.setListener(this);
      return button;
    }

    /**
     * Left empty so that only the icons are drawn over the map.
     */
    @Override
    protected void drawBackground(Renderer pRenderer)
    {
    }

    /**
     * Visibility is set again every frame, because the game, and whether it is multiplayer, can
     * change while the HUD lives on.
     */
    @Override
    public void draw(Renderer pRenderer)
    {
      // Chat is only for multiplayer games.
      messagesButton.visible = game != null && game.isMultiplayer;
      super.draw(pRenderer);
    }

    /**
     * Presses before a game exists are ignored, since every panel needs one. Each panel opens at
     * the dialog size, 80% of the surface, which isInside assumes.
     */
    @Override
    public void onPress(Button pButton)
    {
      if(game == null)
        return;

      if(pButton == settingsButton)
        showPopup(new SettingsPanel(getDialogWidth(), getDialogHeight(), MainRenderer.this, game));
      else if(pButton == researchButton)
        showPopup(new ResearchPanel(getDialogWidth(), getDialogHeight(), game));
      else if(pButton == playersButton)
        showPopup(new PlayersDialog(game, getDialogWidth(), getDialogHeight()));
      else if(pButton == messagesButton)
        showPopup(new MessagesDialog(game, getDialogWidth(), getDialogHeight()));
      else if(pButton == fleetButton)
        openFleet(null);
    }

    /**
     * A disabled icon gets nothing here beyond what Popup itself does.
     */
    @Override
    public void onUnusablePress(Button pButton)
    {
    }
  }

  private static final String TAG = "MainRenderer";

  /**
   * Shared with panels and entities through this public field. Its activate and deactivate calls
   * decide whether the bitmap worker is handed work.
   */
  public BitmapRepository assets;
  public SoundManager sounds;
  /**
   * Read from local preferences at construction. setMusicVolume clamps it to 0..1 and stores it
   * with two decimals.
   */
  public float musicVolume;
  public Controller controller;

  private Activity activity;
  /**
   * Created in onSurfaceCreated and null until then. The input handlers and setFinished check it
   * before reading sizes.
   */
  private Renderer canvas;
  /**
   * Volatile because the Controller thread publishes it and the GL and UI threads read it.
   * onDrawFrame copies it to a local so one frame uses one game throughout.
   */
  private volatile Game game;

  private volatile boolean running; // The bitmap worker runs until dispose() clears this
  private volatile boolean loaded; // Textures and fonts are ready to draw
  private volatile boolean reload; // Set by start() after stop() dropped the textures
  /**
   * Set once by startWorker and never cleared, so later start() calls keep the same thread.
   */
  private Thread worker;

  /**
   * Stack of open popups with the top one last. It is filled from any thread through showPopup and
   * pruned on the GL thread in drawPopups.
   */
  private final SynchronizedLinkedList<Popup> popups;
  private final SynchronizedLinkedList<Message> messages;
  private Hud hud;
  /**
   * Any non-null label makes the next map tap queue a ship yard at the tapped point, whatever lies
   * there.
   */
  private String pendingCommand;

  private float zoom; // Pixels per world unit
  private float galaxyZoom; // The zoom that fits the whole galaxy; zooming is limited around it
  private final Vector2D offset; // Added to world positions before scaling, so the screen centre shows -offset
  private SolarSystem currentSystem; // The system being looked at, or null on the galaxy map
  private boolean framed; // The camera has been fitted to the galaxy of the current game

  /**
   * Screen position in pixels of the last touch. It is drawn as a ripple for 0.4 s, and beginDrag
   * reads it to tell where the drag started.
   */
  private Vector2D pulse;
  private float pulseTime;
  private FrameAnimation ripple;
  /**
   * World point of the last order or ship yard, drawn with the target icon until clearMapTarget.
   */
  private Vector2D mapTarget;
  private TextureSet targetIcon;
  private TextureSet loadingIcon;

  /**
   * Zero means there was no previous frame, so the next frame advances the game by zero seconds.
   */
  private long lastFrame;
  private volatile boolean waiting; // Waiting for the host's galaxy
  /**
   * Cleared per game by the Controller, so the doctrine check in openGamePanels runs once for each
   * game.
   */
  private boolean researchOffered;
  /**
   * The tip last opened as a popup; a different tip object in player.activeTip is opened again.
   */
  private Tip shownTip;

  /**
   * pView is not stored; gestures reach this class through the public handle methods.
   */
  public MainRenderer(Activity pActivity, GameSurfaceView pView)
  {
    // The view only hands on gestures and lifecycle calls; nothing here calls back into it.
    activity = pActivity;

    assets = new BitmapRepository(activity.getResources(), activity.getPackageName());
    sounds = new SoundManager(activity);
    // SoundPool loads asynchronously: the effects the game plays are loaded now, so that their
    // first play is heard.
    for(int sound : new int[] { R.raw.sound_button, R.raw.sound_negative, R.raw.sound_activate_extractor,
      R.raw.sound_build_colony, R.raw.sound_build_ship, R.raw.sound_coins, R.raw.sound_deactivate_structure,
      R.raw.sound_deploy, R.raw.sound_explosion, R.raw.sound_weapon_laser, R.raw.sound_weapon_plasma })
      sounds.preload(sound);

    // Full volume is the default when nothing is stored or the stored text does not parse.
    musicVolume = 1.0f;
    String storedVolume = LocalPreferences.forDirectory(GameManager.getInstance().getSyncDirectory()).get("musicVolume");
    if(storedVolume != null && storedVolume.length() > 0)
    {
      try
      {
        musicVolume = Float.parseFloat(storedVolume);
      }
      catch(NumberFormatException e)
      {
        Log.e(TAG, "Failed to parse music volume setting : " + storedVolume);
      }
    }

    controller = new Controller();
    popups = new SynchronizedLinkedList<>();
    messages = new SynchronizedLinkedList<>();
    hud = null;
    pendingCommand = null;

    zoom = 1.0f;
    // Zero until frameGalaxy first fits a game; setZoom's limits scale from it.
    galaxyZoom = 0.0f;
    offset = new Vector2D();
    currentSystem = null;
    framed = false;

    pulse = null;
    pulseTime = 0.0f;
    ripple = new FrameAnimation();
    // Ripple frames advance every 0.1 s, and drawPulse cuts the ripple off after 0.4 s.
    ripple.addSpriteSet(assets, "ripple", 0.1f);
    mapTarget = null;
    targetIcon = assets.getTexture("target");
    loadingIcon = assets.getTexture("loading");

    game = null;
    running = false;
    loaded = false;
    reload = false;
    lastFrame = 0;
    waiting = false;
    researchOffered = false;
    shownTip = null;
  }

  public Game getGame()
  {
    return game;
  }

  public Activity getActivity()
  {
    return activity;
  }

  public Renderer getCanvas()
  {
    return canvas;
  }

  /**
   * Out-of-range values are clamped before storing, so 1.5 becomes 1.0 and is saved as "1.00".
   * Locale.US keeps the decimal point a dot, which parseFloat reads back.
   */
  public void setMusicVolume(float pVolume)
  {
    musicVolume = pVolume;
    if(musicVolume > 1.0f)
      musicVolume = 1.0f;
    else if(musicVolume < 0.0f)
      musicVolume = 0.0f;

    LocalPreferences.forDirectory(GameManager.getInstance().getSyncDirectory()).put("musicVolume",
      String.format(Locale.US, "%.2f", musicVolume));
  }

  // ---------------------------------------------------------------------------------------------
  // Lifecycle

  /**
   * onResume: sounds play again, the bitmap worker restarts, and textures dropped by stop() are
   * reloaded on the next frame.
   */
  public void start()
  {
    sounds.resume();
    // Registers for invitations and match events; stop() and dispose() remove the listener again.
    GameManager.getInstance().addListener(this);
    startWorker();
    if(game != null)
      game.player.resume();
    // Time spent paused is not replayed as one long first frame.
    lastFrame = 0;
  }

  /**
   * onPause, after the GL thread has paused: nothing runs the game until start(), so this is where
   * it is saved.
   */
  public void release()
  {
    sounds.pause();
    if(game != null)
    {
      game.player.pause();
      // Only reached with a game, since save() reads the game's save file.
      save();
    }
  }

  /**
   * onStop: the textures and pooled bitmaps are dropped; start() has them rebuilt.
   */
  public void stop()
  {
    GameManager.getInstance().removeListener(this);
    // Deactivated before the pools are cleared, so the worker is handed no new work while they
    // empty.
    assets.deactivate();
    assets.clearAll();
    // Frames draw the spinner until the reload finishes.
    loaded = false;
    // The next onDrawFrame reloads, unless onSurfaceCreated runs first, loads everything itself
    // and clears this flag.
    reload = true;
  }

  /**
   * onDestroy: the local player leaves a multiplayer room and the sounds are released. The game is
   * not stopped, since the save started in release() may still be copying it.
   */
  public void dispose()
  {
    GameManager.getInstance().removeListener(this);
    // The worker loop ends after its current pass.
    running = false;
    if(game != null)
      game.leave();
    game = null;
    sounds.release();
    // Any open panels are dropped with the game they showed.
    popups.clear();
  }

  /**
   * One worker serves the repository until dispose(): two would each hold pooled bitmaps while
   * waiting for more, and could wait on each other for good.
   */
  private void startWorker()
  {
    // A second start() while the worker exists leaves it running alone.
    if(worker != null)
      return;
    running = true;
    // Decodes queued bitmaps and runs queued tasks (text strings, sprites); processLoads uploads
    // their results on the GL thread. An inactive repository hands out no work.
    worker = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Time is kept in seconds as a double to measure the interval between releases.
        double lastRelease = Clock.currentMillis() / 1000.0;
        while(running)
        {
          boolean busy = assets.loadNextBitmap();
          // The |= runs runNextTask on every pass, which a short-circuit || would skip whenever a
          // bitmap was loaded.
          busy |= assets.runNextTask();

          double now = Clock.currentMillis() / 1000.0;
          // Expired bitmaps are released about once a second, passing the time since the last
          // release, for example 1.02 s.
          if(now - lastRelease > 1.0)
          {
            assets.releaseExpired(now - lastRelease);
            lastRelease = now;
          }

          // The worker sleeps 10 ms only when both queues were empty, so a backlog drains without
          // pauses.
          if(!busy)
          {
            try
            {
              Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
              return;
            }
          }
        }
      }
    }, "BitmapWorker");
    worker.start();
  }

  /**
   * Starts the repository load (fonts and the common textures) on its own thread; it waits for the
   * worker and for processLoads in onDrawFrame.
   */
  private void loadTextures()
  {
    // Cleared first so frames show the spinner while the load runs.
    loaded = false;
    // Activated before loading so the worker starts handing out the work the load queues.
    assets.activate();
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // If load returns false, loaded stays false and the loading screen stays up.
        loaded = assets.load();
      }
    }, "TextureLoader").start();
  }

  /**
   * Saves through SaveService, which writes the file on its own thread in the foreground.
   */
  private void save()
  {
    // The game is captured now, so a later change of game does not change what is saved.
    final Game toSave = game;
    final File file = game.getSaveFile();
    // A game with no save file is not saved.
    if(file == null)
      return;
    final Context context = activity.getApplicationContext();
    Intent intent = new Intent(context, SaveService.class);
    // Started as well as bound, so under Android's service rules it keeps running after the unbind
    // below while the save goes on.
    context.startService(intent);
    context.bindService(intent, new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName pName, IBinder pBinder)
      {
        ((SaveService.LocalBinder)pBinder).getService().startSave(toSave, file);
        // Unbinds as soon as the save is handed over; the binding only delivers the request.
        context.unbindService(this);
      }

      @Override
      public void onServiceDisconnected(ComponentName pName)
      {
      }
    }, Context.BIND_AUTO_CREATE);
  }

  // ---------------------------------------------------------------------------------------------
  // GLSurfaceView.Renderer

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    // A new context holds none of the old textures, so everything is loaded again.
    canvas = new Renderer(gl, Color.BLACK, assets.resources);
    // Buffers are rebuilt for the new context before any texture draws.
    Texture.initBuffers();
    // Cleared because loadTextures runs right here, so onDrawFrame need not start a second load.
    reload = false;
    loadTextures();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    canvas.resize(gl, width, height);
    // Rebuilt so the icons are laid out for the new surface size.
    hud = new Hud(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl)
  {
    long now = Clock.currentMillis();
    // Elapsed time of the last frame in seconds, for example 16 ms gives 0.016.
    float seconds = lastFrame == 0 ? 0.0f : (now - lastFrame) / 1000.0f;
    lastFrame = now;

    if(reload)
    {
      reload = false;
      loadTextures();
    }

    canvas.beginFrame(gl);
    // Uploads whatever the worker decoded, every frame, including while the spinner shows.
    assets.processLoads(canvas);
    canvas.setBlendMode(Renderer.BlendMode.SOLID);
    canvas.setColor(Color.WHITE);

    // Read once, so the Controller publishing a new game mid-frame cannot mix two games.
    Game current = game;
    if(!loaded || current == null)
      drawLoading();
    else
    {
      // The game is updated before panels are opened and drawn, so the frame shows this step's
      // state.
      current.update(seconds);
      openGamePanels(current);
      drawGalaxy(current);
      drawHud(current);
    }

    // Popups are drawn even on the loading screen, such as a panel opened before loading finished.
    drawPopups(seconds);

    // The tutorial box stays above the panels its steps talk about.
    if(loaded && current != null && current.player.tutorialManager != null)
      current.player.tutorialManager.draw(canvas);

    drawMessages(seconds);
    // The ripple is drawn last so the touch feedback shows over everything.
    drawPulse(seconds);

    canvas.endFrame();
  }

  private void drawLoading()
  {
    canvas.pushMatrix();
    // One full turn every 2 s, going clockwise; 500 ms into a cycle the angle is -π/2.
    canvas.rotate(-(Clock.currentMillis() % 2000) / 2000.0f * 2.0f * (float)Math.PI);
    canvas.scale(assets.buttonSize);
    loadingIcon.drawForSize(canvas, (int)assets.buttonSize);
    canvas.popMatrix();

    if(waiting)
    {
      canvas.pushMatrix();
      // The waiting text goes one button size below the spinner.
      canvas.translate(0.0f, -assets.buttonSize);
      canvas.scale(assets.smallFont.getFontSize());
      assets.drawText(canvas, assets.smallFont, assets.resources.getString(R.string.waiting_for_players), TextFont.Alignment.Center);
      canvas.popMatrix();
    }
  }

  /**
   * Opens the panels the game itself calls for: the doctrine choice when a game starts without one,
   * and the player's current tip.
   */
  private void openGamePanels(Game pGame)
  {
    if(!framed)
    {
      // The camera is fitted once per game, on its first drawn frame, once the canvas size is
      // known.
      frameGalaxy(pGame);
      framed = true;
    }

    Player player = pGame.player;
    if(!researchOffered)
    {
      researchOffered = true;
      // Offered once per game: the research panel opens when buildOptions(1) gives exactly two
      // personas and the player holds the doctrine of neither.
      LinkedList<Player.Persona> options = player.buildOptions(1);
      boolean chosen = false;
      for(Player.Persona option : options)
        chosen |= player.hasDoctrine(option.type);
      if(options.size() == 2 && !chosen)
        showPopup(new ResearchPanel(getDialogWidth(), getDialogHeight(), pGame));
    }

    // Each new tip object opens once; the same tip is not reopened while it stays active.
    if(player.activeTip != null && player.activeTip != shownTip)
    {
      shownTip = player.activeTip;
      showPopup(shownTip);
    }
  }

  /**
   * Fits every system on screen, centred on their middle.
   */
  private void frameGalaxy(Game pGame)
  {
    // Each system counts as a square of half-side size around its location.
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    synchronized(pGame.systems)
    {
      for(SolarSystem system : pGame.systems)
      {
        minX = Math.min(minX, system.location.x - system.size);
        minY = Math.min(minY, system.location.y - system.size);
        maxX = Math.max(maxX, system.location.x + system.size);
        maxY = Math.max(maxY, system.location.y + system.size);
      }
    }
    // With no systems the bounds never move, min stays above max, and the camera is left as it
    // was.
    if(minX > maxX)
      return;

    // The offset is the negated centre of the bounds; systems spanning x from -100 to 300 give
    // offset.x = -100.
    offset.set(-(minX + maxX) / 2.0f, -(minY + maxY) / 2.0f);
    // Fits the tighter axis. A 1000 by 600 surface over a 400 by 300 span gives min(2.5, 2) = 2.
    galaxyZoom = Math.min(canvas.getWidth() / (maxX - minX), canvas.getHeight() / (maxY - minY));
    zoom = galaxyZoom;
  }

  private void drawGalaxy(Game pGame)
  {
    Player player = pGame.player;

    synchronized(pGame.systems)
    {
      // Systems apply zoom and offset themselves, and the one being viewed is drawn highlighted.
      for(SolarSystem system : pGame.systems)
        system.draw(canvas, zoom, offset, 0, 0, system == currentSystem, true);
    }

    canvas.pushMatrix();
    // Scale then translate, so a world point p lands at (p + offset) × zoom from the centre, the
    // inverse of toWorld.
    canvas.scale(zoom);
    canvas.translate(offset);

    // Fleets, and ships travelling between systems; ships inside a system are drawn with it.
    synchronized(pGame.players)
    {
      // Locks are always taken in the order players, then fleets, then ships.
      for(Player owner : pGame.players)
      {
        synchronized(owner.ownedFleets)
        {
          for(Fleet fleet : owner.ownedFleets)
            if(player.canSeeFleet(fleet))
              fleet.renderAll(canvas, zoom, fleet == player.selected, false);
        }
        synchronized(owner.ships)
        {
          for(Ship ship : owner.ships)
            if(ship.localSystem == null && ship.fleet == null && player.canSeeFleet(ship))
              ship.renderAll(canvas, zoom, false, ship == player.selected);
        }
      }
    }

    if(mapTarget != null)
    {
      canvas.pushMatrix();
      canvas.translate(mapTarget);
      // Dividing by zoom undoes the map scale, so the icon keeps one button size on screen at any
      // zoom.
      canvas.scale(assets.buttonSize / zoom);
      targetIcon.drawForSize(canvas, (int)assets.buttonSize);
      canvas.popMatrix();
    }

    canvas.popMatrix();
  }

  private void drawHud(Game pGame)
  {
    Player player = pGame.player;
    float fontSize = assets.smallFont.getFontSize();

    // Resources and player messages in the top left corner, in small-font units.
    canvas.pushMatrix();
    // Moves to the top-left corner, inset by the margin plus one font size; y is up, so the top is
    // +height/2.
    canvas.translate(canvas.getWidth() * -0.5f + assets.margin + fontSize, canvas.getHeight() * 0.5f - assets.margin - fontSize);
    // From here one unit is one small-font size.
    canvas.scale(fontSize);
    player.drawSummary(canvas, (int)fontSize);
    // The messages start half a line below the summary.
    canvas.translate(0.0f, -0.5f);
    player.drawMessages(canvas, 6);
    canvas.popMatrix();

    if(hud != null)
      hud.draw(canvas);
  }

  private void drawPopups(float pSeconds)
  {
    LinkedList<Popup> open;
    synchronized(popups)
    {
      // Closed popups are dropped first; onClose runs once for each.
      LinkedList<Popup> closed = new LinkedList<>();
      // Closed popups are gathered first and then removed, since the list cannot change while it
      // is iterated.
      for(Popup popup : popups)
        if(popup.isClosed())
          closed.add(popup);
      popups.removeAll(closed);
      for(Popup popup : closed)
      {
        popup.onClose();
        // A tip is shown once: when it closes it is recorded and the player's slot freed.
        if(popup instanceof Tip && game != null)
        {
          // The tip's type is added to shownTips, and the active slot is freed only if it still
          // holds this tip.
          game.player.shownTips.add(((Tip)popup).type);
          if(game.player.activeTip == popup)
            game.player.activeTip = null;
        }
      }
      // The open popups are copied, so update and draw run outside the lock; a popup added
      // meanwhile is drawn from the next frame.
      open = new LinkedList<>(popups);
    }

    for(Popup popup : open)
    {
      popup.update(pSeconds);
      popup.draw(canvas);
    }
  }

  private void drawMessages(float pSeconds)
  {
    float fontSize = assets.smallFont.getFontSize();
    // The first line sits a quarter of the height above the centre, and each next one 1.2 font
    // sizes lower.
    float y = canvas.getHeight() * 0.25f;
    synchronized(messages)
    {
      LinkedList<Message> expired = new LinkedList<>();
      for(Message message : messages)
      {
        message.seconds -= pSeconds;
        if(message.seconds <= 0.0f)
        {
          expired.add(message);
          continue;
        }

        canvas.pushMatrix();
        canvas.setBlendMode(Renderer.BlendMode.TEXT);
        // Alpha follows the time left, so 0.3 s left gives 0.6.
        canvas.setColor(message.color.withAlpha(Math.min(1.0f, message.seconds * 2.0f)));
        canvas.translate(0.0f, y);
        canvas.scale(fontSize);
        assets.drawText(canvas, assets.smallFont, message.text, TextFont.Alignment.Center);
        // The colour and blend mode are restored so later drawing is not tinted or blended as
        // text.
        canvas.setColor(Color.WHITE);
        canvas.setBlendMode(Renderer.BlendMode.SOLID);
        canvas.popMatrix();
        y -= fontSize * 1.2f;
      }
      // Expired messages are removed after the loop, so none is removed mid-iteration.
      messages.removeAll(expired);
    }
  }

  private void drawPulse(float pSeconds)
  {
    if(pulse == null)
      return;

    pulseTime += pSeconds;
    // The pulse ends after 0.4 s, matching four ripple frames of 0.1 s.
    if(pulseTime > 0.4f)
    {
      pulse = null;
      return;
    }

    ripple.update(pSeconds);
    canvas.pushMatrix();
    canvas.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
    // pulse is in screen pixels from the top left, so it is moved into the centre-origin space
    // first.
    canvas.translate(toCentred(pulse));
    canvas.scale(assets.buttonSize);
    ripple.render(canvas, (int)assets.buttonSize);
    canvas.setBlendMode(Renderer.BlendMode.SOLID);
    canvas.popMatrix();
  }

  // ---------------------------------------------------------------------------------------------
  // Messages and dialogs

  public void showMessage(String pText)
  {
    // Plain messages stay two seconds in white.
    showMessage(pText, 2.0f);
  }

  public void showMessage(String pText, float pSeconds)
  {
    showMessage(pText, pSeconds, Color.WHITE);
  }

  public void showMessage(String pText, float pSeconds, Color pColor)
  {
    messages.add(new Message(pText, pSeconds, pColor));
  }

  /**
   * A chat line from a player, after the player's colour tag and name.
   */
  public void showMessage(Player pFrom, String pText)
  {
    // The sender's id tag and colour codes are interleaved with the name and the text for
    // drawText, and chat stays ten seconds.
    showMessage(String.format(Locale.US, "@user_%d %s %s %s %s", pFrom.playerId, pFrom.color.opaque().toHex(),
      pFrom.getUserName(), Color.WHITE.toHex(), pText), 10.0f);
  }

  /**
   * The local game is over: the result is shown unless it was already dismissed.
   */
  public void setFinished(boolean pFinished)
  {
    // Needs the canvas for the dialog size, and skips results the player already dismissed.
    if(pFinished && game != null && !game.resultsDismissed && canvas != null)
      showPopup(new GameResultDialog(game, getDialogWidth(), getDialogHeight()));
  }

  /**
   * Shows a popup above the ones already open; only the top one takes touches.
   */
  public void showPopup(Popup pPopup)
  {
    // A popup closed before it arrives is never added, so it never reaches onClose in drawPopups.
    if(!pPopup.isClosed())
      popups.add(pPopup);
  }

  public Popup getCurrentPopup()
  {
    synchronized(popups)
    {
      // The top popup is the last one added.
      return popups.isEmpty() ? null : popups.getLast();
    }
  }

  /**
   * Arms a command for the next map tap; ColonyBuildDialog uses it to have the player choose where
   * a ship yard goes.
   */
  public void setPendingCommand(String pLabel)
  {
    pendingCommand = pLabel;
  }

  /**
   * The label of the command waiting for a map tap, or null.
   */
  public String getPendingCommand()
  {
    return pendingCommand;
  }

  private float getDialogWidth()
  {
    // Every panel is 80% of the surface; isInside treats any popup as covering this area.
    return canvas.getWidth() * 0.8f;
  }

  private float getDialogHeight()
  {
    return canvas.getHeight() * 0.8f;
  }

  /**
   * Opens the fleet view on the given fleet, or on the selected or first fleet of the local player.
   */
  private void openFleet(Fleet pFleet)
  {
    // The caller must have a game; every call path here checks one first.
    Player player = game.player;
    if(pFleet == null)
    {
      // The selected fleet comes first, then the player's first fleet; with neither, no view
      // opens.
      if(player.selected instanceof Fleet)
        pFleet = (Fleet)player.selected;
      else if(player.ownedFleets.size() > 0)
        pFleet = player.ownedFleets.getFirst();
      else
        return;
    }
    showPopup(new FleetView(this, pFleet, getDialogWidth(), getDialogHeight()));
  }

  // ---------------------------------------------------------------------------------------------
  // Input

  private Vector2D toCentred(Vector2D pScreen)
  {
    // Flips y and moves the origin to the centre. On a 1000 by 600 surface, pixel (600, 100)
    // becomes (100, 200).
    return new Vector2D(pScreen.x - canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f - pScreen.y);
  }

  private Vector2D toWorld(Vector2D pScreen)
  {
    Vector2D result = toCentred(pScreen);
    // Undoes drawGalaxy's transform: world = centred / zoom - offset. With zoom 2 and offset
    // (-100, 0), (100, 200) becomes (150, 100).
    result.divideBy(zoom);
    result.subtract(offset);
    return result;
  }

  /**
   * The panels are opened at the dialog size, centred, so that is the area a popup covers.
   */
  private boolean isInside(Vector2D pCentred)
  {
    return Math.abs(pCentred.x) < getDialogWidth() / 2.0f && Math.abs(pCentred.y) < getDialogHeight() / 2.0f;
  }

  /**
   * Keeps the zoom between half the whole galaxy and a thousand times closer.
   */
  private void setZoom(float pZoom)
  {
    // With galaxyZoom 2, zoom stays between 1 and 2000.
    zoom = Math.max(galaxyZoom * 0.5f, Math.min(galaxyZoom * 1000.0f, pZoom));
  }

  private void advanceTutorial(TutorialManager.TutorialStep pStep)
  {
    if(game != null && game.player.tutorialManager != null)
      game.player.tutorialManager.advance(pStep);
  }

  /**
   * Offers a touch to the top popup. It is taken when it presses a button, lands inside the popup,
   * or lands anywhere while the popup is enabled, which makes it modal.
   */
  private boolean touchPopup(Vector2D pScreen)
  {
    Popup popup = getCurrentPopup();
    if(popup == null)
      return false;

    Vector2D centred = toCentred(pScreen);
    // handleTouch runs first, so a button press is acted on even when the popup would swallow the
    // touch anyway.
    return popup.handleTouch(centred) || popup.enabled || isInside(centred);
  }

  /**
   * Whether the top popup keeps a gesture at this screen point from the map.
   */
  private boolean isCovered(Vector2D pScreen)
  {
    Popup popup = getCurrentPopup();
    // The same rule as touchPopup without pressing anything, for gestures that must not press
    // buttons.
    return popup != null && (popup.enabled || isInside(toCentred(pScreen)));
  }

  public void setPulse(Vector2D pPosition)
  {
    pulse = pPosition;
    pulseTime = 0.0f;
    // Restarting the ripple replays it from its first frame at every touch.
    ripple.restart();
  }

  public void clearMapTarget()
  {
    mapTarget = null;
  }

  /**
   * Offers a tap to what lies above the map: the tutorial box, the top popup and the HUD. Returns
   * true when the tap goes no further, also while there is no game to tap on.
   */
  private boolean touchOverlays(Vector2D pPosition)
  {
    // Without a canvas there are no sizes to map a tap, so it is swallowed.
    if(canvas == null)
      return true;

    // Explanation steps move on at any tap but one a popup takes: a panel's button is what an
    // action step asks for (the colonizer button at BUILD_COLONIZER, which only the colonizer it
    // asks for, once built, ends). A tap on the box itself goes no further.
    if(game != null && game.player.tutorialManager != null && game.player.tutorialManager.containsPoint(pPosition))
    {
      game.player.tutorialManager.advance(TutorialManager.TutorialStep.TOUCH);
      return true;
    }

    if(touchPopup(pPosition))
      return true;

    // Any tap a popup did not take moves an explanation step on, whether it then hits the HUD or
    // the map.
    if(game != null && game.player.tutorialManager != null)
      game.player.tutorialManager.advance(TutorialManager.TutorialStep.TOUCH);

    // Without a game or loaded textures the map has nothing to tap, so the tap stops here.
    if(game == null || !loaded)
      return true;

    return hud != null && hud.handleTouch(toCentred(pPosition));
  }

  /**
   * A single tap: the tutorial box, the top popup, the HUD, then the map. On the map it places a
   * pending ship yard, selects the player's own ship or fleet, opens the panel of a body or
   * structure in the system being viewed, sends the selection to the point, or opens a system.
   */
  public void handleRelease(Vector2D pPosition)
  {
    if(touchOverlays(pPosition))
      return;

    // game is set here, since touchOverlays returns true without one.
    Player player = game.player;
    Vector2D point = toWorld(pPosition);

    // The pending command is consumed by the very next map tap, whatever the tap hits.
    if(pendingCommand != null)
    {
      pendingCommand = null;
      player.queueShipYard(point);
      mapTarget = point;
      return;
    }

    Entity target = findTarget(point);

    // Tapping one's own ship or fleet only selects it; the tutorial steps differ for fleets, and
    // for colonizers by game mode.
    if(target != null && target.owner == player && (target instanceof Ship || target instanceof Fleet))
    {
      player.selected = target;
      if(target instanceof Fleet)
        advanceTutorial(TutorialManager.TutorialStep.BATTLE_SELECT_FLEET);
      else if(target.subType == Entity.SubType.COLONIZER)
      {
        if(game.mode == Game.GameMode.BATTLE)
          advanceTutorial(TutorialManager.TutorialStep.BATTLE_SELECT_COLONIZER);
        else
          advanceTutorial(TutorialManager.TutorialStep.SELECT_COLONIZER);
      }
    }
    else if(target instanceof Star || target instanceof Planet)
      showPopup(new PlanetInfoPanel(target, this, getDialogWidth(), getDialogHeight()));
    else if(target instanceof Structure && target.owner == player &&
      (target.subType == Entity.SubType.SHIP_YARD || target.subType == Entity.SubType.DEFENSE_PYLON))
      showPopup(new ColonyBuildDialog(this, (Structure)target, getDialogWidth(), getDialogHeight()));
    else if(player.selected != null && player.selected.owner == player &&
      (player.selected instanceof Ship || player.selected instanceof Fleet))
    {
      player.queueNavigation(player.selected, point);
      mapTarget = point;
    }
    else if(target instanceof SolarSystem && target != currentSystem)
      viewSystem((SolarSystem)target);
  }

  /**
   * A body, structure or ship of the system being viewed, else a colonizer, fleet or system the
   * player knows of. Only found systems can be opened, as their panels read the player's record
   * of them.
   */
  private Entity findTarget(Vector2D pPoint)
  {
    Entity result = null;
    // The system being viewed is searched only when the point lies within its radius.
    if(currentSystem != null && currentSystem.isInRadius(pPoint))
      result = currentSystem.findClosestTarget(pPoint, zoom, true);
    if(result == null)
      result = game.player.findNearestFleet(pPoint, zoom, false);
    // A ship of a fleet stands for its fleet, which is what takes orders, and an extractor or
    // colony for the body it stands on.
    if(result instanceof Ship && ((Ship)result).fleet != null)
      result = ((Ship)result).fleet;
    else if(result instanceof Structure && result.subType == Entity.SubType.EXTRACTOR)
      result = currentSystem.star;
    else if(result instanceof Structure && result.subType == Entity.SubType.COLONY)
    {
      // A colony becomes the planet it is on; if no planet lists it, the structure is returned as
      // it is.
      synchronized(currentSystem.planets)
      {
        for(Planet planet : currentSystem.planets)
          if(planet.colony == result)
            result = planet;
      }
    }
    return result;
  }

  /**
   * Centres and zooms on a system so its bodies can be tapped.
   */
  private void viewSystem(SolarSystem pSystem)
  {
    currentSystem = pSystem;
    // The viewed system also becomes the game's ship yard system.
    game.shipYardSystem = pSystem;
    offset.set(-pSystem.location.x, -pSystem.location.y);
    // Fits the system with a 10% margin: a 600-pixel short side and size 100 give 600 / 220 ≈
    // 2.73, then clamped by setZoom.
    setZoom(Math.min(canvas.getWidth(), canvas.getHeight()) / (pSystem.size * 2.2f));

    if(game.mode == Game.GameMode.BATTLE)
      advanceTutorial(TutorialManager.TutorialStep.BATTLE_SELECT_SYSTEM);
    else
      advanceTutorial(TutorialManager.TutorialStep.VIEW_SYSTEM);
  }

  private void leaveSystem()
  {
    currentSystem = null;
    // Leaving re-fits the whole galaxy rather than restoring the earlier view.
    frameGalaxy(game);
    advanceTutorial(TutorialManager.TutorialStep.LEAVE_SOLAR_SYSTEM);
  }

  /**
   * A second tap: a tap on the tutorial box, a popup or the HUD as any tap is; on the map it opens
   * the fleet view of the player's own fleet, leaves the system being viewed, or zooms in on the
   * galaxy map.
   */
  public void handleTap(Vector2D pPosition)
  {
    if(touchOverlays(pPosition))
      return;

    // game is set here, since touchOverlays returned false.
    Entity target = findTarget(toWorld(pPosition));
    if(target instanceof Fleet && target.owner == game.player)
      openFleet((Fleet)target);
    else if(currentSystem != null)
      leaveSystem();
    else
      zoomAt(2.0f, pPosition);
  }

  /**
   * A long press: the ship yard and pylon dialog of an owned system, or the fleet view of an own
   * fleet.
   */
  public void handleLongPress(Vector2D pPosition)
  {
    // Long presses skip touchOverlays: they never press popup buttons or advance the tutorial, and
    // a covering popup just blocks them.
    if(canvas == null || game == null || !loaded || isCovered(pPosition))
      return;

    Vector2D point = toWorld(pPosition);
    Entity target = findTarget(point);
    // The system under the point, apart from what findTarget picked, decides whether the build
    // dialog opens.
    SolarSystem system = game.systemAt(point);
    if(target instanceof Fleet && target.owner == game.player)
      openFleet((Fleet)target);
    else if(system != null && system.owner == game.player)
      showPopup(new ColonyBuildDialog(this, system, Entity.SubType.SHIP_YARD, getDialogWidth(), getDialogHeight()));
  }

  /**
   * Scrolls the popup under the finger, or else moves the map with it.
   */
  public boolean beginDrag(Vector2D pDelta)
  {
    if(canvas == null)
      return false;

    // The drag belongs to the popup the finger went down on.
    Popup popup = getCurrentPopup();
    // The last touch point, not the current finger, decides whether a popup owns the drag.
    if(popup != null && pulse != null && (popup.enabled || isInside(toCentred(pulse))))
      return popup.scroll(pDelta);

    if(game == null)
      return false;

    // Pixels are divided by zoom into world units, so 50 pixels at zoom 2 move the map 25 units.
    offset.add(pDelta.dividedBy(zoom));
    advanceTutorial(TutorialManager.TutorialStep.NAVIGATE);
    return true;
  }

  /**
   * Zooms the map keeping the world point under the focus in place. Zooming out past the whole
   * system returns to the galaxy map.
   */
  public boolean zoomAt(float pScale, Vector2D pFocus)
  {
    if(canvas == null || game == null || isCovered(pFocus))
      return false;

    // The world point under the finger is taken before zooming.
    Vector2D focus = toWorld(pFocus);
    setZoom(zoom * pScale);
    // The offset is recomputed so that same world point stays under the finger: offset = centred /
    // zoom - focus.
    offset.copyFrom(toCentred(pFocus).dividedBy(zoom).minus(focus));
    advanceTutorial(TutorialManager.TutorialStep.NAVIGATE);

    // Once the system's diameter on screen falls below a quarter of the shorter side, the view
    // returns to the galaxy map. With size 100 and zoom 0.7, 140 is less than 150 on a 600-pixel
    // side.
    if(currentSystem != null && currentSystem.size * 2.0f * zoom < Math.min(canvas.getWidth(), canvas.getHeight()) * 0.25f)
    {
      currentSystem = null;
      advanceTutorial(TutorialManager.TutorialStep.LEAVE_SOLAR_SYSTEM);
    }
    return true;
  }

  /**
   * Back closes the top popup, drops a pending command, leaves the system being viewed or clears
   * the selection, returning false. Only with none of these left is it true, which lets
   * GameSurfaceView exit on a second press.
   */
  public boolean handleBack()
  {
    Popup popup = getCurrentPopup();
    if(popup != null)
    {
      // A popup without a close button, such as the doctrine choice, has to be answered.
      if(popup.hasCloseButton())
        popup.close();
      return false;
    }

    if(pendingCommand != null)
    {
      pendingCommand = null;
      return false;
    }

    if(game != null && currentSystem != null)
    {
      leaveSystem();
      return false;
    }

    if(game != null && game.player.selected != null)
    {
      game.player.selected = null;
      return false;
    }

    return true;
  }

  // ---------------------------------------------------------------------------------------------
  // GameManager.GameListener

  @Override
  public void onGameEvent(GameManager.GameListener.GameEvent pEvent)
  {
    // An invitation accepted in game hands over to the menu, which joins the match; the game is
    // saved as the activity pauses.
    if(pEvent == GameManager.GameListener.GameEvent.STARTING_MULTI_PLAYER && game != null && game.invitationAccepted)
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Intent intent = new Intent(activity.getApplicationContext(), MenuActivity.class);
          intent.putExtra("Invited", true);
          // CLEAR_TOP returns to an existing menu activity instead of stacking a new one.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.startActivity(intent);
          activity.finish();
        }
      });
    }
  }

  @Override
  public void onInvitationReceived(com.google.android.gms.games.multiplayer.Invitation pInvitation)
  {
    // An invitation arriving before a game or surface exists is not shown.
    if(game != null && canvas != null)
      showPopup(new InvitationDialog(game, getDialogWidth(), getDialogHeight(), pInvitation));
  }
}
