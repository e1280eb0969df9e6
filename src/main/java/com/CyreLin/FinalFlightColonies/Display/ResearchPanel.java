/*
 * Presents a two-way research choice taken from the player's build options, with each option's
 * name, wrapped description and buy button laid out in its own half of the popup. The constructor
 * builds all the buttons, then refreshButtons sets the buy labels, tints and usability from the
 * player's doctrines and minerals. update repeats that refresh about every 0.2 seconds, so prices
 * and affordability follow resource changes. onPress checks the price again, adds the chosen
 * doctrine, either starts the basic tutorial or reports research completion, and closes. Once
 * either doctrine is owned, both buy buttons are unusable and pressing them only refreshes the
 * game.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.Vector2D;

import java.util.LinkedList;
import java.util.Locale;

public class ResearchPanel extends Popup implements Popup.Listener
{
    Game currentGame;
    /**
     * Seconds since the last refreshButtons call; update compares it against 0.2 and
     * refreshButtons resets it to zero.
     */
    float elapsed;
    /**
     * Kept so refreshButtons can gray out one side's description lines once the other side's
     * doctrine is owned.
     */
    LinkedList<Popup.Button> leftDescriptionLines, rightDescriptionLines;
    Player.Persona leftTech, rightTech;
    Button leftTitle, leftBuyButton, rightTitle, rightBuyButton;

    public ResearchPanel(float width, float height, Game currentGame)
    {
        super(width, height, currentGame.assets, currentGame.sounds, R.raw.sound_button, R.raw.sound_negative);
        enabled = true;

        this.currentGame = currentGame;
        title = bitmapRepository.resources.getString(R.string.technology);

        elapsed = 0.0F;
        leftDescriptionLines = new LinkedList<Popup.Button>();
        rightDescriptionLines = new LinkedList<Popup.Button>();

        // Exactly two options are needed. With any other count the popup closes and the
        // constructor returns before the tech fields or any buttons are set.
        LinkedList<Player.Persona> buildOptions = this.currentGame.player.buildOptions(1);
        if(buildOptions.size() != 2)
        {
            close();
            return;
        }

        leftTech = buildOptions.get(0);
        rightTech = buildOptions.get(1);

        // When neither option is owned yet, the close button reference is dropped and a prompt
        // line is added near the top, so the player is pointed at the buy buttons.
        if(!this.currentGame.player.hasDoctrine(leftTech.type) && !this.currentGame.player.hasDoctrine(rightTech.type))
        {
            closeButton = null;
            addButton(bitmapRepository.resources.getString(R.string.you_must_choose_research), null,
              new Vector2D(0.0f, this.height * 0.5F - bitmapRepository.largeFont.getFontSize() * 2.0F), bitmapRepository.mediumFont.getFontSize());
        }

        // Both columns start 3.5 large-font heights below the top edge, and each description line
        // then steps down one small-font height.
        float top = (this.height * 0.5f) - (bitmapRepository.largeFont.getFontSize() * 3.5F);
        float left = this.width * -0.25F;

        leftTitle = addButton(leftTech.getName(), null,
          new Vector2D(left, top), bitmapRepository.largeFont.getFontSize());

        Popup.Button button;
        top -= bitmapRepository.largeFont.getFontSize();
        // The wrap limit is given in small-font units: 40% of the panel width divided by the font
        // size. For example, a 1000-wide panel with a 20 font allows 20 units per line.
        for(String string : bitmapRepository.wrapText(bitmapRepository.smallFont, leftTech.getDescription(), (this.width * 0.4F) / bitmapRepository.smallFont.getFontSize()))
        {
            // Description lines are left aligned from 45% left of center, so they fill the left
            // column whose title and buy button are centered at -25%.
            button = addButton(string, null, new Vector2D(this.width * -0.45F, top), bitmapRepository.smallFont.getFontSize());
            button.alignment = TextFont.Alignment.Left;
            leftDescriptionLines.add(button);
            top -= bitmapRepository.smallFont.getFontSize();
        }
        // The buy button is created without text; refreshButtons fills in the label before the
        // constructor returns.
        leftBuyButton = addButton(null, null, new Vector2D(this.width * -0.25f,
          (this.height * -0.5f) + bitmapRepository.margin), bitmapRepository.largeFont.getFontSize());
        leftBuyButton.setIconNamed("rounded_rectangle", this);

        top = (this.height * 0.5f) - (bitmapRepository.largeFont.getFontSize() * 3.5F);

        rightTitle = addButton(rightTech.getName(), null,
          new Vector2D(this.width * 0.25F, top), bitmapRepository.largeFont.getFontSize());

        top -= bitmapRepository.largeFont.getFontSize();
        for(String string : bitmapRepository.wrapText(bitmapRepository.smallFont, rightTech.getDescription(), (this.width * 0.4F) / bitmapRepository.smallFont.getFontSize()))
        {
            // Right column text starts 5% right of center, mirroring where the left column starts.
            button = addButton(string, null, new Vector2D(this.width * 0.05F, top), bitmapRepository.smallFont.getFontSize());
            button.alignment = TextFont.Alignment.Left;
            rightDescriptionLines.add(button);
            top -= bitmapRepository.smallFont.getFontSize();
        }
        rightBuyButton = addButton(null, null, new Vector2D(this.width * 0.25F,
          (this.height * -0.5F) + bitmapRepository.margin), bitmapRepository.largeFont.getFontSize());
        rightBuyButton.setIconNamed("rounded_rectangle", this);

        refreshButtons();
    }

    public void refreshButtons()
    {
        // Owning either option locks both sides: the owned side reads researched, the other side
        // reads unavailable, and the other side's title and lines turn gray.
        if(this.currentGame.player.hasDoctrine(leftTech.type) || this.currentGame.player.hasDoctrine(rightTech.type))
        {
            if(this.currentGame.player.hasDoctrine(rightTech.type))
            {
                leftTitle.tint = Color.GRAY;
                for(Button label : leftDescriptionLines)
                    label.tint = Color.GRAY;
            }
            if(this.currentGame.player.hasDoctrine(leftTech.type))
                leftBuyButton.label = bitmapRepository.resources.getString(R.string.researched);
            else
                leftBuyButton.label = bitmapRepository.resources.getString(R.string.unavailable);
            leftBuyButton.layout();
            leftBuyButton.usable = false;
        }
        else
        {
            // The price is the option's getBonus value plus the player's doctrine cost penalty for
            // that type. For example, a bonus of 150 and a penalty of 50 give a label of 200
            // minerals; with 180 minerals on hand the tint is red, and with 200 it is green.
            float leftPenalty = this.currentGame.player.getDoctrineCostPenalty(leftTech.type);
            // A zero bonus shows a plain research label and leaves the tint unchanged.
            if(leftTech.getBonus() == 0.0f)
                leftBuyButton.label = bitmapRepository.resources.getString(R.string.research);
            else
            {
                leftBuyButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int) (leftTech.getBonus() + leftPenalty));
                if(currentGame.player.spendableResources.minerals.amount >= (leftTech.getBonus() + leftPenalty))
                    leftBuyButton.tint = Color.GREEN;
                else
                    leftBuyButton.tint = Color.RED;
            }
            leftBuyButton.layout();
        }

        // Same rules as the left side, with the roles of the two options swapped.
        if(this.currentGame.player.hasDoctrine(leftTech.type) || this.currentGame.player.hasDoctrine(rightTech.type))
        {
            if(this.currentGame.player.hasDoctrine(leftTech.type))
            {
                rightTitle.tint = Color.GRAY;
                for(Button label : rightDescriptionLines)
                    label.tint = Color.GRAY;
            }
            if(this.currentGame.player.hasDoctrine(rightTech.type))
                rightBuyButton.label = bitmapRepository.resources.getString(R.string.researched);
            else
                rightBuyButton.label = bitmapRepository.resources.getString(R.string.unavailable);
            rightBuyButton.layout();
            rightBuyButton.usable = false;
        }
        else
        {
            float rightPenalty = this.currentGame.player.getDoctrineCostPenalty(rightTech.type);
            if(rightTech.getBonus() == 0.0f)
                rightBuyButton.label = bitmapRepository.resources.getString(R.string.research);
            else
            {
                rightBuyButton.label = String.format(Locale.getDefault(), "@resource_minerals %,d", (int) (rightTech.getBonus() + rightPenalty));
                if(currentGame.player.spendableResources.minerals.amount >= (rightTech.getBonus() + rightPenalty))
                    rightBuyButton.tint = Color.GREEN;
                else
                    rightBuyButton.tint = Color.RED;
            }
            rightBuyButton.layout();
        }
        // Restarting the timer makes update wait another 0.2 s before the next refresh.
        elapsed = 0.0f;
    }

    @Override public void update(float deltaTime)
    {
        super.update(deltaTime);
        elapsed += deltaTime;
        // Refreshing on a short timer keeps labels and tints in step with mineral changes without
        // relabelling every frame.
        if(elapsed > 0.2f)
            refreshButtons();
    }

    @Override public void onPress(Button button)
    {
        // Affordability is checked again here because the green or red tint only advises. A press
        // without enough minerals matches neither branch, so nothing happens and the panel stays
        // open.
        if((button == leftBuyButton) && (currentGame.player.spendableResources.minerals.amount >= leftTech.getBonus() +
          currentGame.player.getDoctrineCostPenalty(leftTech.type)))
        {
            currentGame.player.addDoctrine(leftTech.type);
            // The basic tutorial starts here only if tutorials are not suppressed, basic is not
            // completed, none is running, and under 10 s have elapsed. Otherwise research
            // completion is reported.
            // Not in BATTLE mode either: its BATTLE_BASIC tutorial is started by the player's update.
            if(!currentGame.tutorialsSuppressed && currentGame.mode != Game.GameMode.BATTLE && !currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BASIC) &&
              currentGame.player.tutorialManager == null && currentGame.elapsedTime < 10.0f)
                currentGame.player.tutorialManager = new TutorialManager(currentGame.renderer.getCanvas(), bitmapRepository, TutorialManager.TutorialMode.BASIC);
            else
                currentGame.onResearchComplete();
            // The panel closes after the doctrine is added, whichever of the two follow-ups ran.
            close();
        }
        else if((button == rightBuyButton) && (currentGame.player.spendableResources.minerals.amount >= rightTech.getBonus() +
          currentGame.player.getDoctrineCostPenalty(rightTech.type)))
        {
            currentGame.player.addDoctrine(rightTech.type);
            // Same tutorial-or-completion choice as the left branch, including the BATTLE mode
            // exclusion.
            if(!currentGame.tutorialsSuppressed && currentGame.mode != Game.GameMode.BATTLE && !currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BASIC) &&
              currentGame.player.tutorialManager == null && currentGame.elapsedTime < 10.0f)
                currentGame.player.tutorialManager = new TutorialManager(currentGame.renderer.getCanvas(), bitmapRepository, TutorialManager.TutorialMode.BASIC);
            else
                currentGame.onResearchComplete();
            close();
        }
    }

    /**
     * Reached when an unusable button, such as a buy button after a doctrine is owned, is pressed;
     * it only asks the game to refresh.
     */
    @Override public void onUnusablePress(Popup.Button button)
    {
        currentGame.refresh();
    }
}
