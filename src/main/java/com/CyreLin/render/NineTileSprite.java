/*
 * Draws a rectangle from nine textures: four corners of fixed size, four edges stretched along one
 * axis and a center stretched both ways. The constructor fetches the nine pieces into entries, and
 * layout sets the corner size, inner spans and bounds that both draw and run read. run bakes all
 * nine pieces into one square pooled bitmap and stores the result as tileSet. draw then uses that
 * single texture when it exists and the requested size fits, and otherwise draws the nine pieces
 * one by one with push/translate/scale/pop around each.
 */
package com.CyreLin.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.CyreLin.util.Vector2D;

import java.util.Locale;

public class NineTileSprite extends TiledSurface
{
  /**
   * Set only by layout, together with the two inner spans below; every piece's center and extent
   * in draw and run is computed from these three values.
   */
  private float cornerSize;
  private float innerWidth;
  private float innerHeight;

  /**
   * Texture names end in _column_row, each running 0 to 2 with row 0 at the top. They are stored
   * row by row, so entries index 0 is top-left and index 8 is bottom-right, the order draw and run
   * depend on.
   */
  public NineTileSprite(BitmapRepository host, String tileNameBase, float width, float height, float cornerSize)
  {
    super(host);
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_0_0"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_1_0"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_2_0"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_0_1"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_1_1"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_2_1"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_0_2"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_1_2"), null));
    entries.add(new SurfaceTile(host.getTexture(tileNameBase + "_2_2"), null));

    layout(width, height, cornerSize);
  }

  /**
   * cornerSize is the side of each corner, and the inner span is what the edges and center
   * cover. Width 10 with cornerSize 2 gives innerWidth 6, bounds from -5 to 5, and corner centers
   * at ±4, so each corner spans 3 to 5 and meets the edge. A cornerSize above half the width or
   * height makes the inner size negative.
   */
  public void layout(float width, float height, float cornerSize)
  {
    this.cornerSize = cornerSize;
    innerWidth = width - (cornerSize * 2f);
    innerHeight = height - (cornerSize * 2f);

    bounds.bottom = -.5f * height;
    bounds.top = .5f * height;
    bounds.left = -.5f * width;
    bounds.right = .5f * width;
  }

  @Override
  public void draw(Renderer renderer, int size)
  {
    // The tintColor replaces the renderer color for the whole draw and is restored on both exit
    // paths below.
    Color originalColor = null;
    if(tintColor != null) // Apply tintColor
    {
      originalColor = renderer.getColor();
      renderer.setColor(tintColor);
    }

    // The baked texture is used only when a label is set, run has produced a tile set, and the
    // requested size is no larger than the HIGH bucket's pixel size; anything larger draws the
    // nine pieces instead.
    if(label != null && size <= BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] && hasTileSet())
    {
      renderer.pushMatrix();
      renderer.translate(bounds.getCenter());
      renderer.scale(bounds.getSize());
      boolean success = tileSet.drawForSize(renderer, size);

      // When the baked draw fails, the tint stays applied and control falls through to the
      // nine-piece path, which restores the color at its end.
      if(success)
      {
        if(originalColor != null)
          renderer.setColor(originalColor);
      }

      renderer.popMatrix();

      if(success)
        return;
    }

    // Top Left
    renderer.pushMatrix();
    // Each tile is placed by its center: corners sit (innerWidth + cornerSize) / 2 from the middle, and
    // the scale sets the tile's extent.
    renderer.translate(-((innerWidth + cornerSize) / 2f), (innerHeight + cornerSize) / 2f);
    renderer.scale(cornerSize);
    // The size passed on is the requested size times the piece's larger side, so each piece picks
    // detail for its own drawn extent: size 200 with cornerSize 0.5 asks for 100.
    entries.get(0).tileSet.drawForSize(renderer, (int)(size * cornerSize));
    renderer.popMatrix();

    // Top Center
    renderer.pushMatrix();
    renderer.translate(0f, (innerHeight + cornerSize) / 2f);
    // Edges keep cornerSize across and stretch over the inner span along their length; only the
    // corners keep their aspect.
    renderer.scale(innerWidth, cornerSize);
    entries.get(1).tileSet.drawForSize(renderer, (int)(size * Math.max(cornerSize, innerWidth)));
    renderer.popMatrix();

    // Top Right
    renderer.pushMatrix();
    renderer.translate((innerWidth + cornerSize) / 2f, (innerHeight + cornerSize) / 2f);
    renderer.scale(cornerSize, cornerSize);
    entries.get(2).tileSet.drawForSize(renderer, (int)(size * cornerSize));
    renderer.popMatrix();

    // Middle Left
    renderer.pushMatrix();
    renderer.translate(-((innerWidth + cornerSize) / 2f), 0f);
    renderer.scale(cornerSize, innerHeight);
    entries.get(3).tileSet.drawForSize(renderer, (int)(size * Math.max(cornerSize, innerHeight)));
    renderer.popMatrix();

    // Middle Center
    renderer.pushMatrix();
    renderer.translate(0f, 0f);
    renderer.scale(innerWidth, innerHeight);
    // The center stretches both ways and asks for the larger of its two spans, so a wide, flat
    // center still requests enough detail for its width.
    entries.get(4).tileSet.drawForSize(renderer, (int)(size * Math.max(innerWidth, innerHeight)));
    renderer.popMatrix();

    // Middle Right
    renderer.pushMatrix();
    renderer.translate((innerWidth + cornerSize) / 2f, 0f);
    renderer.scale(cornerSize, innerHeight);
    entries.get(5).tileSet.drawForSize(renderer, (int)(size * Math.max(cornerSize, innerHeight)));
    renderer.popMatrix();

    // Bottom Left
    renderer.pushMatrix();
    renderer.translate(-((innerWidth + cornerSize) / 2f), -((innerHeight + cornerSize) / 2f));
    renderer.scale(cornerSize, cornerSize);
    entries.get(6).tileSet.drawForSize(renderer, (int)(size * cornerSize));
    renderer.popMatrix();

    // Bottom Center
    renderer.pushMatrix();
    renderer.translate(0f, -((innerHeight + cornerSize) / 2f));
    renderer.scale(innerWidth, cornerSize);
    entries.get(7).tileSet.drawForSize(renderer, (int)(size * Math.max(cornerSize, innerWidth)));
    renderer.popMatrix();

    // Bottom Right
    renderer.pushMatrix();
    renderer.translate((innerWidth + cornerSize) / 2f, -((innerHeight + cornerSize) / 2f));
    renderer.scale(cornerSize, cornerSize);
    entries.get(8).tileSet.drawForSize(renderer, (int)(size * cornerSize));
    renderer.popMatrix();

    if(originalColor != null)
      renderer.setColor(originalColor);
  }

  /**
   * Paints one piece into the bake canvas. It fetches the piece's texture for the bucket, uses
   * that texture's index as the resource for a temporary bitmap named after the label and piece
   * number, then stretches the bitmap over the pixel rectangle that matches the piece's
   * sprite-space center and size. Each missing step logs and returns false before anything is
   * drawn.
   */
  private boolean drawTile(SurfaceTile toDraw, int index, float x, float y, float width, float height, Canvas canvas, BitmapRepository.SizeBucket targetSize)
  {
    Texture texture = toDraw.tileSet.getTile(targetSize);

    if(texture == null)
    {
      Log.e("SurfaceNine", "Could not find tile texture to render");
      return false;
    }

    int targetResource = texture.getIndex();

    if(targetResource == 0)
    {
      Log.e("SurfaceNine", "Could not find tile resource to render");
      return false;
    }

    Bitmap bitmap = host.loadTempBitmap(targetResource, label + String.format(Locale.US, " tile %d",
      index));

    if(bitmap == null)
    {
      Log.e("SurfaceNine", "Could not load temp tile resource to render");
      return false;
    }

    // Pixels per sprite unit. Example: with HIGH at 256 and bounds.getSize() at 10 the factor is
    // 25.6, so a corner centered at x -4 and 2 wide gets left (int)(-128.0)+128 = 0 and right
    // (int)(-76.8)+128 = 52.
    float sizeFactor = BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] / bounds.getSize();

    Vector2D offset = new Vector2D(x, y);
    int half = BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] / 2;
    offset.scale(sizeFactor);
    int left = (int)(offset.x - (.5f * sizeFactor * width)) + half;
    int right = (int)(offset.x + (.5f * sizeFactor * width)) + half;
    // Sprite y grows upward and canvas y grows downward, so top comes from the piece's upper edge
    // subtracted from the bitmap center: a piece centered at y 4 and 2 high gives top 128 - 128 =
    // 0 in the example above.
    int top = half - (int)(offset.y + (.5f * sizeFactor * height));
    int bottom = half - (int)(offset.y - (.5f * sizeFactor * height));

    canvas.drawBitmap(bitmap, null, new Rect(left, top, right, bottom), null);

    // The temporary bitmap is needed only for this one drawBitmap call and is handed back right
    // after.
    host.releaseTempBitmap(bitmap);

    return true;
  }

  /**
   * Bakes the nine pieces into one HIGH-by-HIGH pooled bitmap, using the same centers and spans as
   * draw, so later draws can take the single-texture path. It returns false at the first piece
   * that cannot be drawn.
   */
  @Override
  public boolean run()
  {
    BitmapRepository.PooledBitmap bitmap = host.obtainBitmap(BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()],
      BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()], label);

    if(bitmap == null)
    {
      Log.e("SurfaceNine", "Could not get a bitmap");
      return false;
    }

    Paint paint = new Paint();
    Canvas canvas = new Canvas(bitmap.bitmap);

    // One detail bucket is chosen for every piece from the bake's pixels per sprite unit, for
    // example 256 / 10 = 25.
    BitmapRepository.SizeBucket bucket = BitmapRepository.sizeBucketFor((int)(BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()]
      / bounds.getSize()));

    // Top Left
    if(!drawTile(entries.get(0), 1, (innerWidth + cornerSize) / -2f, (innerHeight + cornerSize) / 2f,
      cornerSize, cornerSize, canvas, bucket))
    {
      // Each failed piece unlocks the pooled bitmap and returns, leaving tileSet as it was, so
      // draw keeps using the nine separate pieces.
      bitmap.unlock();
      return false;
    }

    // Top Center
    if(!drawTile(entries.get(1), 2, 0f, (innerHeight + cornerSize) / 2f, innerWidth, cornerSize, canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Top Right
    if(!drawTile(entries.get(2), 3, (innerWidth + cornerSize) / 2f, (innerHeight + cornerSize) / 2f, cornerSize, cornerSize,
      canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Middle Left
    if(!drawTile(entries.get(3), 4, (innerWidth + cornerSize) / -2f, 0f, cornerSize, innerHeight, canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Middle Center
    if(!drawTile(entries.get(4), 5, 0f, 0f, innerWidth, innerHeight, canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Middle Right
    if(!drawTile(entries.get(5), 6, (innerWidth + cornerSize) / 2f, 0f, cornerSize, innerHeight, canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Bottom Left
    if(!drawTile(entries.get(6), 7, (innerWidth + cornerSize) / -2f, (innerHeight + cornerSize) / -2f, cornerSize, cornerSize,
      canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Bottom Center
    if(!drawTile(entries.get(7), 8, 0f, (innerHeight + cornerSize) / -2f, innerWidth, cornerSize, canvas,
      bucket))
    {
      bitmap.unlock();
      return false;
    }

    // Bottom Right
    if(!drawTile(entries.get(8), 8, (innerWidth + cornerSize) / 2f, (innerHeight + cornerSize) / -2f, cornerSize, cornerSize,
      canvas, bucket))
    {
      bitmap.unlock();
      return false;
    }

    // tileSet changes only here, after all nine pieces are painted.
    tileSet = host.loadTexture(label, bitmap.bitmap);
    return true;
  }
}
