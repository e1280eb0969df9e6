/*
 * Popup that asks the local user to accept or decline a multiplayer Invitation. The constructor
 * stacks display-only text lines downward: wrapped explanatory text, a centered large-font line
 * taken from the invitation, and more wrapped text. It then places Accept and Decline buttons near
 * the bottom. A press on either closes the dialog and passes the choice to the GameManager
 * singleton.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.billing.GameManager;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.Vector2D;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.Iterator;

public class InvitationDialog extends Popup implements Popup.Listener
{
  private Game game;
  private Invitation invitation;

  private Popup.Button acceptButton;
  private Popup.Button declineButton;

  public InvitationDialog(Game inGame, float inWidth, float inHeight, Invitation inInvitation)
  {
    super(inWidth, inHeight, inGame.assets, inGame.sounds, R.raw.sound_button, R.raw.sound_negative);

    game = inGame;
    invitation = inInvitation;

    title = game.assets.resources.getString(R.string.multiplayer_invitation);

    TextFont font = bitmapRepository.smallFont;
    // y starts below the title area and drops one small-font line per wrapped line, so each later
    // block follows on from where the previous one ended.
    float x = inHeight * -0.5f;
    float y = inHeight * 0.3f - bitmapRepository.largeFont.getFontSize();

    // Info
    Iterator<String> it = game.assets.wrapText(font, game.assets.resources.getString(R.string.would_accept_invitation), inHeight / font.getFontSize()).iterator();

    String line;
    while(it.hasNext())
    {
      line = it.next();

      // Text lines are added as left-aligned buttons only for display; only the two buttons below
      // receive this dialog as their listener, through setIconNamed.
      addButton(line, null, new Vector2D(x, y), font.getFontSize()).alignment = TextFont.Alignment.Left;
      y -= font.getFontSize();
    }

    // One blank small-font line of space before the centered line.
    y -= font.getFontSize();
    addButton(inInvitation.d().f(), null, new Vector2D(0.0f, y), bitmapRepository.largeFont.getFontSize()).alignment = TextFont.Alignment.Center;
    // Skips the large line just added plus two small-font lines of gap before the second
    // paragraph.
    y = (float)(y - bitmapRepository.largeFont.getFontSize() - font.getFontSize() * 2.0);

    it = game.assets.wrapText(font, game.assets.resources.getString(R.string.would_accept_invitation_2), inHeight / font.getFontSize()).iterator();

    while(it.hasNext())
    {
      line = it.next();

      addButton(line, null, new Vector2D(x, y), font.getFontSize()).alignment = TextFont.Alignment.Left;
      y -= font.getFontSize();
    }

    // Accept sits left of center and Decline right, at 0.4 of the height each way, both three
    // large-font lines above the bottom edge.
    acceptButton = addButton(game.assets.resources.getString(R.string.accept), null, new Vector2D(height * -0.4f, height * -0.5f + bitmapRepository.largeFont.getFontSize() * 3.0f),
      bitmapRepository.largeFont.getFontSize());
    acceptButton.setIconNamed("rounded_rectangle", this);

    declineButton = addButton(game.assets.resources.getString(R.string.decline), null, new Vector2D(height * 0.4f, height * -0.5f + bitmapRepository.largeFont.getFontSize() * 3.0f),
      bitmapRepository.largeFont.getFontSize());
    declineButton.setIconNamed("rounded_rectangle", this);
  }

  @Override
  public void onPress(Button pressedButton)
  {
    // The dialog closes on every press, before the choice is acted on.
    close();
    if(pressedButton == acceptButton)
    {
      // The game flag is set before the accept request is made.
      game.invitationAccepted = true;
      GameManager.getInstance().acceptInvitation(invitation);
    }
    else if(pressedButton == declineButton)
      GameManager.getInstance().declineInvitation(invitation);
  }

  @Override
  public void onUnusablePress(Button unusableButton)
  {
  }
}
