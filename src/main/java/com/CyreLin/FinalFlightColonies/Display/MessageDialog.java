/*
 * Shows a popup with an icon on the left, a large title, and a message wrapped into left-aligned
 * lines, all placed once in the constructor.
 */
package com.CyreLin.FinalFlightColonies.Display;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.Vector2D;

import java.util.LinkedList;

public class MessageDialog extends Popup
{
    public MessageDialog(String title, String message, FrameAnimation icon, Game game, float width, float height)
    {
        super(width, height, game.assets, game.sounds, R.raw.sound_button, R.raw.sound_negative);

        // Positions are relative to the popup centre with y growing upward: the icon is a quarter
        // of the width in size and sits a quarter of the width left of centre, and text then
        // starts at x = 0 once xPos is advanced.
        float iconSize = this.width * 0.25f;
        float yPos = 0.5f * this.height - bitmapRepository.largeFont.getLineHeight();
        float xPos = this.width * -0.25f;
        float messageWidth = this.width * 0.4f;
        Button button;

        button = addButton(null, icon, new Vector2D(xPos, 0.0f), iconSize);
        xPos += this.width * 0.25f;

        // Title is centred midway between the text start and messageWidth; for a width of 1000,
        // xPos becomes 0 and messageWidth 400, so the title centre is x = 200.
        button = addButton(title, null, new Vector2D((xPos + messageWidth) / 2.0f, yPos),
            bitmapRepository.largeFont.getLineHeight());
        button.alignment = TextFont.Alignment.Center;

        yPos -= bitmapRepository.largeFont.getLineHeight() * 1.5f;

        TextFont font;

        font = bitmapRepository.smallFont;

        // Wrap limit counts small-font line heights across the text area, (400 - 0) / line height
        // in that example; lines are then stacked 1.2 line heights apart below the title.
        LinkedList<String> messageLines = bitmapRepository.wrapText(font, message, (messageWidth - xPos) / font.getLineHeight());

        for(String line : messageLines)
        {
            button = addButton(line, null, new Vector2D(xPos, yPos), font.getLineHeight());
            button.alignment = TextFont.Alignment.Left;
            yPos -= font.getLineHeight() * 1.2f;
        }
    }
}
