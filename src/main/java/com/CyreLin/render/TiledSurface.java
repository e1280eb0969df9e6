/*
 * Composes several TextureSets, each a unit square placed at an optional offset, into one surface.
 * The surface is drawn either tile by tile or as a single composite texture. The composite is
 * built as a BitmapRepository task: run draws every tile's source bitmap into one HIGH-size bitmap
 * and loads the result into tileSet. draw and canDraw use the composite only when a label is set
 * and the surface's on-screen width fits the HIGH bucket; otherwise they draw or check the tiles
 * one by one. bounds is recomputed on each addTile and sets both the composite's scale and where
 * it is drawn.
 */
package com.CyreLin.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.CyreLin.util.Rect2;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Iterator;
import java.util.Locale;

// Defines a surface composed of multiple tiles which can be rendered to a single bitmap for performance
public class TiledSurface implements BitmapRepository.Task
{
    // Optional color to draw the surface with
    public Color tintColor;

    // All tiles to render this surface.
    final SynchronizedLinkedList<SurfaceTile> entries;

    // Class where the rendered bitmaps are stored
    public BitmapRepository host;

    // Label to help identify the tiled surface in the rendered bitmap repository.
    protected String label;

    // The tiles used to render the surface if it has been rendered already.
    protected TextureSet tileSet;

    // Bounds covering all tiles of the surface
    final Rect2 bounds;

    /**
     * label stays null until setLabel is called, which keeps draw on the per-tile path and never
     * queues a composite.
     */
    public TiledSurface(BitmapRepository pHost)
    {
        tintColor = null;
        entries = new SynchronizedLinkedList<>();
        bounds = new Rect2();
        host = pHost;
        label = null;
    }

    /**
     * A surface of one tile at the origin, so bounds is the unit square centered on 0.
     */
    public TiledSurface(TextureSet pTileSet)
    {
        this(pTileSet.bitmapRepository);
        addTile(pTileSet, null);
        updateBounds();
    }

    public TiledSurface(TextureSet pTileSet, Color pTintColor)
    {
        this(pTileSet);
        tintColor = pTintColor;
    }

    // Label to help identify the tiled surface in the rendered bitmap repository.
    public void setLabel(String pLabel)
    {
        label = pLabel;
    }

    /**
     * Grows bounds by each tile's unit square around its offset, with y up; tiles at (0, 0) and
     * (1, 0) give left -0.5, right 1.5, bottom -0.5 and top 0.5.
     */
    private void updateBounds()
    {
        bounds.reset();

        synchronized(entries)
        {
            Iterator<SurfaceTile> iter = entries.iterator();
            while(iter.hasNext())
            {
                SurfaceTile entry = iter.next();
                if(entry.offset != null)
                {
                    if(bounds.right < entry.offset.x + 0.5f)
                        bounds.right = entry.offset.x + 0.5f;
                    if(bounds.left > entry.offset.x - 0.5f)
                        bounds.left = entry.offset.x - 0.5f;
                    if(bounds.top < entry.offset.y + 0.5f)
                        bounds.top = entry.offset.y + 0.5f;
                    if(bounds.bottom > entry.offset.y - 0.5f)
                        bounds.bottom = entry.offset.y - 0.5f;
                }
                else
                {
                    if(bounds.right < 0.5f)
                        bounds.right = 0.5f;
                    if(bounds.left > -0.5f)
                        bounds.left = -0.5f;
                    if(bounds.top < 0.5f)
                        bounds.top = 0.5f;
                    if(bounds.bottom > -0.5f)
                        bounds.bottom = -0.5f;
                }
            }
        }
    }

    public void addTile(TextureSet pTiles, Vector2D pOffset)
    {
        entries.add(new SurfaceTile(pTiles, pOffset));
        updateBounds();
    }

    /**
     * pWidth is the on-screen pixel width of one unit tile. The tint replaces the renderer color
     * for the draw, and the earlier color is put back on every path.
     */
    public void draw(Renderer pRenderer, int pWidth)
    {
        Color previousColor = null;
        if(tintColor != null)
        {
            previousColor = pRenderer.getColor();
            pRenderer.setColor(tintColor);
        }

        // Check if previously rendered
        if(label != null)
        {
            // Check if this needs a tile for the current size.
            int size = (int)(pWidth * bounds.getSize());
            // Tiles draw one by one when the surface is too wide for the HIGH bucket or no
            // composite exists yet, in which case hasTileSet queues one. For example, pWidth 100
            // and a bounds size of 3 need 300 pixels.
            if(size > BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] || !hasTileSet())
            {
                // Draw each tile
                synchronized(entries)
                {
                    Iterator<SurfaceTile> iter = entries.iterator();
                    while(iter.hasNext())
                    {
                        SurfaceTile entry = iter.next();
                        if(entry.offset != null)
                        {
                            pRenderer.pushMatrix();
                            pRenderer.translate(entry.offset);
                        }
                        // Each tile set picks its own bucket for pWidth.
                        entry.tileSet.drawForSize(pRenderer, pWidth);
                        if(entry.offset != null)
                            pRenderer.popMatrix();
                    }
                }
                if(previousColor != null)
                    pRenderer.setColor(previousColor);
                return;
            }

            // Draw the rendered bitmap
            pRenderer.pushMatrix();
            // The composite covers the bounds square, so it is centered on bounds, scaled by its
            // size, and asked for the bucket that fits the whole surface width.
            pRenderer.translate(bounds.getCenter());
            pRenderer.scale(bounds.getSize());
            boolean drawn = tileSet.drawForSize(pRenderer, size);
            if(previousColor != null)
                pRenderer.setColor(previousColor);
            pRenderer.popMatrix();

            // When the composite has no tile to draw, drawing falls through to the per-tile loop
            // below.
            if(drawn)
                return;
        }

        // Draw each tile
        synchronized(entries)
        {
            Iterator<SurfaceTile> iter = entries.iterator();
            while(iter.hasNext())
            {
                SurfaceTile entry = iter.next();
                if(entry.offset != null)
                {
                    pRenderer.pushMatrix();
                    pRenderer.translate(entry.offset);
                }
                entry.tileSet.drawForSize(pRenderer, pWidth);
                if(entry.offset != null)
                    pRenderer.popMatrix();
            }
        }
        if(previousColor != null)
            pRenderer.setColor(previousColor);
    }

    /**
     * True when the composite can serve this width. Otherwise true only when every tile set holds
     * a loaded texture in the exact bucket for pWidth, so a surface with no tiles returns true.
     */
    public boolean canDraw(int pWidth)
    {
        // Check if it is rendered
        if(label != null)
        {
            // Check if this needs a tile for the current size.
            int size = (int)(pWidth * bounds.getSize());
            if(size <= BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] && tileSet != null && tileSet.hasTileFor(pWidth))
                return true;
        }

        // Check each tile
        synchronized(entries)
        {
            Iterator<SurfaceTile> iter = entries.iterator();
            while(iter.hasNext())
                if(!iter.next().tileSet.hasTileFor(pWidth))
                    return false;
        }
        return true;
    }

    /**
     * Each call made while no composite exists queues this surface for rendering again.
     */
    protected boolean hasTileSet()
    {
        boolean result;

        if(tileSet != null)
            result = true;
        else
        {
            host.queueTask(this);
            result = false;
        }
        return result;
    }

    /**
     * Returns false and unlocks the pooled bitmap if any tile lacks a texture, a resource index or
     * a loadable bitmap; tileSet is then not set, so the next draw queues the task again.
     */
    @Override public boolean run()
    {
        Log.d("Surface", "Rendering " + label);
        boolean result;
        BitmapRepository.PooledBitmap bitmap = host.obtainBitmap(BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()],
          BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()], label);

        if(bitmap == null)
        {
            Log.e("Surface", "Could not get a bitmap");
            result = false;
        }
        else
        {
            Canvas canvas = new Canvas(bitmap.bitmap);
            // Pixels per tile unit are the HIGH side divided by the bounds size; a side S over a
            // size of 2 gives S/2 per tile.
            float scaleFactor = BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] / bounds.getSize();

            Vector2D tempVector = new Vector2D();
            Vector2D origin = bounds.getCenter();
            float halfTile = scaleFactor * 0.5f;
            Bitmap tempBitmap;
            int halfSize = BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] / 2;
            int index = 0;
            // Source tiles come from the bucket matching one tile's pixel width, using
            // TextureSet's fallback to its highest set bucket.
            BitmapRepository.SizeBucket sizeBucket = BitmapRepository.sizeBucketFor((int)scaleFactor);
            Texture texture;
            int resourceId;

            // Draw each tile
            synchronized(entries)
            {
                Iterator<SurfaceTile> iter = entries.iterator();
                while(iter.hasNext())
                {
                    SurfaceTile entry = iter.next();
                    index++;

                    // Find texture for desired size
                    texture = entry.tileSet.getTile(sizeBucket);

                    // Load bitmap for the tile
                    if(texture == null)
                    {
                        bitmap.unlock();
                        Log.e("Surface", "Could not find tile texture to render");
                        return false;
                    }
                    // A resource index of 0 means the texture has no source to load.
                    resourceId = texture.getIndex();
                    if(resourceId == 0)
                    {
                        bitmap.unlock();
                        Log.e("Surface", "Could not find tile resource to render");
                        return false;
                    }

                    tempBitmap = host.loadTempBitmap(resourceId, label + String.format(Locale.US, " tile %d", index));
                    if(tempBitmap == null)
                    {
                        bitmap.unlock();
                        Log.e("Surface", "Could not load temp tile resource to render");
                        return false;
                    }
                    if(entry.offset != null)
                        tempVector.copyFrom(entry.offset);
                    else
                        tempVector.reset();
                    // The offset is made relative to the bounds center and turned into pixels
                    // before it is placed on the canvas.
                    tempVector.subtract(origin);
                    tempVector.scale(scaleFactor);

                    // Pixel rectangle around the bitmap center, with y flipped because canvas rows
                    // grow downward. With side S, center (0.5, 0) and size 2, a tile at (1, 0)
                    // maps to left S/2, right S, top S/4 and bottom 3S/4.
                    int left = (int)(tempVector.x - halfTile) + halfSize;
                    int right = (int)(tempVector.x + halfTile) + halfSize;
                    int top = halfSize - (int)(tempVector.y + halfTile);
                    int bottom = halfSize - (int)(tempVector.y - halfTile);

                    canvas.drawBitmap(tempBitmap, null, new Rect(left, top, right, bottom), null);
                    // Each temporary source bitmap is released right after it is drawn.
                    host.releaseTempBitmap(tempBitmap);
                }
            }

            // Once loadTexture returns a set, hasTileSet stops queueing further renders.
            tileSet = host.loadTexture(label, bitmap.bitmap);
            result = true;
        }
        return result;
    }

    /**
     * Pairs a tile set with its center in tile units; a null offset means the origin.
     */
    protected class SurfaceTile
    {
        public TextureSet tileSet;
        public Vector2D offset;

        SurfaceTile(TextureSet pTileSet, Vector2D pOffset)
        {
            tileSet = pTileSet;
            offset = pOffset;
        }
    }
}
