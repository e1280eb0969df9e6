/*
 * Popup listing every player in two columns. The left column shows the name and icon with the
 * doctrine beneath; the right column shows a live status. A surrender button sits at the bottom.
 * The constructor lays out both columns under the players lock and keeps each non-local player's
 * status button in a map keyed by playerId. The labels of those buttons are filled by
 * refreshStatuses, which update calls whenever more than 0.2 seconds have built up. The local
 * player's status is a fixed "you".
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.billing.RealTimeMultiplayerSession;
import com.CyreLin.render.Color;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.Vector2D;

import java.util.HashMap;
import java.util.Locale;

public class PlayersDialog extends Popup implements Popup.Listener
{
  Game game;
  /**
   * Holds only non-local players, so refreshStatuses never changes the local player's label.
   */
  HashMap<Integer, Button> buttons; // Buttons that show player statuses
  Button surrenderButton;
  float elapsed; // Time since statuses were updated

  public PlayersDialog(Game inGame, float inWidth, float inHeight)
  {
    super(inWidth, inHeight, inGame.assets, inGame.sounds, R.raw.sound_button, R.raw.sound_negative);

    title = bitmapRepository.resources.getString(R.string.players);

    game = inGame;

    buttons = new HashMap<Integer, Button>();
    elapsed = 0.0f;

    // Here width is still the popup's field, because the local width declared below is not yet in
    // scope.
    float firstColumnX = width * -0.4f, secondColumnX;
    float y = height / 2.0f - bitmapRepository.largeFont.getFontSize() * 2.5f, secondRowY;
    // From here on this local width shadows the field and holds measured text widths.
    float width, maxWidth;
    Button button;
    maxWidth = 0.0f;

    // List player names and icons
    y -= bitmapRepository.largeFont.getFontSize() * 1.2f;
    // Both passes over game.players run inside one lock, so the status rows are laid out against
    // the same list as the name rows.
    synchronized(game.players)
    {
      for(Player player : game.players)
      {
        // Name rows are in large font with an icon token built from playerId, tinted with the
        // player's color made opaque.
        button = addButton(String.format(Locale.US, "@user_%d %s", player.playerId, player.getUserName()), null, new Vector2D(firstColumnX, y), bitmapRepository.largeFont.getFontSize());
        button.tint = player.color.opaque();
        button.alignment = TextFont.Alignment.Left;
        width = bitmapRepository.measureWidth(bitmapRepository.largeFont, button.label);
        if(width > maxWidth)
          maxWidth = width;
        // The doctrine line sits 1.1 large-font sizes below the name, indented by three small-font
        // sizes.
        secondRowY = y - bitmapRepository.largeFont.getFontSize() * 1.1f;

        // Show doctrine
        String doctrine;
        if(player.hasDoctrine(Player.Strategy.PRAGMAT))
          doctrine = bitmapRepository.resources.getString(R.string.pragmat);
        else if(player.hasDoctrine(Player.Strategy.FORTO))
          doctrine = bitmapRepository.resources.getString(R.string.forto);
        else
          doctrine = bitmapRepository.resources.getString(R.string.none);
        button = addButton(doctrine, null, new Vector2D(bitmapRepository.smallFont.getFontSize() * 3.0f + firstColumnX, secondRowY), bitmapRepository.smallFont.getFontSize());
        button.tint = player.color.opaque();
        button.alignment = TextFont.Alignment.Left;

        // Each row takes 1.1 large plus 2 small font sizes, matching the status step below so that
        // both columns line up.
        y = secondRowY - bitmapRepository.smallFont.getFontSize() * 2.0f;
      }

      // Measured widths are multiplied by the font size to get coordinates. For example, with font
      // size 20 and widest name 5, the second column starts 100 + 40 = 140 right of the first.
      secondColumnX = firstColumnX + (bitmapRepository.largeFont.getFontSize() * maxWidth + bitmapRepository.largeFont.getFontSize() * 2.0f);

      // Show Ping or status title
      if(game.showPing)
        button = addButton(bitmapRepository.resources.getString(R.string.ping), null, new Vector2D(secondColumnX, height / 2.0f - bitmapRepository.largeFont.getFontSize() * 2.5f), bitmapRepository.largeFont.getFontSize());
      else
        button = addButton(bitmapRepository.resources.getString(R.string.status), null, new Vector2D(secondColumnX, height / 2.0f - bitmapRepository.largeFont.getFontSize() * 2.5f), bitmapRepository.largeFont.getFontSize());
      // The title is right-aligned and shifted later by the status width, so it lines up with the
      // right-aligned statuses.
      button.alignment = TextFont.Alignment.Right;

      // Show statuses
      y = height / 2.0f - bitmapRepository.largeFont.getFontSize() * 2.5f;
      y -= bitmapRepository.largeFont.getFontSize() * 1.2f;

      // Get longest status string
      float maxStatusWidth = 0.0f;
      // Measures every fixed status label to find the widest, so the right-aligned column has room
      // for any of them.
      width = bitmapRepository.measureWidth(bitmapRepository.largeFont, bitmapRepository.resources.getString(R.string.disconnected));
      if(width > maxStatusWidth)
        maxStatusWidth = width;

      width = bitmapRepository.measureWidth(bitmapRepository.largeFont, bitmapRepository.resources.getString(R.string.cap_left_game));
      if(width > maxStatusWidth)
        maxStatusWidth = width;

      width = bitmapRepository.measureWidth(bitmapRepository.largeFont, bitmapRepository.resources.getString(R.string.waiting));
      if(width > maxStatusWidth)
        maxStatusWidth = width;

      width = bitmapRepository.measureWidth(bitmapRepository.largeFont, bitmapRepository.resources.getString(R.string.paused));
      if(width > maxStatusWidth)
        maxStatusWidth = width;

      // Local player marker
      width = bitmapRepository.measureWidth(bitmapRepository.largeFont, bitmapRepository.resources.getString(R.string.you));
      if(width > maxStatusWidth)
        maxStatusWidth = width;

      // Surrender
      width = bitmapRepository.measureWidth(bitmapRepository.largeFont, bitmapRepository.resources.getString(R.string.reason_surrender));
      if(width > maxStatusWidth)
        maxStatusWidth = width;

      // One space advance of padding is added to the widest label.
      maxStatusWidth += bitmapRepository.largeFont.spaceAdvance;

      float statusOffset = bitmapRepository.largeFont.getFontSize() * maxStatusWidth;

      // Move the title to the right edge of the status column
      button.position.x += statusOffset;

      // Create buttons and fill in text and style as needed
      for(Player player : game.players)
      {
        if(player == game.player)
        {
          // The local player's status is a fixed green label.
          button = addButton(bitmapRepository.resources.getString(R.string.you), null, new Vector2D(secondColumnX + statusOffset, y), bitmapRepository.largeFont.getFontSize());
          button.tint = Color.GREEN;
          button.alignment = TextFont.Alignment.Right;
        }
        else
        {
          // Empty label for now; it is filled by the refreshStatuses call at the end of the
          // constructor.
          button = addButton(null, null, new Vector2D(secondColumnX + statusOffset, y), bitmapRepository.largeFont.getFontSize());
          button.alignment = TextFont.Alignment.Right;
          buttons.put(player.playerId, button);
        }

        y -= bitmapRepository.largeFont.getFontSize() * 1.1f + bitmapRepository.smallFont.getFontSize() * 2.0f;
      }
    }

    // Add surrender button
    surrenderButton = addButton(bitmapRepository.resources.getString(R.string.surrender), null, new Vector2D(0.0f, height / -2.0f + bitmapRepository.largeFont.getFontSize()), bitmapRepository.largeFont.getFontSize());
    surrenderButton.setIconNamed("rounded_rectangle", this);

    // An initial fill so the labels are not blank until the first update tick.
    refreshStatuses();
  }

  private void refreshStatuses()
  {
    // After defeat the button is unusable, and such presses go to onUnusablePress, which does
    // nothing.
    surrenderButton.usable = !game.player.defeated;
    for(int playerId : buttons.keySet())
    {
      Button button = buttons.get(playerId);
      Player player = game.getPlayer(playerId);
      // A player id that no longer resolves shows a blank red label.
      if(player == null)
      {
        button.label = "";
        button.tint = Color.RED;
      }
      else if(player.defeated)
      {
        // Defeat is checked before the showPing branch, so it overrides connection state. When
        // showPing is false, every undefeated player shows a green "active".
        if(player.endReason == Player.EndReason.SURRENDER) // Surrendered
          button.label = bitmapRepository.resources.getString(R.string.reason_surrender);
        else  // Destroyed
          button.label = bitmapRepository.resources.getString(R.string.defeated);
        button.tint = Color.RED;
      }
      else if(game.showPing)
      {
        // Normal
        if(player.isConnected())
        {
          if(player.isPaused())
          {
            button.label = bitmapRepository.resources.getString(R.string.paused);
            button.tint = Color.RED;
          }
          else if(game.waitingPlayers != null && game.waitingPlayers.contains(player))
          {
            button.label = bitmapRepository.resources.getString(R.string.waiting);
            button.tint = Color.RED;
          }
          else
          {
            // Latency above 500 is red, below 200 is green, and 200 to 500 is white; for example,
            // 350 shows white.
            int latency = player.getLatency();
            button.label = String.format(Locale.getDefault(), "%d", latency);
            if(latency > 500)
              button.tint = Color.RED;
            else if(latency < 200)
              button.tint = Color.GREEN;
            else
              button.tint = Color.WHITE;
          }
        }
        else
        {
          // For a player who is not connected, a participant marked as exited shows "left game"; a
          // missing participant or any other case shows "disconnected".
          RealTimeMultiplayerSession.Participant participant = player.getConnection();
          if(participant == null)
            button.label = bitmapRepository.resources.getString(R.string.disconnected);
          else if(participant.exited)
            button.label = bitmapRepository.resources.getString(R.string.cap_left_game);
          else
            button.label = bitmapRepository.resources.getString(R.string.disconnected);
          button.tint = Color.RED;
        }
      }
      else
      {
        button.label = bitmapRepository.resources.getString(R.string.active);
        button.tint = Color.GREEN;
      }
    }
  }

  @Override
  public void update(float inElapsed)
  {
    super.update(inElapsed);

    elapsed += inElapsed;

    // Refresh periodically
    if(elapsed > 0.2f)
    {
      // The timer is reset to zero rather than reduced by 0.2, so there is at most one refresh per
      // update call.
      elapsed = 0.0f;
      refreshStatuses();
    }
  }

  @Override
  public void onPress(Button pressedButton)
  {
    if(pressedButton == surrenderButton)
    {
      // The local player surrenders first, then the dialog closes.
      game.player.surrender();
      close();
    }
  }

  @Override
  public void onUnusablePress(Button unusableButton)
  {
  }
}
