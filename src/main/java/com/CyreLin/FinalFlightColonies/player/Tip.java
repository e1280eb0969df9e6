/*
 * Builds a hint panel sized from the screen. The constructor picks a title and a text resource by
 * tip type, wraps that text with the small font, and adds each wrapped line as its own entry,
 * stacked down the panel.
 */
package com.CyreLin.FinalFlightColonies.player;

import android.content.Context;
import android.content.res.Resources;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.render.Popup;
import com.CyreLin.util.Vector2D;

/**
 * A hint shown once: the local player's activeTip is shown by the screen, and when it is closed
 * its type joins the player's shownTips, so the same tip never comes again.
 */
public class Tip extends Popup
{
    public enum Type
    {
        COLONIZER
    }

    public final Type type;

    /**
     * The panel takes 60% of the screen's width and 40% of its height; the text is wrapped to 90%
     * of the panel's width.
     */
    public Tip(Context context, BitmapRepository assets, Type type)
    {
        super(context.getResources().getDisplayMetrics().widthPixels * 0.6f,
          context.getResources().getDisplayMetrics().heightPixels * 0.4f, assets, null, 0, 0);
        this.type = type;

        Resources resources = context.getResources();
        int text;
        // The default label shares the COLONIZER branch, so text is assigned on every path, as
        // Java requires before it is used below.
        switch(type)
        {
            default:
            case COLONIZER:
                title = resources.getString(R.string.colonizer);
                text = R.string.tip_colonizer;
                break;
        }

        float fontSize = bitmapRepository.smallFont.getFontSize();
        // The first line sits at half the panel's height less 2.5 large-font sizes, and each line
        // is 1.25 small-font sizes below the one before; with a 20-pixel small font, the lines sit
        // 25 pixels apart.
        float top = height * 0.5f - bitmapRepository.largeFont.getFontSize() * 2.5f;
        for(String line : bitmapRepository.wrapText(bitmapRepository.smallFont, resources.getString(text), 0.9f * width / fontSize))
        {
            addButton(line, null, new Vector2D(0.0f, top), fontSize);
            top -= fontSize * 1.25f;
        }
    }
}
