/*
 * Renders ASCII text in OpenGL ES 1.x in two ways: per-glyph quads cut from one or more atlas
 * bitmaps, and whole-string textures cached per alignment. loadGlyphs draws the printable
 * characters 33 to 126 into pooled bitmaps, records each glyph's page, texture coordinates and
 * advance, and queues each page with the BitmapRepository. Pages come back as FontTextures through
 * addTexture, and they must be added in the order they were queued for pageIndex to resolve.
 * TextString is a repository task that renders a whole string into its own bitmap; until that
 * build succeeds, its draw falls back to the glyph atlas. Horizontal measurements are in units of
 * the font size, so one model unit equals fontSize pixels.
 */
package com.CyreLin.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;

import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class TextFont
{
    private static String TAG = "Font";

    private static ByteBuffer vertexBytes = null;
    private static ByteBuffer indexBytes = null;
    private static FloatBuffer unitVertexBuffer = null;
    private static FloatBuffer unitTexCoordBuffer = null;
    private static float[] unitTexCoords = { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
    private static float[] centeredQuad = { -0.5f, -0.5f, 0.0f,
                                            -0.5f, 0.5f, 0.0f,
                                            0.5f, 0.5f, 0.0f,

                                            0.5f, 0.5f, 0.0f,
                                            0.5f, -0.5f, 0.0f,
                                            -0.5f, -0.5f, 0.0f };
    /**
     * Two triangles covering x 0 to 1 and y -0.5 to 0.5, so a glyph or string quad starts at the
     * pen position and is centered vertically on it. The vertex order matches the texture
     * coordinates built in loadGlyphs and TextString.run.
     */
    private static float[] unitQuad = { 0.0f, -0.5f, 0.0f,
                                        0.0f, 0.5f, 0.0f,
                                        1.0f, 0.5f, 0.0f,

                                        1.0f, 0.5f, 0.0f,
                                        1.0f, -0.5f, 0.0f,
                                        0.0f, -0.5f, 0.0f };
    /**
     * Shared by every TextFont; it is created by the first constructor call and never rebuilt.
     */
    private static FloatBuffer unitQuadBuffer = null;

    private BitmapRepository bitmapSource;
    private float fontSize;
    // Advance of each character relative to the font size
    private float[] advances;
    private Paint.FontMetrics fontMetrics;
    /**
     * Advance of the space character in font-size units, copied from advances[32] once the glyphs
     * load.
     */
    public float spaceAdvance;
    /**
     * Widest measured width among all 256 character codes, in pixels; every atlas cell and every
     * drawn glyph quad uses this width.
     */
    private float maxGlyphWidth;
    private Typeface typeface;
    /**
     * GL pages of the glyph atlas, indexed by the values stored in pageIndex.
     */
    private final SynchronizedLinkedList<FontTexture> textures;
    /**
     * Atlas page holding each character code; codes that are never drawn stay at 0.
     */
    private int[] pageIndex;
    /**
     * Texture coordinates for each character into its page, as six (s, t) pairs; null for space
     * and non-printable codes.
     */
    private FloatBuffer[] texCoordBuffers;
    /**
     * lineHeight is in pixels; lineScale is lineHeight divided by fontSize, which is the height of
     * one line in font-size units.
     */
    private float lineHeight, lineScale;
    private boolean ready;
    public String name;

    /**
     * Caches of strings keyed by text, one table per alignment; Left and Default requests share
     * defaultStrings.
     */
    private final SynchronizedHashtable<String, TextString> defaultStrings;
    private final SynchronizedHashtable<String, TextString> centerStrings;
    private final SynchronizedHashtable<String, TextString> rightStrings;
    /**
     * Returned for null text: its run never builds, and its draw queues it but draws nothing.
     */
    private TextString emptyString;

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Accepts ASCII 32 (space) through 126 (tilde); callers treat space separately because it has
     * no glyph in the atlas.
     */
    private boolean isPrintable(char pCharacter)
    {
        return pCharacter >= 32 && pCharacter <= 126;
    }

    public TextFont(BitmapRepository pSource, Typeface pTypeface, float pFontSize, String pName)
    {
        bitmapSource = pSource;
        this.typeface = pTypeface;
        // The size is truncated to whole pixels, so 18.7 becomes 18.0, and every later ratio uses
        // the truncated value.
        this.fontSize = (int)pFontSize;
        ready = false;
        name = pName;
        textures = new SynchronizedLinkedList<>();
        // All per-character tables are indexed by character code, 0 to 255.
        pageIndex = new int[256];
        advances = new float[256];
        texCoordBuffers = new FloatBuffer[256];
        defaultStrings = new SynchronizedHashtable<>();
        centerStrings = new SynchronizedHashtable<>();
        rightStrings = new SynchronizedHashtable<>();
        emptyString = new TextString(null, Alignment.Default);

        // The shared quad is put in a direct, native-order buffer so GL can read it as a client
        // array, and it is rewound to position 0 so GL reads from the first vertex.
        if(unitQuadBuffer == null)
        {
            ByteBuffer tempBuffer = ByteBuffer.allocateDirect(unitQuad.length * 4);
            tempBuffer.order(ByteOrder.nativeOrder());
            unitQuadBuffer = tempBuffer.asFloatBuffer();
            unitQuadBuffer.put(unitQuad);
            ((Buffer)unitQuadBuffer).position(0);
        }
    }

    /**
     * Uploads the bitmap at once through the FontTexture constructor and appends it as the next
     * atlas page; the append order decides which page index it answers to.
     */
    public void addTexture(Renderer pRenderer, Bitmap pBitmap)
    {
        textures.add(new FontTexture(pRenderer, pBitmap));
    }

    /**
     * Returns false, leaving the font not ready, when a bitmap cannot be obtained or a page cannot
     * be queued; on success every table is filled and ready is set last.
     */
    public boolean loadGlyphs()
    {
        boolean result;
        BitmapRepository.PooledBitmap bitmap = bitmapSource.obtainBitmap(BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()],
          BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()], Bitmap.Config.ALPHA_8, name);

        if(bitmap == null)
        {
            Log.e(TAG, "Could not get a font bitmap");
            result = false;
        }
        else
        {
            Paint paint = new Paint();
            paint.setColor(android.graphics.Color.WHITE);
            if(typeface != null)
                paint.setTypeface(typeface);
            paint.setTextSize(fontSize);

            // All 256 codes are measured at once, so maxGlyphWidth also covers codes that are
            // never drawn.
            char[] stringArray = new char[256];
            for(int x = 0; x < 256; x++)
                stringArray[x] = (char)x;

            float charWidths[] = new float[256];
            maxGlyphWidth = 0.0f;
            paint.getTextWidths(stringArray, 0, 256, charWidths);
            for(float charWidth : charWidths)
                if(charWidth > maxGlyphWidth)
                    maxGlyphWidth = charWidth;

            fontMetrics = paint.getFontMetrics();
            // FontMetrics.top is negative above the baseline. For example, size 20, top -21,
            // bottom 5 and leading 0 give 20 + 5 + 20 - 21 + 0 = 24, which makes lineScale 1.2 and
            // baselineHeight 4.
            lineHeight = fontSize + fontMetrics.bottom + fontSize + fontMetrics.top + fontMetrics.leading;
            lineScale = lineHeight / fontSize;
            int baselineHeight = (int)(lineHeight - fontSize);
            // y marks the bottom edge of the current row of cells; the first row ends one
            // lineHeight down.
            int firstLineY = (int)lineHeight;
            int y = firstLineY;
            int x = 0;
            char[] array = new char[1];
            int bitmapIndex = 0;
            Canvas canvas = new Canvas(bitmap.bitmap);
            boolean bitmapDrawn = false;
            float textureSize = BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()];
            float[] tempCoords = new float[12];
            ByteBuffer tempBuffer;

            // char is unsigned, so the test c < 256 ends the loop after code 255.
            for(char c = 0; c < 256; c++)
            {
                if(c == 32)
                    continue;

                if(!isPrintable(c))
                    continue;

                // Wrap to the next row
                if(x + maxGlyphWidth * 1.2f > textureSize)
                {
                    // Cells are 1.2 times the widest glyph, and rows are 1.2 times lineHeight
                    // apart, which leaves a margin between neighbouring cells.
                    x = 0;
                    // Compound assignment to the int y truncates: a lineHeight of 24 steps by
                    // 28.8, which moves down 28 pixels.
                    y += lineHeight * 1.2f;
                }

                // Start a new bitmap page when the current one is full
                if(y > textureSize)
                {
                    // The full page is handed to the repository before drawing moves to a fresh
                    // bitmap, so pages are queued in bitmapIndex order.
                    if(!bitmapSource.queueFontTexture(this, bitmap))
                        return false;
                    bitmap = bitmapSource.obtainBitmap(BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()],
                      BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()], Bitmap.Config.ALPHA_8, name);
                    if(bitmap == null)
                    {
                        Log.e(TAG, "Could not get a font bitmap");
                        return false;
                    }
                    canvas = new Canvas(bitmap.bitmap);
                    bitmapIndex++;
                    // x is already 0 here, because y only passes the texture size right after a
                    // row wrap.
                    y = firstLineY;
                }

                array[0] = c;

                pageIndex[c] = bitmapIndex;
                // Drawing the baseline at y - baselineHeight keeps the part below the baseline
                // inside the cell, whose bottom edge is y.
                canvas.drawText(array, 0, 1, x, y - baselineHeight, paint);
                bitmapDrawn = true;

                // The cell spans maxGlyphWidth by lineHeight pixels and ends at (x, y); dividing
                // by the square texture side gives 0-to-1 coordinates. top is smaller than bottom
                // because bitmap rows grow downward.
                float right = (x + maxGlyphWidth) / textureSize;
                float top = (y - lineHeight) / textureSize;
                float left = x / textureSize;
                float bottom = y / textureSize;

                // bottom left
                tempCoords[0] = left;
                tempCoords[1] = bottom;
                // top left
                tempCoords[2] = left;
                tempCoords[3] = top;
                // top right
                tempCoords[4] = right;
                tempCoords[5] = top;
                // top right
                tempCoords[6] = right;
                tempCoords[7] = top;
                // bottom right
                tempCoords[8] = right;
                tempCoords[9] = bottom;
                // bottom left
                tempCoords[10] = left;
                tempCoords[11] = bottom;

                // Each glyph gets its own direct, native-order buffer, rewound to position 0 so GL
                // reads from the first pair.
                tempBuffer = ByteBuffer.allocateDirect(tempCoords.length * 4);
                tempBuffer.order(ByteOrder.nativeOrder());
                texCoordBuffers[c] = tempBuffer.asFloatBuffer();
                texCoordBuffers[c].put(tempCoords);
                ((Buffer)texCoordBuffers[c]).position(0);
                // x is an int, so each cell step is truncated: a 10.5-pixel widest glyph steps
                // 12.6, which becomes 12 pixels.
                x += maxGlyphWidth * 1.2f;
            }

            // A page that received no glyphs is unlocked instead of being queued as a texture.
            if(!bitmapDrawn) // Nothing was loaded
                bitmap.unlock();
            else if(!bitmapSource.queueFontTexture(this, bitmap))
                return false;

            // Advances are stored relative to the size, so a 10-pixel width at size 20 becomes
            // 0.5.
            for(char c = 0; c < 256; c++)
                advances[c] = charWidths[c] / fontSize;

            spaceAdvance = advances[32];
            // Set only after every table is complete, because drawBytes checks it before reading
            // them.
            ready = true;
            result = true;
        }

        return result;
    }

    public float getFontSize()
    {
        return fontSize;
    }

    /**
     * Pixels from one line to the next, as measured by loadGlyphs; 0 until the glyphs are loaded.
     */
    public float getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Sums advances in font-size units; for example, advances 0.6 and 0.25 give "Hi" a width of
     * 0.85, and null gives 0. getBytes uses the platform charset, and any byte that is negative as
     * a Java byte becomes a char above 126, so it adds nothing.
     */
    public float measureWidth(String pString)
    {
        float result = 0.0f;

        if(pString != null)
            for(byte coded : pString.getBytes())
            {
                if(coded == 32)
                    result += spaceAdvance;
                else if(isPrintable((char)coded))
                    result += advances[coded];
            }
        return result;
    }

    /**
     * Forgets every atlas page and glyph coordinate and resets each cached string, without
     * deleting any GL texture. loadGlyphs and addTexture must run again before glyphs draw, and
     * cached strings are queued for a new build on their next draw.
     */
    public void reset()
    {
        ready = false;
        textures.clear();

        for(int x = 0; x < texCoordBuffers.length; x++)
            texCoordBuffers[x] = null;

        for(int x = 0; x < pageIndex.length; x++)
            pageIndex[x] = 0;

        // Each table's values are walked while holding that table's monitor.
        synchronized(defaultStrings)
        {
            Iterator<TextString> iter = defaultStrings.values().iterator();
            while(iter.hasNext())
            {
                TextString string = iter.next();
                string.reset();
            }
        }

        synchronized(centerStrings)
        {
            Iterator<TextString> iter = centerStrings.values().iterator();
            while(iter.hasNext())
            {
                TextString string = iter.next();
                string.reset();
            }
        }

        synchronized(rightStrings)
        {
            Iterator<TextString> iter = rightStrings.values().iterator();
            while(iter.hasNext())
            {
                TextString string = iter.next();
                string.reset();
            }
        }
    }

    /**
     * Draws the bytes left to right from the current pen position and moves the pen in font-size
     * units; it does nothing until the glyphs are loaded.
     */
    private void drawBytes(Renderer pRenderer, byte[] pByteString)
    {
        if(!isReady())
            return;

        FontTexture texture;
        FontTexture lastTexture = null;

        for(byte b : pByteString)
        {
            if(b == 32)
            {
                pRenderer.translate(spaceAdvance, 0.0f);
                continue;
            }

            if(!isPrintable((char)b))
                continue;

            // The page is looked up for every byte, but the texture is rebound only when it
            // differs from the previous glyph's page.
            texture = textures.get(pageIndex[b]);

            if(lastTexture != texture)
            {
                // The texture-coordinate array is switched off and back on around each rebind.
                if(lastTexture != null)
                    pRenderer.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

                pRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
                pRenderer.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

                lastTexture = texture;
            }

            pRenderer.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffers[b]);
            pRenderer.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, unitQuadBuffer);
            // The quad is as wide as the glyph cell, maxGlyphWidth pixels; the pen moves on unscaled.
            pRenderer.scale(maxGlyphWidth / fontSize, 1.0f);
            pRenderer.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
            pRenderer.scale(fontSize / maxGlyphWidth, 1.0f);
            // The pen moves by the glyph's own advance, which is never more than the cell width
            // drawn above.
            pRenderer.translate(advances[b], 0.0f);
        }

        // The texture-coordinate array is disabled only if at least one glyph enabled it.
        if(lastTexture != null)
            pRenderer.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public enum Alignment
    {
        Left, Center, Right, Default
    }

    /**
     * Draws one line through the glyph atlas inside its own matrix push, with an opaque color and
     * TEXT blending, then sets SOLID blending again before popping.
     */
    public void drawAligned(Renderer pRenderer, String pText, Alignment pAlignment)
    {
        if(pText == null || pText.length() == 0)
            return;

        pRenderer.pushMatrix();
        pRenderer.setBlendMode(Renderer.BlendMode.TEXT);
        pRenderer.setColor(pRenderer.getColor().opaque());
        // Scaling y by lineScale makes the unit-high quad span one line, lineHeight pixels, in
        // font-size units.
        pRenderer.scale(1.0f, lineScale);
        switch(pAlignment)
        {
            case Center:
                // Center shifts left by half the measured width; a width of 0.85 moves -0.425.
                pRenderer.translate(-measureWidth(pText)/2.0f, 0.0f);
                drawBytes(pRenderer, pText.getBytes());
                break;
            case Right:
                pRenderer.translate(-measureWidth(pText), 0.0f);
                drawBytes(pRenderer, pText.getBytes());
                break;
            case Left:
                drawBytes(pRenderer, pText.getBytes());
                break;
            default:
                // Default shifts by a fixed half unit, whatever the width of the text.
                pRenderer.translate(-0.5f, 0.0f);
                drawBytes(pRenderer, pText.getBytes());
                break;
        }
        pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
        pRenderer.popMatrix();
    }

    public void drawText(Renderer pRenderer, String pText)
    {
        drawAligned(pRenderer, pText, Alignment.Default);
    }

    public TextString getDefaultString(String pString)
    {
        return getString(pString, Alignment.Default);
    }

    /**
     * Returns the cached TextString for this text and alignment, creating and caching one on the
     * first request; null text maps to the shared empty string. Nothing is built here; the
     * string's first draw queues the build.
     */
    public TextString getString(String pString, Alignment pAlignment)
    {
        TextString result;

        if(pString == null)
            result = emptyString;
        else
        {
            switch(pAlignment)
            {
                case Center:
                {
                    if(centerStrings.containsKey(pString))
                        result = centerStrings.get(pString);
                    else
                    {
                        result = new TextString(pString, pAlignment);
                        centerStrings.put(pString, result);
                    }
                    break;
                }
                case Right:
                {
                    if(rightStrings.containsKey(pString))
                        result = rightStrings.get(pString);
                    else
                    {
                        result = new TextString(pString, pAlignment);
                        rightStrings.put(pString, result);
                    }
                    break;
                }
                // Left shares the default table, so whichever of Left or Default caches a text
                // first decides the alignment stored for it.
                case Left:
                case Default:
                default:
                {
                    if(defaultStrings.containsKey(pString))
                        result = defaultStrings.get(pString);
                    else
                    {
                        result = new TextString(pString, pAlignment);
                        defaultStrings.put(pString, result);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A whole string rendered into its own texture by the repository's task runner; width is in
     * font-size units, and heightInLines is the number of lines.
     */
    public class TextString extends FontTexture implements BitmapRepository.Task
    {
        private String text;
        private Alignment alignment;
        private int lineCount;
        private float width, heightInLines;
        private FloatBuffer quadBuffer;
        private boolean built;

        TextString(String pText, Alignment pAlignment)
        {
            super();
            text = pText;
            alignment = pAlignment;
            lineCount = 0;
            width = 0.0f;
            heightInLines = 0.0f;
            quadBuffer = null;
            built = false;
        }

        public float getWidth()
        {
            return width;
        }

        /**
         * Height in font-size units: 3 lines with a lineScale of 1.2 give 3.6.
         */
        public float getHeight()
        {
            return lineScale * heightInLines;
        }

        @Override
        public boolean run()
        {
            if(built)
                return true;

            if(text == null || measureWidth(text) == 0.0f)
                return false;

            String[] lines = text.split("\n");

            boolean result;
            Canvas canvas;
            lineCount = lines.length;
            // width ends as the widest line; the whole string's width is not used.
            width = measureWidth(lines[0]);
            for(String line : lines)
            {
                float lineWidth = measureWidth(line);
                if(lineWidth > width)
                    width = lineWidth;
            }
            heightInLines = lines.length;

            // The bitmap width is the widest line in pixels, passed through AngleUtil.roundUp with
            // 4; the height is the line count times lineHeight, truncated.
            BitmapRepository.PooledBitmap bitmap = bitmapSource.obtainBitmap(AngleUtil.roundUp((int)(width * fontSize), 4),
              (int)(heightInLines * lineHeight), Bitmap.Config.ALPHA_8, name);
            if(bitmap == null)
            {
                Log.e(TAG, "Could not get a font string bitmap");
                result = false;
            }
            else
            {
                // The first baseline is fontSize pixels down, and each later line sits lineHeight
                // below the one before.
                float x, y = fontSize;
                Paint paint = new Paint();
                paint.setColor(android.graphics.Color.WHITE);
                if(typeface != null)
                    paint.setTypeface(typeface);
                paint.setTextSize(fontSize);
                canvas = new Canvas(bitmap.bitmap);
                x = 0.0f;

                for(String line : lines)
                {
                    // Align the line and calculate the line width
                    switch(alignment)
                    {
                    case Center:
                        // Centering is in pixels: a width of 3.0, a line of 2.0 and size 20 give
                        // (1.5 - 1.0) * 20 = 10.
                        x = (width * 0.5f - measureWidth(line) * 0.5f) * fontSize;
                        break;
                    case Right:
                        x = (width - measureWidth(line)) * fontSize;
                        break;
                    case Left:
                    default:
                        x = 0.0f;
                        break;
                    }

                    canvas.drawText(line, x, y, paint);
                    y += lineHeight;
                }

                // Texture coordinates are built on the first run that gets a bitmap and are kept
                // through later resets.
                if(quadBuffer == null)
                {
                    float tempCoords[] = new float[12];

                    // The pooled bitmap can be larger than the text, so right and bottom are the
                    // fraction of it that was drawn on; left and top stay 0.
                    float right = (width * fontSize) / bitmap.bitmap.getWidth();
                    float bottom = (heightInLines * lineHeight) / bitmap.bitmap.getHeight();
                    float left = 0.0f / bitmap.bitmap.getWidth();
                    float top = 0.0f / bitmap.bitmap.getHeight();

                    // bottom left
                    tempCoords[0] = left;
                    tempCoords[1] = top + bottom;
                    // top left
                    tempCoords[2] = left;
                    tempCoords[3] = top;
                    // top right
                    tempCoords[4] = left + right;
                    tempCoords[5] = top;
                    // top right
                    tempCoords[6] = left + right;
                    tempCoords[7] = top;
                    // bottom right
                    tempCoords[8] = left + right;
                    tempCoords[9] = top + bottom;
                    // bottom left
                    tempCoords[10] = left;
                    tempCoords[11] = top + bottom;

                    ByteBuffer tempBuffer = ByteBuffer.allocateDirect(tempCoords.length * 4);
                    tempBuffer.order(ByteOrder.nativeOrder());
                    quadBuffer = tempBuffer.asFloatBuffer();
                    quadBuffer.put(tempCoords);
                    ((Buffer)quadBuffer).position(0);
                }

                // built is set only once the repository accepts the bitmap; otherwise the next
                // draw queues the task again.
                if(!bitmapSource.queueFontString(this, bitmap))
                    result = false;
                else
                {
                    built = true;
                    result = true;
                }
            }
            return result;
        }

        @Override public void draw(Renderer pRenderer)
        {
            if(!built)
            {
                // Until the build succeeds, every draw queues it again and meanwhile draws each
                // line from the glyph atlas.
                bitmapSource.queueTask(this);

                if(!isReady() || text == null)
                    return;

                String[] lines = text.split("\n");
                for(String line : lines)
                {
                    pRenderer.pushMatrix();
                    pRenderer.setBlendMode(Renderer.BlendMode.TEXT);
                    pRenderer.setColor(pRenderer.getColor().opaque());

                    switch(alignment)
                    {
                    case Center:
                        pRenderer.translate(-measureWidth(line)/2.0f, 0.0f);
                        break;
                    case Right:
                        pRenderer.translate(-measureWidth(line), 0.0f);
                        break;
                    case Left:
                        break;
                    default:
                        pRenderer.translate(-0.5f, 0.0f);
                        break;
                    }
                    drawBytes(pRenderer, line.getBytes());
                    pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
                    pRenderer.popMatrix();
                }
            }
            else
            {
                pRenderer.pushMatrix();
                pRenderer.setBlendMode(Renderer.BlendMode.TEXT);
                pRenderer.setColor(pRenderer.getColor().opaque());

                switch(alignment)
                {
                case Center:
                    pRenderer.translate(-width/2.0f, 0.0f);
                    break;
                case Right:
                    pRenderer.translate(-width, 0.0f);
                    break;
                case Left:
                    break;
                default:
                    pRenderer.translate(-0.5f, 0.0f);
                    break;
                }
                // unitQuad spans x 0 to 1 and y -0.5 to 0.5, so scaling by the width and the total
                // height in font-size units puts the string's vertical middle on the pen position.
                pRenderer.scale(width, lineScale * heightInLines);
                pRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                pRenderer.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                pRenderer.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadBuffer);
                pRenderer.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, unitQuadBuffer);
                pRenderer.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
                pRenderer.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
                pRenderer.popMatrix();
            }
        }

        /**
         * Also forgets the build, so the next draw queues it again for a new texture.
         */
        @Override public void reset()
        {
            super.reset();
            built = false;
        }
    }

    /**
     * A GL texture id, where -1 means nothing is uploaded; isLoaded, draw and release all test
     * that value.
     */
    class FontTexture
    {
        int textureId;

        FontTexture()
        {
            textureId = -1;
        }

        FontTexture(Renderer pRenderer, Bitmap pBitmap)
        {
            textureId = -1;
            uploadBitmap(pRenderer, pBitmap);
        }

        boolean isLoaded()
        {
            return textureId != -1;
        }

        /**
         * Uploads only once: an already loaded texture returns true without reading the bitmap,
         * and a null or recycled bitmap returns false. A 0 from glGenTextures counts as failure.
         * Nearest filtering and repeat wrapping are set on the bound texture before GLUtils copies
         * the bitmap in as level 0.
         */
        protected boolean uploadBitmap(Renderer pRenderer, Bitmap pBitmap)
        {
            boolean result;
            if(isLoaded())
                result = true;
            else if(pBitmap == null || pBitmap.isRecycled())
                result = false;
            else
            {
                int[] textures = new int[1];
                pRenderer.gl.glGenTextures(1, textures, 0);
                if(textures[0] == 0)
                {
                    Log.e(TAG, "Failed to allocate texture");
                    result = false;
                }
                else
                {
                    textureId = textures[0];
                    pRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    pRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                    pRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                    pRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                    pRenderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pBitmap, 0);
                    result = true;
                }
            }
            return result;
        }

        /**
         * Deletes the GL texture and marks it unloaded; a second call does nothing.
         */
        public void release(Renderer pRenderer)
        {
            if(textureId != -1)
            {
                int[] textures = new int[1];
                textures[0] = textureId;
                pRenderer.gl.glDeleteTextures(1, textures, 0);
                textureId = -1;
            }
        }

        /**
         * Once a texture is loaded, draws six vertices as two triangles from the class's shared
         * unit buffers.
         */
        public void draw(Renderer pRenderer)
        {
            if(!isLoaded())
                return;

            pRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            pRenderer.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            pRenderer.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, unitTexCoordBuffer);
            pRenderer.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, unitVertexBuffer);
            pRenderer.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
            pRenderer.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        /**
         * Forgets the id without any GL call, unlike release.
         */
        public void reset()
        {
            textureId = -1;
        }
    }
}
