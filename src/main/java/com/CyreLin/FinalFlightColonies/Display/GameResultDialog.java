/*
 * Builds the end-of-game popup: a win or lose title, a wrapped description chosen by the local
 * player's end reason, one stats row per player, a button that opens the upgrades screen, and a
 * wrapped line about coins earned. All content is laid out once in the constructor by stacking
 * buttons downward from the top edge with a running y value, and drawPlayerRow adds one player's
 * rows and returns the height they used. Closing the popup marks the game's results as dismissed,
 * and pressing the button launches UpgradesActivity.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.content.Intent;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.Vector2D;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

class GameResultDialog extends Popup implements Popup.Listener
{
    /**
     * Game whose local player, player list, system list, assets and renderer are read by the
     * layout and by the close and press handlers.
     */
    Game game;

    GameResultDialog(Game game, float width, float height)
    {
        super(width, height, game.assets, game.sounds, R.raw.sound_button, R.raw.sound_negative);

        this.game = game;
        Button button;
        String message;
        float top;

        // By this code, a local player marked victorious gets the win title.
        if(this.game.player.hasWon)
            title = bitmapRepository.resources.getString(R.string.win_title);
        else
            title = bitmapRepository.resources.getString(R.string.lose_title);

        // Only the four listed end reasons produce content; any other value closes the popup and
        // returns before a single button is added.
        switch(this.game.player.endReason)
        {
        default:
            close();
            return;
        case UNRECOVERABLE:
            message = bitmapRepository.resources.getString(R.string.description_lose_unrecoverable);
            break;
        case SURRENDER:
            message = bitmapRepository.resources.getString(R.string.description_surrender);
            break;
        case SURVIVE:
            message = bitmapRepository.resources.getString(R.string.description_win_survive);
            break;
        case DOMINATION:
            if(this.game.player.hasWon)
                message = bitmapRepository.resources.getString(R.string.description_win_domination);
            else
                message = bitmapRepository.resources.getString(R.string.description_lose_domination);
            break;
        }
        // Wrap limit is 80% of the popup width measured in small-font line heights; for example a
        // width of 800 with a line height of 20 gives 0.8 * 40 = 32. The same limit is reused for
        // the earnings text further down.
        float wrapLimit = 0.8f * (this.width / this.game.assets.smallFont.getLineHeight());
        LinkedList<String> lines = bitmapRepository.wrapText(bitmapRepository.smallFont, message, wrapLimit);

        // The y axis grows upward here: layout starts at the top edge (half the height), and each
        // row subtracts from top.
        top = 0.5f * this.height;

        // Leaves two and a half large-font lines below the top edge before the first description
        // line.
        top -= bitmapRepository.largeFont.getLineHeight() * 2.5f;

        for(String line : lines)
        {
            // Each wrapped description line becomes a label-only button 40% of the width left of
            // centre, left aligned, one small line height below the previous one.
            button = addButton(line, null, new Vector2D(-0.4f * this.width, top), this.game.assets.smallFont.getLineHeight());
            button.alignment = TextFont.Alignment.Left;

            top -= this.game.assets.smallFont.getLineHeight();
        }

        // One blank small-font line separates the description from the player rows.
        top -= this.game.assets.smallFont.getLineHeight();

        // Multiplayer results
        top -= drawPlayerRow(this.game.player, top);
        // The local player's row is always drawn first; the loop then adds everyone else in list
        // order while holding the lock on the players collection.
        synchronized(this.game.players)
        {
            for(Player player : this.game.players)
                if(player != this.game.player)
                    top -= drawPlayerRow(player, top);
        }

        // The upgrades button is anchored one margin above the bottom edge, so its position does
        // not depend on how many rows were drawn above it.
        button = addButton(null, null, new Vector2D(0.0f, this.height * -0.5f + bitmapRepository.margin), bitmapRepository.largeFont.getLineHeight());
        button.setIconNamed("rounded_rectangle", this);
        button.label = this.game.assets.resources.getString(R.string.view_upgrades);
        button.layout();

        // Winners see their scaled credits with the default locale's grouping separators (for
        // example 12,345); everyone else gets a fixed message. Both use the same wrap limit as the
        // description.
        if(this.game.player.hasWon)
            lines = bitmapRepository.wrapText(bitmapRepository.smallFont, String.format(Locale.getDefault(), "%s %,d %s", this.game.assets.resources.getString(R.string.you_earned), this.game.player.getScaledCredits(), this.game.assets.resources.getString(R.string.coins_for_upgrades)), wrapLimit);
        else
            lines = bitmapRepository.wrapText(bitmapRepository.smallFont, this.game.assets.resources.getString(R.string.you_didnt_earn_coins), wrapLimit);

        // The earnings block starts just above the button: its top edge (centre y plus half its
        // size) plus one line height per wrapped line. For example a button centred at -100 with
        // size 40, line height 10 and two lines gives -100 + 20 + 20 = -60.
        top = button.position.y + 0.5f * button.size + this.game.assets.smallFont.getLineHeight() * lines.size();

        // The list is reversed and drawn with top increasing, so in that example the original last
        // line lands at -60 and the original first line at -50, each centred horizontally.
        Collections.reverse(lines);
        for(String line : lines)
        {
            button = addButton(line, null, new Vector2D(0.0f, top), this.game.assets.smallFont.getLineHeight());
            top += this.game.assets.smallFont.getLineHeight();
        }
    }

    /**
     * Adds one player's rows starting at y = top and returns the vertical space used. That space
     * is always 1.1 + 1.5 = 2.6 small-font line heights whether or not a status line is drawn, so
     * every player gets the same pitch; with a line height of 20 the caller moves down 52.
     */
    private float drawPlayerRow(Player player, float top)
    {
        String text;
        Button button;
        float bottom = top;

        // Name label on the left, formatted with the US locale and tinted with the player's colour
        // made fully opaque.
        button = addButton(String.format(Locale.US, "@user_%d %s", player.playerId, player.getUserName()), null, new Vector2D(-0.4f * width, top), bitmapRepository.smallFont.getLineHeight());
        button.tint = player.color.opaque();
        button.alignment = TextFont.Alignment.Left;

        // Defeated players are reported from the counts stored when their game ended, active
        // players from their live owned-system count and ship lists; both show the game's total
        // system count.
        if(player.defeated)
        {
            text = String.format(Locale.getDefault(), "%d/%d @system   %d @colonizer   %d @tank   %d @fighter", player.gameOverSystemCount, this.game.systems.size(), player.gameOverColonizers, player.gameOverTanks, player.gameOverFighters);
            button = addButton(text, null, new Vector2D(0.4f * width, top), bitmapRepository.smallFont.getLineHeight());
            button.alignment = TextFont.Alignment.Right;
        }
        else
        {
            text = String.format(Locale.getDefault(), "%d/%d @system   %d @colonizer   %d @tank   %d @fighter", player.getOwnedSystemCount(), this.game.systems.size(), player.colonizers.size(), player.tanks.size(), player.fighters.size());
            button = addButton(text, null, new Vector2D(0.4f * width, top), bitmapRepository.smallFont.getLineHeight());
            button.alignment = TextFont.Alignment.Right;
        }

        bottom -= bitmapRepository.smallFont.getLineHeight() * 1.1f;

        // Only other players get a status line, placed 1.1 line heights below the name and
        // indented by one margin; the local player's outcome is already given by the description.
        if(player != this.game.player)
        {
            text = "";

            if(player.defeated)
            {
                // A defeated player whose end reason is none of the four cases keeps the empty
                // text, and an empty label is still added.
                switch(player.endReason)
                {
                case UNRECOVERABLE:
                    text = bitmapRepository.resources.getString(R.string.reason_lose_recover);
                    break;
                case SURRENDER:
                    text = bitmapRepository.resources.getString(R.string.reason_surrender);
                    break;
                case SURVIVE:
                    text = bitmapRepository.resources.getString(R.string.reason_win_survive);
                    break;
                case DOMINATION:
                    if(player.hasWon)
                        text = bitmapRepository.resources.getString(R.string.reason_win_domination);
                    else
                        text = bitmapRepository.resources.getString(R.string.reason_lose_domination);
                    break;
                }
            }
            else
                text = bitmapRepository.resources.getString(R.string.active);

            button = addButton(text, null, new Vector2D(-0.4f * width + bitmapRepository.margin, bottom),
                bitmapRepository.smallFont.getLineHeight());
            button.alignment = TextFont.Alignment.Left;
        }

        // Extra 1.5 line heights of spacing below every player, included in the returned height.
        bottom -= bitmapRepository.smallFont.getLineHeight() * 1.5f;

        return top - bottom;
    }

    /**
     * Flags the game's results as dismissed before the base popup runs its own close handling.
     */
    @Override public void onClose()
    {
        game.resultsDismissed = true;
        super.onClose();
    }

    /**
     * Any press starts UpgradesActivity from the renderer's activity, building the intent with
     * that activity's application context.
     */
    @Override public void onPress(Button button)
    {
        game.renderer.getActivity().startActivity(new Intent(game.renderer.getActivity().getApplicationContext(), UpgradesActivity.class));
    }

    @Override public void onUnusablePress(Button button) { }
}
