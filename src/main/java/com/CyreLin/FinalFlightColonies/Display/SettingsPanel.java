/*
 * Builds a settings popup with music and sound volume steppers in the left half and four tutorial
 * toggle buttons in the right half. The constructor lays out every button, then refreshButtons
 * works out arrow usability, two-digit volume labels and enable or disable captions. It takes
 * these from the renderer's volumes and the persistent player's tutorial flags. onPress applies
 * the change for whichever button was hit, stepping a volume by tenths or flipping a tutorial
 * flag. It then always calls refreshButtons so the display matches the new state.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

class SettingsPanel extends Popup implements Popup.Listener
{
    /**
     * Source of the music volume and of the sound player whose volume this panel reads and sets.
     */
    private MainRenderer mainRenderer;
    private Game currentGame;
    /**
     * Kept as fields so refreshButtons can relabel them and onPress can tell which control was hit
     * by comparing identity.
     */
    private Button musicDown, musicLabel, musicUp, soundDown, soundLabel, soundUp, basicTutorialButton;
    private Button fleetTutorialButton, colonizerTutorialButton, battleTutorialButton;

    SettingsPanel(float width, float height, MainRenderer mainRenderer, Game currentGame)
    {
        super(width, height, currentGame.assets, currentGame.sounds, R.raw.sound_button, R.raw.sound_negative);
        title = currentGame.assets.resources.getString(R.string.settings);
        this.mainRenderer = mainRenderer;
        this.currentGame = currentGame;

        TextFont bodyFont = bitmapRepository.smallFont;
        // The margin doubles as the spacing unit and as the size of the arrow icons.
        float leftIndent, top, padding = bitmapRepository.margin;

        // measureWidth is multiplied by the font size below, so the wider of the two row captions,
        // in pixels, sets where the arrows start on both rows.
        float leftWidth = bodyFont.measureWidth(currentGame.assets.resources.getString(R.string.music));
        float rightWidth = bodyFont.measureWidth(currentGame.assets.resources.getString(R.string.sound));
        leftWidth = (leftWidth > rightWidth ? leftWidth * bodyFont.getFontSize() : rightWidth * bodyFont.getFontSize());
        // The volume block is the caption width plus padding on each side plus two font sizes for
        // the value label. For example, padding 10, caption width 60 and font 20 give 120; in a
        // 1000-wide panel, centering that on -250 puts leftIndent at -310.
        float totalWidth = (padding * 2.0F) + leftWidth + (bodyFont.getFontSize() * 2.0F);
        top = (this.height * 0.5f) - (bitmapRepository.largeFont.getFontSize() * 3.0F);

        // Music/Sounds
        leftIndent = (this.width * -0.25f) - (totalWidth * 0.5f);
        // The header starts at leftIndent but is later moved to the value label's x, so it sits
        // above the numbers.
        Button volButton = addButton(bitmapRepository.resources.getString(R.string.volume), null,
          new Vector2D(leftIndent, top), bodyFont.getFontSize());
        top -= padding;

        // Music
        addButton(currentGame.assets.resources.getString(R.string.music), null,
          new Vector2D(leftIndent, top), bodyFont.getFontSize()).alignment = TextFont.Alignment.Left;
        // The down arrow sits one padding past the widest caption, the value label two font sizes
        // further on, and the up arrow one padding beyond that.
        float indent = padding + leftWidth + leftIndent;
        musicDown = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_volume_down")),
          new Vector2D(indent, top), padding);
        musicDown.setDefaultIcon(this);
        indent += (bodyFont.getFontSize() * 2.0F);
        // Aligns the volume header with the column of value labels.
        volButton.position.x = indent;
        musicLabel = addButton(null, null, new Vector2D(indent, top), bodyFont.getFontSize());
        indent += padding;
        musicUp = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_volume_up")),
          new Vector2D(indent, top), padding);
        musicUp.setDefaultIcon(this);
        // The music and sound rows are 1.2 paddings apart.
        top -= padding * 1.2F;

        // Sounds
        addButton(currentGame.assets.resources.getString(R.string.sound), null,
          new Vector2D(leftIndent, top), bodyFont.getFontSize()).alignment = TextFont.Alignment.Left;
        // Recomputed from the same terms, so the sound row's controls line up under the music
        // row's.
        indent = leftWidth + padding + leftIndent;
        soundDown = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_volume_down")),
          new Vector2D(indent, top), padding);
        soundDown.setDefaultIcon(this);
        indent += (bodyFont.getFontSize() * 2.0F);
        soundLabel = addButton(null, null, new Vector2D(indent, top), bodyFont.getFontSize());
        indent += padding;
        soundUp = addButton(null, new FrameAnimation(bitmapRepository.getTexture("icon_volume_up")),
          new Vector2D(indent, top), padding);
        soundUp.setDefaultIcon(this);

        // Tutorial settings
        indent = this.width * 0.25f;
        top = (this.height * 0.5f) - (bitmapRepository.largeFont.getFontSize() * 3.0F);
        // Created without text; refreshButtons supplies the caption.
        basicTutorialButton = addButton(null, null, new Vector2D(indent, top), bitmapRepository.largeFont.getFontSize());
        basicTutorialButton.setIconNamed("rounded_rectangle", this);
        top -= (bitmapRepository.largeFont.getFontSize() * 1.5F);
        fleetTutorialButton = addButton(null, null, new Vector2D(indent, top), bitmapRepository.largeFont.getFontSize());
        fleetTutorialButton.setIconNamed("rounded_rectangle", this);
        top -= (bitmapRepository.largeFont.getFontSize() * 1.5F);
        colonizerTutorialButton = addButton(null, null, new Vector2D(indent, top), bitmapRepository.largeFont.getFontSize());
        colonizerTutorialButton.setIconNamed("rounded_rectangle", this);
        top -= (bitmapRepository.largeFont.getFontSize() * 1.5F);
        battleTutorialButton = addButton(null, null, new Vector2D(indent, top), bitmapRepository.largeFont.getFontSize());
        battleTutorialButton.setIconNamed("rounded_rectangle", this);
        top -= (bitmapRepository.largeFont.getFontSize() * 1.5F);

        refreshButtons();
    }

    private void refreshButtons()
    {
        // Usability keeps each volume within 0 to 1: up is disabled at 1 and down at 0.
        musicUp.usable = mainRenderer.musicVolume < 1.0F;
        musicDown.usable = mainRenderer.musicVolume > 0.0F;
        soundUp.usable = mainRenderer.sounds.getVolume() < 1.0F;
        soundDown.usable = mainRenderer.sounds.getVolume() > 0.0F;

        // Labels show the volume times ten, truncated and zero padded; for example, 0.7 gives "07"
        // and 1.0 gives "10".
        musicLabel.label = String.format(Locale.getDefault(), "%02d", (int) (mainRenderer.musicVolume * 10.0F));
        soundLabel.label = String.format(Locale.getDefault(), "%02d", (int) (mainRenderer.sounds.getVolume() * 10.0F));

        // Each caption names the action a press will take: enable when the mode is disabled,
        // disable otherwise.
        if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BASIC))
            basicTutorialButton.label = bitmapRepository.resources.getString(R.string.enable_basic_tutorial);
        else
            basicTutorialButton.label = bitmapRepository.resources.getString(R.string.disable_basic_tutorial);
        // The icon is applied again after each caption change, as in the constructor, where it was
        // set before any caption existed.
        basicTutorialButton.setIconNamed("rounded_rectangle", this);
        if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.FLEET))
            fleetTutorialButton.label = bitmapRepository.resources.getString(R.string.enable_fleet_tutorial);
        else
            fleetTutorialButton.label = bitmapRepository.resources.getString(R.string.disable_fleet_tutorial);
        fleetTutorialButton.setIconNamed("rounded_rectangle", this);
        if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.COLONIZER))
            colonizerTutorialButton.label = bitmapRepository.resources.getString(R.string.enable_colonizer_tutorial);
        else
            colonizerTutorialButton.label = bitmapRepository.resources.getString(R.string.disable_colonizer_tutorial);
        colonizerTutorialButton.setIconNamed("rounded_rectangle", this);
        if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BATTLE_BASIC))
            battleTutorialButton.label = bitmapRepository.resources.getString(R.string.enable_battle_tutorial);
        else
            battleTutorialButton.label = bitmapRepository.resources.getString(R.string.disable_battle_tutorial);
        battleTutorialButton.setIconNamed("rounded_rectangle", this);
    }

    @Override public void onPress(Button button)
    {
        // Steps snap to tenths: truncate volume times ten, add or subtract one, then divide by
        // ten. For example, 0.45 goes up to 4+1, giving 0.5, and goes down to 4-1, giving 0.3.
        if(button == musicUp)
            mainRenderer.setMusicVolume(((int) (mainRenderer.musicVolume * 10.0F) + 1) / 10.0F);
        else if(button == musicDown)
            mainRenderer.setMusicVolume(((int) (mainRenderer.musicVolume * 10.0F) - 1) / 10.0F);
        else if(button == soundUp)
            mainRenderer.sounds.setVolume(((int) (mainRenderer.sounds.getVolume() * 10.0F) + 1) / 10.0F);
        else if(button == soundDown)
            mainRenderer.sounds.setVolume(((int) (mainRenderer.sounds.getVolume() * 10.0F) - 1) / 10.0F);
        else if(button == basicTutorialButton)
        {
            // Enabling the basic tutorial starts it at once only early in a game, with fewer than
            // three fleets and no owned systems; otherwise a message says a restart is needed.
            if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BASIC))
            {
                currentGame.player.persistentPlayer.enableTutorial(TutorialManager.TutorialMode.BASIC);
                if(currentGame.player.ownedFleets.size() < 3 && currentGame.player.getOwnedSystemCount() == 0)
                    currentGame.player.tutorialManager = new TutorialManager(currentGame.renderer.getCanvas(), bitmapRepository, TutorialManager.TutorialMode.BASIC);
                else
                    currentGame.renderer.showMessage(bitmapRepository.resources.getString(R.string.tutorial_restart_needed));
            }
            else
            {
                // Disabling removes the running tutorial only if it is this same mode; a tutorial
                // of a different mode keeps running.
                currentGame.player.persistentPlayer.disableTutorial(TutorialManager.TutorialMode.BASIC);
                if(currentGame.player != null && currentGame.player.tutorialManager != null &&
                  currentGame.player.tutorialManager.getMode() == TutorialManager.TutorialMode.BASIC)
                {
                    currentGame.player.tutorialManager = null;
                    currentGame.renderer.showMessage(bitmapRepository.resources.getString(R.string.tutorial_cleared));
                }
            }
        }
        else if(button == fleetTutorialButton)
        {
            // Enabling the fleet, colonizer or battle tutorial only sets the flag; unlike the
            // basic one, nothing starts here.
            if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.FLEET))
                currentGame.player.persistentPlayer.enableTutorial(TutorialManager.TutorialMode.FLEET);
            else
            {
                currentGame.player.persistentPlayer.disableTutorial(TutorialManager.TutorialMode.FLEET);
                if(currentGame.player != null && currentGame.player.tutorialManager != null &&
                  currentGame.player.tutorialManager.getMode() == TutorialManager.TutorialMode.FLEET)
                {
                    currentGame.player.tutorialManager = null;
                    currentGame.renderer.showMessage(bitmapRepository.resources.getString(R.string.tutorial_cleared));
                }
            }
        }
        else if(button == colonizerTutorialButton)
        {
            if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.COLONIZER))
                currentGame.player.persistentPlayer.enableTutorial(TutorialManager.TutorialMode.COLONIZER);
            else
            {
                currentGame.player.persistentPlayer.disableTutorial(TutorialManager.TutorialMode.COLONIZER);
                if(currentGame.player != null && currentGame.player.tutorialManager != null &&
                  currentGame.player.tutorialManager.getMode() == TutorialManager.TutorialMode.COLONIZER)
                {
                    currentGame.player.tutorialManager = null;
                    currentGame.renderer.showMessage(bitmapRepository.resources.getString(R.string.tutorial_cleared));
                }
            }
        }
        else if(button == battleTutorialButton)
        {
            if(currentGame.player.persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BATTLE_BASIC))
                currentGame.player.persistentPlayer.enableTutorial(TutorialManager.TutorialMode.BATTLE_BASIC);
            else
            {
                currentGame.player.persistentPlayer.disableTutorial(TutorialManager.TutorialMode.BATTLE_BASIC);
                if(currentGame.player != null && currentGame.player.tutorialManager != null &&
                  currentGame.player.tutorialManager.getMode() == TutorialManager.TutorialMode.BATTLE_BASIC)
                {
                    currentGame.player.tutorialManager = null;
                    currentGame.renderer.showMessage(bitmapRepository.resources.getString(R.string.tutorial_cleared));
                }
            }
        }
        // Runs after every press, including presses that match no button, so labels and arrow
        // states reflect the new volumes and flags.
        refreshButtons();
    }
    
    /**
     * Presses on unusable buttons, such as an arrow at a volume limit, change nothing.
     */
    @Override public void onUnusablePress(Button button)
    {

    }
}
