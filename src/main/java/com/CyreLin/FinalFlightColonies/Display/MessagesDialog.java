/*
 * Scrollable popup of quick chat messages; pressing one sends its label through the local player
 * and closes the dialog. The list is built in order: preset strings, a line for each structure
 * type the player owns at least one of, and one upgrade summary line. Each message becomes a
 * centered medium-font button, with rows spaced 1.5 font sizes apart.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.billing.GameManager;
import com.CyreLin.render.Popup;
import com.CyreLin.util.Vector2D;

import java.util.Collections;
import java.util.LinkedList;

class MessagesDialog extends Popup implements Popup.Listener
{
  private Player player;

  MessagesDialog(Game game, float inWidth, float inHeight)
  {
    super(inWidth, inHeight, game.assets, game.sounds, R.raw.sound_button, R.raw.sound_negative);

    scrollable = true;

    title = game.assets.resources.getString(R.string.send_messages);

    player = game.player;

    LinkedList<String> messages = new LinkedList<String>();

    // Add preset messages
    Collections.addAll(messages, game.assets.resources.getStringArray(R.array.multiplayer_messages));

    // Add contextual messages
    int defensePylons = 0;
    int shipYards = 0;

    // Only counts ship yards and defense pylons; other structure subtypes fall through the switch
    // unchanged.
    for(Structure planet : player.ownedStructures)
    {
      switch(planet.subType)
      {
        case SHIP_YARD:
          ++shipYards;
          break;
        case DEFENSE_PYLON:
          ++defensePylons;
          break;
      }
    }

    if(shipYards > 0)
      messages.add(game.assets.resources.getString(R.string.built_ship_yard));

    if(defensePylons > 0)
      messages.add(game.assets.resources.getString(R.string.built_defense_pylons));

    // Add upgrade messages
    UpgradeManager manager = new UpgradeManager(GameManager.getInstance().getSyncDirectory());

    // Active upgrades become space-separated icon tokens, with a space before each token after the
    // first. For example, active INITIAL_MINERALS and FORTIFY_HULLS give "@resource_minerals
    // @hull".
    String upgradesText = "";
    for(UpgradeManager.Upgrade upgrade : UpgradeManager.Upgrade.values())
    {
      if(manager.isActive(upgrade))
      {
        if(upgradesText.length() > 0)
          upgradesText += " ";

        switch(upgrade)
        {
          case INITIAL_MINERALS:
            upgradesText += "@resource_minerals";
            break;
          case INITIAL_COLONIZER:
            upgradesText += "@colonizer";
            break;
          case FORTIFY_HULLS:
            upgradesText += "@hull";
            break;
          case FORTIFY_SHIELDS:
            upgradesText += "@shield";
            break;
          case INCREASE_SHIP_BUILD_SPEED:
            upgradesText += "@ship_yard";
            break;
          case UPGRADE_DEFENSE_PYLON_WEAPONS:
            upgradesText += "@defense_pylon";
            break;
        }
      }
    }

    // The prefix string is joined directly to the tokens with no separator added here.
    if(upgradesText.length() == 0)
      messages.add(bitmapRepository.resources.getString(R.string.no_upgrades));
    else
      messages.add(bitmapRepository.resources.getString(R.string.my_upgrades) + upgradesText);

    // Add buttons
    Popup.Button button;
    float x = 0.0f; // Centered
    // The first row sits four large-font lines below the top edge.
    float y = height * 0.5f - bitmapRepository.largeFont.getFontSize() * 4.0f;

    for(String message : messages)
    {
      button = addButton(message, null, new Vector2D(x, y), bitmapRepository.mediumFont.getFontSize());
      button.layout();
      // Every message button gets this dialog as listener, so any row reaches onPress.
      button.setListener(this);
      y -= bitmapRepository.mediumFont.getFontSize() * 1.5f;
    }
  }

  @Override
  public void onPress(Popup.Button pressedButton)
  {
    // The exact displayed label is sent, including any @ tokens.
    player.sendText(pressedButton.label);
    close();
  }

  @Override
  public void onUnusablePress(Popup.Button unusableButton)
  {
  }
}
