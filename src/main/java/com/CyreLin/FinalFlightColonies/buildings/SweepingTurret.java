/*
 * Draws a tinted "target" sprite whose size swings back and forth between a lower and an upper
 * bound, as an Effect run by the game's animation loop. The constructor and setBounds set the
 * bounds and the per-second rate, updateAnimation moves size between them, and drawBody renders
 * the single alternate frame at the current size.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TiledSurface;
import com.CyreLin.util.Vector2D;

public strictfp class SweepingTurret extends Effect
{
    private float minValue;
    private float maxValue;
    private float step;

    public SweepingTurret(Game game, Color tint, Vector2D location, float minValue, float maxValue)
    {
        super(game);
        this.location = location;
        this.size = minValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The rate is the full span per second, so one sweep takes about a second; bounds 100 and
        // 300 give step 200.
        step = this.maxValue - this.minValue;
        alternateAnimation.addFrame(new TiledSurface(game.assets.getTexture("target"), tint), 2.0f);
    }

    public void setBounds(Vector2D location, float minValue, float maxValue)
    {
        this.location = location;
        // The rate is recomputed only when the upper bound changes, and it comes back positive, so
        // the sweep restarts growing; a changed lower bound alone keeps the old rate.
        if(this.maxValue != maxValue)
            step = maxValue - minValue;

        this.minValue = minValue;
        this.maxValue = maxValue;

        if(size > this.maxValue)
            size = this.maxValue;
        if(size < this.minValue)
            size = this.minValue;
    }

    @Override
    public boolean updateAnimation(float delta)
    {
        // Bounce the size back and forth between the bounds
        if(size >= maxValue)
            step = -Math.abs(step);
        if(size <= minValue)
            step = Math.abs(step);

        size += step * delta;

        return super.updateAnimation(delta);
    }

    @Override
    public boolean hasAlternateAnimation()
    {
        return true;
    }

    @Override
    public void drawBody(Renderer renderer, float scale, boolean drawOutline, boolean drawFill, boolean drawImage, boolean scaled, boolean fogOfWar)
    {
        renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);

        if(drawFill)
            renderer.setColor(Color.WHITE.withAlpha(alpha));
        else
            renderer.setColor(Color.GRAY.withAlpha(alpha));
        renderer.translate(location);

        if(orientation != 0.0f)
            renderer.rotate(orientation);

        renderer.scale(size / scale);

        if(hasAlternateAnimation() && alternateAnimation.frameCount() > 0)
            alternateAnimation.render(renderer, (int)size);
        else
            animation.render(renderer, (int)size);

        renderer.setColor(Color.WHITE);
        renderer.setBlendMode(Renderer.BlendMode.SOLID);
    }
}
