/*
 * Loads drawable resources and caller bitmaps into textures with one tile per size bucket, keeps a
 * pool of reusable Android bitmaps, and measures and draws text that can carry inline icons and
 * colour codes. A texture request puts a BitmapLoad on a queue. loadNextBitmap decodes it into
 * locked pooled bitmaps and queues a TextureLoad per bucket. processLoads, given the Renderer,
 * turns each of these into a Texture and unlocks the bitmap. Font bitmaps and texture releases
 * pass through processLoads in the same way. The active, loading, ready and cancelRequested flags
 * tie activate, load and clearAll together.
 */
package com.CyreLin.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.render.TextFont.Alignment;
import com.CyreLin.render.TextFont.FontTexture;
import com.CyreLin.render.TextFont.TextString;
import com.CyreLin.util.Rect2;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BitmapRepository
{
    /**
     * Unit of work queued by queueTask and run by runNextTask; the boolean that run returns is
     * ignored there.
     */
    public interface Task { boolean run(); }

    private static String TAG = "Repository";

    /**
     * One decoded bitmap for one size bucket, waiting for processLoads to upload it; the pooled
     * bitmap stays locked until then.
     */
    private class TextureLoad
    {
        TextureSet texture;
        PooledBitmap bitmap;
        int resId;
        SizeBucket size;

        TextureLoad(TextureSet pTexture, PooledBitmap pBitmap, int pResId, SizeBucket pSize)
        {
            texture = pTexture;
            bitmap = pBitmap;
            resId = pResId;
            size = pSize;
        }

        /**
         * The Texture is built before unlock. Unlocking first would let obtainBitmap lock and
         * erase the bitmap before the Texture has read it.
         */
        void upload(Renderer pRenderer)
        {
            Log.d(TAG, "Loaded bitmap to texture : " + bitmap.getTag());
            texture.setTile(size, new Texture(pRenderer, bitmap.bitmap, resId));
            bitmap.unlock();
        }
    }

    /**
     * Font glyph bitmap handed over by queueFontTexture; queueFontTexture treats the load as
     * finished once this entry has left fontTextureLoads.
     */
    private class FontTextureLoad
    {
        TextFont font;
        PooledBitmap bitmap;

        FontTextureLoad(TextFont pFont, PooledBitmap pBitmap)
        {
            font = pFont;
            bitmap = pBitmap;
        }

        void upload(Renderer pRenderer)
        {
            font.addTexture(pRenderer, bitmap.bitmap);
            bitmap.unlock();
        }
    }

    /**
     * Rendered text-string bitmap handed over by queueFontString; the string receives it in
     * processLoads, and the bitmap is then unlocked.
     */
    private class FontStringLoad
    {
        TextString textString;
        PooledBitmap bitmap;

        FontStringLoad(TextString pTextString, PooledBitmap pBitmap)
        {
            textString = pTextString;
            bitmap = pBitmap;
        }

        void upload(Renderer pRenderer)
        {
            textString.uploadBitmap(pRenderer, bitmap.bitmap);
            bitmap.unlock();
        }
    }

    /**
     * Pool entry that wraps a Bitmap with a lock flag. A locked entry belongs to whoever locked
     * it. An unlocked entry can be handed out again by obtainBitmap or recycled by releaseExpired.
     */
    public class PooledBitmap
    {
        public Bitmap bitmap;
        private String tag;
        private boolean free;
        /**
         * Time since the last lock or unlock, advanced by releaseExpired in the units of its
         * pElapsed argument.
         */
        float age;

        /**
         * The new entry comes back already locked under pTag, so once it is added to the pool no
         * other thread can see it as free.
         */
        PooledBitmap(String pTag, int pWidth, int pHeight, Bitmap.Config pConfig)
        {
            bitmap = Bitmap.createBitmap(pWidth, pHeight, pConfig);
            tag = null;
            free = true;
            age = 0.0f;
            lock(pTag);
        }

        /**
         * Wraps a bitmap that came from outside the pool; as with a new allocation, the wrapper
         * starts out locked.
         */
        PooledBitmap(String pTag, Bitmap pBitmap)
        {
            bitmap = pBitmap;
            tag = null;
            free = true;
            age = 0.0f;
            lock(pTag);
        }

        public String getTag() { return tag; }

        public boolean isInUse()
        {
            return !free;
        }

        /**
         * Synchronized test-and-set: returns false when the entry is already held, so exactly one
         * of two racing callers wins. Only mutable bitmaps are erased to transparent, because
         * eraseColor cannot change an immutable one.
         */
        public synchronized boolean lock(String pTag)
        {
            if(free)
            {
                Log.d(TAG, String.format(Locale.US, "Locked bitmap (%d, %d) : %s", bitmap.getWidth(),
                  bitmap.getHeight(), tag));
                tag = pTag;
                free = false;
                age = 0.0f;

                if(bitmap.isMutable())
                    bitmap.eraseColor(android.graphics.Color.TRANSPARENT);
                return true;
            }
            else
                return false;
        }

        /**
         * The owner is not checked, so any caller can free the entry. Resetting age makes expiry
         * count from this moment.
         */
        public synchronized void unlock()
        {
            Log.d(TAG, String.format(Locale.US, "Freed bitmap (%d, %d) : %s", bitmap.getWidth(), bitmap.getHeight(), tag));
            tag = null;
            free = true;
            age = 0.0f;
        }
    }

    /**
     * Decoded resource bitmap outside the pool, shared by resource id and reference-counted.
     * releaseExpired alone recycles it.
     */
    public class TempBitmap
    {
        public Bitmap bitmap;
        int resId;
        float age;
        private String tag;
        private int refCount;

        TempBitmap(int pResId, String pTag, Bitmap pBitmap)
        {
            tag = pTag;
            refCount = 1;
            age = 0.0f;
            resId = pResId;
            bitmap = pBitmap;
        }

        public int getRefCount()
        {
            return refCount;
        }

        /**
         * Each acquire or release resets age, so the two-unit grace period in releaseExpired
         * starts after the last use.
         */
        public void acquire()
        {
            refCount++;
            age = 0.0f;
        }

        public void release()
        {
            refCount--;
            age = 0.0f;
        }
    }

    public enum VerticalAlign
    {
        TOP, BOTTOM, CENTER
    }

    /**
     * The ordinal indexes sizes and the six-slot arrays in BitmapLoad.load, so the order of the
     * constants must match sizes.
     */
    public enum SizeBucket
    {
        XXXLOW,
        XXLOW,
        XLOW,
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Edge length in pixels for each bucket, doubling from 16 to 512. Resource lookups build names
     * such as "ship_128px" from these values.
     */
    public static final int[] sizes =
            {
                    16,
                    32,
                    64,
                    128,
                    256,
                    512
            };

    public Resources resources;
    public String packageName;

    /**
     * active is cleared only by clearAll. ready is cleared while load runs. cancelRequested asks a
     * running load to stop at its next check.
     */
    private boolean active, cancelRequested, loading, ready;

    /**
     * Maps a name to its TextureSet. Entries are added but never removed. clearAll empties each
     * set yet keeps it, so holders of a set see it refilled when its name is queued again.
     */
    private final SynchronizedHashtable<String, TextureSet> textures;
    /**
     * Pool searched by obtainBitmap and wrapBitmap. Entries leave it only through releaseExpired
     * and clearAll.
     */
    private final SynchronizedLinkedList<PooledBitmap> bitmaps;
    private final SynchronizedLinkedList<TempBitmap> tempBitmaps;
    /**
     * Texture releases need the Renderer, so they wait here until processLoads runs them.
     */
    private final SynchronizedLinkedList<Texture> textureReleases;
    private final SynchronizedLinkedList<FontTexture> fontReleases;

    private final SynchronizedLinkedList<TextureLoad> textureLoads;
    /**
     * Filled by the texture request methods and drained one at a time by loadNextBitmap. Every
     * other queue here is drained by processLoads.
     */
    private final SynchronizedLinkedList<BitmapLoad> bitmapLoads;
    private final SynchronizedLinkedList<FontTextureLoad> fontTextureLoads;
    private final SynchronizedLinkedList<FontStringLoad> fontStringLoads;

    private final SynchronizedLinkedList<Task> tasks;
    /**
     * The task now running. queueTask checks it so that a task cannot be queued again while it
     * runs.
     */
    private Task currentTask;

    public float margin;
    public float buttonSize;
    public TextureSet whiteSquare;
    public NineTileSprite roundedRectangle;
    public TextFont smallFont, mediumFont, largeFont;

    /**
     * getTexture("white_square") queues a load at once. loadNextBitmap refuses to run while the
     * repository is inactive, and the clearAll inside activate empties bitmapLoads, so load queues
     * white_square again.
     */
    public BitmapRepository(Resources pResources, String pPackageName)
    {
        resources = pResources;
        packageName = pPackageName;
        textures = new SynchronizedHashtable<>();
        tasks = new SynchronizedLinkedList<>();
        currentTask = null;
        textureLoads = new SynchronizedLinkedList<>();
        bitmapLoads = new SynchronizedLinkedList<>();
        fontTextureLoads = new SynchronizedLinkedList<>();
        fontStringLoads = new SynchronizedLinkedList<>();
        bitmaps = new SynchronizedLinkedList<>();
        tempBitmaps = new SynchronizedLinkedList<>();
        textureReleases = new SynchronizedLinkedList<>();
        fontReleases = new SynchronizedLinkedList<>();

        buttonSize = resources.getDimensionPixelSize(R.dimen.button_size);
        // Margin is a quarter of the button size; for example, a 96-pixel button gives a 24-pixel
        // margin around text boxes.
        margin = buttonSize * 0.25f;

        smallFont = new TextFont(this, null, resources.getDimensionPixelSize(R.dimen.small_font_size),
          "small font");
        mediumFont = new TextFont(this, null, resources.getDimensionPixelSize(R.dimen.medium_font_size),
          "medium font");
        largeFont = new TextFont(this, null, resources.getDimensionPixelSize(R.dimen.large_font_size),
          "large font");

        whiteSquare = getTexture("white_square");
        roundedRectangle = new NineTileSprite(this, "rounded_rectangle", buttonSize, buttonSize,
          buttonSize * 0.2f);
        roundedRectangle.setLabel("DialogSquareButtonBack");

        active = false;
        cancelRequested = false;
        loading = false;
        ready = true;
    }

    /**
     * When a load is running, only a cancel is requested. load then calls clearAll, which leaves
     * the repository inactive. In every other case clearAll runs here, and active is set after it
     * because clearAll clears the flag.
     */
    public void activate()
    {
        ready = true;
        if(active)
        {
            if(loading)
            {
                Log.i(TAG, "Cancelling load to restart");
                cancelRequested = true;
            }
            else
            {
                Log.i(TAG, "Restarting");
                clearAll();
                active = true;
            }
        }
        else
        {
            Log.i(TAG, "Activating");
            clearAll();
            active = true;
        }
    }

    /**
     * Does nothing unless a load is running, in which case load stops at its next cancel check.
     */
    public void deactivate()
    {
        if(loading)
        {
            Log.i(TAG, "Cancelling load to deactivate");
            cancelRequested = true;
        }
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * ready is true from activate until load begins, and stays false after load returns until the
     * next clearAll.
     */
    public boolean isReady()
    {
        return active && ready;
    }

    /**
     * Chooses the font whose size is nearest, with the cut points at the midpoints between sizes;
     * with sizes 12, 16 and 24, a height of 13 gives small, 18 gives medium and 20 gives large.
     */
    public TextFont fontForSize(float pMeters)
    {
        if(pMeters < (smallFont.getFontSize() + mediumFont.getFontSize()) / 2.0f)
            return smallFont;
        else if(pMeters < (mediumFont.getFontSize() + largeFont.getFontSize()) / 2.0f)
            return mediumFont;
        else
            return largeFont;
    }

    /**
     * Unlike getTexture, queues a load from pBitmap even when the name already exists, so the new
     * bitmap replaces the tiles of the existing set.
     */
    public TextureSet loadTexture(String pName, Bitmap pBitmap)
    {
        TextureSet result;

        if(textures.containsKey(pName))
            result = textures.get(pName);
        else
        {
            result= new TextureSet(this);
            textures.put(pName, result);
        }
        queueLoad(pBitmap, pName, result);
        return result;
    }

    /**
     * Queues a resource load only when the name is new. The returned set fills in later, after
     * loadNextBitmap and processLoads have run.
     */
    public TextureSet getTexture(String pName)
    {
        TextureSet result;
        if(textures.containsKey(pName))
            result = textures.get(pName);
        else
        {
            result = new TextureSet(this);
            queueLoad(pName, result);
            textures.put(pName, result);
        }
        return result;
    }

    /**
     * Always queues a resource load, even for a known name, which is how load refills sets that
     * clearAll has emptied.
     */
    public void queueTexture(String pName)
    {
        if(textures.containsKey(pName))
            queueLoad(pName, textures.get(pName));
        else
        {
            TextureSet result = new TextureSet(this);
            queueLoad(pName, result);
            textures.put(pName, result);
        }
    }

    /**
     * A cached entry with the same resId gets its count raised and its bitmap returned. Otherwise
     * the resource is decoded at its stored pixel size, since inScaled is false, and cached with a
     * count of one. Returns null when allocation or decoding fails.
     */
    public Bitmap loadTempBitmap(int pResId, String pName)
    {
        Bitmap result;

        synchronized(tempBitmaps)
        {
            for(TempBitmap tempBitmap : tempBitmaps)
            {
                if(tempBitmap.resId == pResId)
                {
                    tempBitmap.acquire();
                    return tempBitmap.bitmap;
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try
        {
            result = BitmapFactory.decodeResource(resources, pResId, options);
        }
        catch(OutOfMemoryError e)
        {
            Log.e(TAG, String.format(Locale.US, "Failed to allocate temp bitmap : %d", pResId));
            return null;
        }

        if(result == null)
        {
            Log.e(TAG, String.format(Locale.US, "Failed to decode temp bitmap : %d", pResId));
            result = null;
        }
        else
        {
            TempBitmap tempBitmap = new TempBitmap(pResId, pName, result);
            tempBitmaps.add(tempBitmap);
            result = tempBitmap.bitmap;
        }

        return result;
    }

    /**
     * Entries are matched by bitmap identity. A bitmap that is not in the cache is ignored. The
     * bitmap is not recycled here.
     */
    public void releaseTempBitmap(Bitmap pBitmap)
    {
        synchronized(tempBitmaps)
        {
            for(TempBitmap tempBitmap : tempBitmaps)
                if(tempBitmap.bitmap == pBitmap)
                {
                    tempBitmap.release();
                    break;
                }
        }
    }

    public static SizeBucket sizeBucketFor(int pSize)
    {
        if(pSize <= 16)
            return SizeBucket.XLOW;
        if(pSize <= 32)
            return SizeBucket.XLOW;
        if(pSize <= 64)
            return SizeBucket.XLOW;
        if(pSize <= 128)
            return SizeBucket.LOW;
        if(pSize <= 256)
            return SizeBucket.MEDIUM;
        return SizeBucket.HIGH;
    }

    /**
     * Search order, for example with "icon" and 100: icon_100px, then icon, then icon_128px,
     * icon_256px and icon_512px, then icon_64px, icon_32px and icon_16px. Returns 0 when no name
     * resolves.
     */
    private int findResourceId(String pName, int pSize)
    {
        // Find exact matching size
        int result = resources.getIdentifier(String.format(Locale.US, "%s_%dpx", pName, pSize), "drawable",
          packageName);

        // Find old style non-sized drawable
        if(result == 0)
        {
            result = resources.getIdentifier(pName, "drawable", packageName);

            if(result == 0)
            {
                // Find next largest
                List<SizeBucket> sizeBuckets = Arrays.asList(SizeBucket.values());
                for(SizeBucket sizeBucket : sizeBuckets)
                {
                    if(sizes[sizeBucket.ordinal()] > pSize)
                    {
                        result = resources.getIdentifier(String.format(Locale.US, "%s_%dpx", pName,
                          sizes[sizeBucket.ordinal()]), "drawable", packageName);
                        if(result != 0)
                            return result;
                    }
                }
                // Find next smallest
                Collections.sort(sizeBuckets, Collections.reverseOrder());
                for(SizeBucket sizeBucket : sizeBuckets)
                {
                    if(sizes[sizeBucket.ordinal()] < pSize)
                    {
                        result = resources.getIdentifier(String.format(Locale.US, "%s_%dpx", pName,
                          sizes[sizeBucket.ordinal()]), "drawable", packageName);
                        if(result != 0)
                            return result;
                    }
                }
            }
        }

        return result;
    }

    public boolean hasTexture(String pName)
    {
        // Probes with the largest size, so a name that exists at any size, or without a size
        // suffix, counts.
        return textures.containsKey(pName) || findResourceId(pName, sizes[SizeBucket.HIGH.ordinal()]) != 0;
    }

    /**
     * isInUse() is true while a bitmap is locked, so this loop handles only bitmaps that are not
     * locked. Immutable or non-square ones are recycled at once, because obtainBitmap can only
     * reuse mutable exact-size matches. Others are recycled once their age exceeds 1, in pElapsed
     * units, since they were last locked or unlocked.
     */
    public void releaseExpired(double pElapsed)
    {
        // Entries to drop are gathered here and removed after the loop, because removing during
        // iteration would break the iterator.
        LinkedList<PooledBitmap> tempList = new LinkedList<>();
        synchronized(bitmaps)
        {
            for(PooledBitmap pooledBitmap : bitmaps)
            {
                if(!pooledBitmap.isInUse())
                {
                    if(!pooledBitmap.bitmap.isMutable() || pooledBitmap.bitmap.getWidth() !=
                      pooledBitmap.bitmap.getHeight())
                    {
                        // Locking before recycling stops obtainBitmap from handing the bitmap out
                        // in between. If the lock fails, another thread has just claimed the
                        // entry, so it stays in the pool.
                        if(pooledBitmap.lock("Mutable or non-standard release"))
                        {
                            tempList.add(pooledBitmap);
                            pooledBitmap.bitmap.recycle();
                        }
                        continue;
                    }

                    pooledBitmap.age += pElapsed;
                    if(pooledBitmap.age > 1.0f && pooledBitmap.lock("Expire release"))
                    {
                        tempList.add(pooledBitmap);
                        pooledBitmap.bitmap.recycle();
                    }
                }
            }

            if(tempList.size() > 0)
            {
                Log.d(TAG, String.format(Locale.US, "Releasing %d bitmaps", tempList.size()));
                bitmaps.removeAll(tempList);
                tempList.clear();
            }
        }

        synchronized(tempBitmaps)
        {
            int count = 0;
            // The loop iterates over a copy because it removes entries from tempBitmaps as it
            // goes.
            LinkedList<TempBitmap> tempBitmapsCopy = new LinkedList<>(tempBitmaps);
            for(TempBitmap tempBitmap : tempBitmapsCopy)
            {
                tempBitmap.age += pElapsed;
                // An unused entry goes once more than 2 units have passed since its last acquire
                // or release. Any entry goes after more than 10, even if still referenced; for
                // example, age 10.5 with refCount 1 is recycled.
                if((tempBitmap.getRefCount() == 0 && tempBitmap.age > 2.0f) || tempBitmap.age > 10.0f)
                {
                    tempBitmaps.remove(tempBitmap);
                    tempBitmap.bitmap.recycle();
                    count++;
                }
            }

            if(count > 0)
                Log.d(TAG, String.format(Locale.US, "Releasing %d resource bitmaps", count));
        }
    }

    public float measureWidth(float pHeight, String pString)
    {
        return measureWidth(fontForSize(pHeight), pString);
    }

    /**
     * Returns width in multiples of the font size, since drawBox multiplies the result by
     * getFontSize(). Strings without '@' or '#' go straight to the font.
     */
    public float measureWidth(TextFont pFont, String pString)
    {
        if(!pString.contains("@") && !pString.contains("#"))
            return pFont.measureWidth(pString);
        else
        {
            float width = 0.0f;
            String[] words = pString.split(" ");

            for(String word : words)
            {
                // A space is added only after some width has built up, so with "#ff0000 Hi" the
                // colour code adds nothing and no space comes before "Hi".
                if(width > 0.0f)
                    width += pFont.spaceAdvance;

                // An icon word counts as 1.25 units. An "@user_" word counts only if a texture by
                // that name is registered. A word starting "@@" is measured as ordinary text.
                if(word.length() > 0 && word.charAt(0) == '@' && word.length() > 1 &&
                  word.charAt(1) != '@')
                {
                    if(word.startsWith("@user_"))
                    {
                        if(textures.containsKey(word.substring(1)))
                            width += 1.25f;
                    }
                    else
                        width += 1.25f;
                }
                else if(word.length() > 0 && word.charAt(0) == '#' && word.length() > 1 &&
                  word.charAt(1) != '#')
                { // Color, so no width
                    width += 0.0f;
                }
                else
                    width += pFont.measureWidth(word);
            }

            return width;
        }
    }

    /**
     * Greedy wrapping on single spaces. Each candidate line is measured whole, so the icon and
     * colour rules apply. A word wider than pWidth gets a line of its own and is never split.
     */
    public LinkedList<String> wrapText(TextFont pFont, String pString, float pWidth)
    {
        LinkedList<String> result = new LinkedList<>();
        String tempLine = "";
        String[] words = pString.split(" ");
        for(String word : words)
        {
            String newLine = tempLine;
            if(tempLine.length() > 0)
                newLine += " ";
            newLine += word;

            if(measureWidth(pFont, newLine) > pWidth)
            {
                result.add(tempLine);
                tempLine = word;
            }
            else
                tempLine = newLine;
        }
        // Adds the last line still being built. Without this step the final words would be lost.
        if(tempLine.length() > 0)
            result.add(tempLine);

        return result;
    }

    public void drawText(Renderer pRenderer, TextFont pFont, String pString)
    {
        drawText(pRenderer, pFont, pString, Alignment.Default);
    }

    public void drawText(Renderer pRenderer, float pHeight, String pString, Alignment pAlignment)
    {
        drawText(pRenderer, fontForSize(pHeight), pString, pAlignment);
    }

    /**
     * Lays out words on single spaces, in font units, starting at the current transform. The
     * colour and matrix are restored at the end, so colour codes do not leak to later drawing.
     */
    public void drawText(Renderer pRenderer, TextFont pFont, String pString, Alignment pAlignment)
    {
        if(pString == null || pString.length() == 0)
            return;

        Color oldColor = pRenderer.getColor();
        pRenderer.pushMatrix();

        // Center and Right shift by the measured width. Left starts at the origin.
        switch(pAlignment)
        {
            case Left:
                break;
            case Center:
                pRenderer.translate(-0.5f * measureWidth(pFont, pString), 0.0f);
                break;
            case Right:
                pRenderer.translate(-measureWidth(pFont, pString), 0.0f);
                break;
            default:
                // Default shifts left by half a unit, whatever the width of the text.
                pRenderer.translate(-0.5f, 0.0f);
                break;
        }

        TextureSet texture;
        String[] words = pString.split(" ");
        for(String word : words)
        {
            // "@name" draws an icon in white. "@#name" draws a texture in the current colour. The
            // resource_ and user_ prefixes keep the name as written; any other name gets "icon_"
            // in front.
            if(word.length() > 0 && word.charAt(0) == '@' && word.length() > 1 && word.charAt(1) != '@')
            {
                boolean isIcon;
                if(word.length() >= 2 && word.charAt(1) == '#')
                {
                    String resourceName;
                    isIcon = false;

                    if(word.startsWith("@#resource_"))
                        resourceName = word.substring(2); // Resource
                    else if(word.startsWith("@#user_"))
                    { // User texture
                        resourceName = word.substring(2);
                        // An unknown user texture is skipped without taking space. Calling
                        // getTexture would otherwise register and queue a load for it.
                        if(!textures.containsKey(resourceName))
                            continue;
                    }
                    else
                        resourceName = "icon_" + word.substring(2);

                    texture = getTexture(resourceName);
                }
                else
                {
                    String resourceName;
                    isIcon = true;

                    if(word.startsWith("@resource_"))
                        resourceName = word.substring(1); // Resource
                    else if(word.startsWith("@user_"))
                    { // User texture
                        resourceName = word.substring(1);
                        if(!textures.containsKey(resourceName))
                            continue;
                    }
                    else
                        resourceName = "icon_" + word.substring(1);

                    texture = getTexture(resourceName);
                }

                // The icon takes a 1.1-unit slot: move 0.55 to its centre, draw it scaled by 1.1,
                // undo the scale, then move the other 0.55.
                pRenderer.translate(0.55f, 0.0f);
                if(texture != null)
                {
                    pRenderer.scale(1.1f);
                    Color tempColor = pRenderer.getColor();
                    if(isIcon) // Draw icons white
                        pRenderer.setColor(Color.WHITE);
                    // The font pixel size is passed as the size hint, so the tile that drawForSize
                    // picks follows the font size.
                    texture.drawForSize(pRenderer, (int)pFont.getFontSize());
                    if(isIcon)
                        pRenderer.setColor(tempColor);
                    pRenderer.scale(1.0f / 1.1f);
                }
                pRenderer.translate(0.55f, 0.0f);
            }
            else if(word.length() > 0 && word.charAt(0) == '#' && word.length() > 1 && word.charAt(1) != '#')
            { // Color
                // continue skips the space advance below, so colour codes take no room, which
                // matches measureWidth.
                pRenderer.setColor(new Color(word));
                continue;
            }
            else
            {
                pFont.drawAligned(pRenderer, word, Alignment.Left);
                // Text is drawn left-aligned at the pen, and the pen then moves by the word width.
                pRenderer.translate(pFont.measureWidth(word), 0.0f);
            }

            pRenderer.translate(pFont.spaceAdvance, 0.0f);
        }

        pRenderer.setColor(oldColor);
        pRenderer.popMatrix();
    }

    public Rect2 measureBox(TextFont pFont, Collection<String> pLines, Vector2D pPosition, Alignment pAlignment,
                            VerticalAlign pVerticalAlign)
    {
        float height = pFont.getFontSize() * 1.1f * pLines.size();
        float longestLine = 0.0f;
        for(String string : pLines)
        {
            float width = measureWidth(pFont, string);
            if(width > longestLine)
                longestLine = width;
        }
        float width = pFont.getFontSize() * longestLine;

        Vector2D position = new Vector2D(pPosition);

        // Center is not listed, so the box stays centred on pPosition.x. In the same way, CENTER
        // keeps it centred vertically.
        switch(pAlignment)
        {
            case Left:
            case Default:
                position.x += 0.5f * width + margin;
                break;
            case Right:
                position.x -= 0.5f * width + margin;
                break;
        }

        switch(pVerticalAlign)
        {
            case TOP:
                position.y -= 0.5f * height + margin;
                break;
            case BOTTOM:
                position.y += 0.5f * height;
                break;
        }

        return new Rect2(position.x - 0.5f * width, position.y - margin - 0.5f * height,
          position.x + 0.5f * width, position.y + margin + 0.5f * height);
    }

    /**
     * Repeats the size and position rules of measureBox, so the two must be changed together or
     * the drawn box will not match the measured one.
     */
    public void drawBox(Renderer pRenderer, TextFont pFont, Color pColor, Collection<String> pLines,
                        Vector2D pPosition, Alignment pAlignment, VerticalAlign pVerticalAlign)
    {
        float height = pFont.getFontSize() * 1.1f * pLines.size();
        float longestLine = 0.0f;
        for(String string : pLines)
        {
            float width = measureWidth(pFont, string);
            if(width > longestLine)
                longestLine = width;
        }
        float width = pFont.getFontSize() * longestLine;

        Vector2D position = new Vector2D(pPosition);

        switch(pAlignment)
        {
            case Left:
            case Default:
                position.x += 0.5f * width + margin;
                break;
            case Right:
                position.x -= 0.5f * width + margin;
                break;
        }

        switch(pVerticalAlign)
        {
            case TOP:
                position.y -= 0.5f * height + margin;
                break;
            case BOTTOM:
                position.y += 0.5f * height;
                break;
        }

        // Draw background
        pRenderer.pushMatrix();
        pRenderer.setBlendMode(Renderer.BlendMode.TEXT);
        pRenderer.translate(position);

        // The white square is stretched to the text size plus a margin on every side, and drawn
        // translucent dark gray as the backdrop.
        pRenderer.scale(width + 2.0f * margin, height + 2.0f * margin);
        pRenderer.setColor(Color.DARKER_GRAY.withAlpha(0.9f));
        // The larger of width and height is the size hint that picks which tile of the square is
        // drawn.
        whiteSquare.drawForSize(pRenderer, (int)Math.max(width, height));

        pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
        pRenderer.popMatrix();

        // Draw text
        position.copyFrom(pPosition);

        switch(pAlignment)
        {
            case Left:
            case Default:
                position.x += margin;
                break;
            case Right:
                position.x -= margin;
                break;
        }

        // With font 20, two lines and margin 10, the first line starts 20 below pPosition.y for
        // TOP and 34 above it for BOTTOM. Each later line is 22 lower, which is 1.1 font units.
        switch(pVerticalAlign)
        {
            case TOP:
                position.y -= margin;
                position.y -= 0.5f * pFont.getFontSize();
                break;
            case BOTTOM:
                position.y += height + margin;
                position.y -= pFont.getFontSize();
                break;
        }

        pRenderer.pushMatrix();
        pRenderer.setBlendMode(Renderer.BlendMode.TEXT);
        pRenderer.setColor(pColor);
        pRenderer.translate(position);
        // After scaling by the font size, drawText and the 1.1 spacing work in font units,
        // matching the height used above.
        pRenderer.scale(pFont.getFontSize());
        float spacing = 1.1f;
        for(String string : pLines)
        {
            drawText(pRenderer, pFont, string, pAlignment);
            pRenderer.translate(0.0f, -spacing);
        }
        pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
        pRenderer.popMatrix();
    }

    /**
     * Decodes at most one queued load per call. Returns false while inactive, while a cancel is
     * pending, or when nothing is queued.
     */
    public boolean loadNextBitmap()
    {
        if(!active || cancelRequested || bitmapLoads.size() == 0)
            return false;

        bitmapLoads.removeFirst().load();

        return true;
    }

    /**
     * Refuses a task that is running now or already waiting; the contains check depends on the
     * task's equals.
     */
    public boolean queueTask(Task pTask)
    {
        if(pTask == currentTask || tasks.contains(pTask))
            return false;

        tasks.add(pTask);
        return true;
    }

    /**
     * Returns true whenever a task was taken, whatever run returned. currentTask is cleared so the
     * same task can be queued again.
     */
    public boolean runNextTask()
    {
        if(!active || cancelRequested)
            return false;

        currentTask = tasks.pollFirst();
        boolean result;
        if(currentTask == null)
            result = false;
        else
        {
            result = true;
            currentTask.run();
        }
        currentTask = null;
        return result;
    }

    public boolean queueTextureLoad(TextureSet pTexture, PooledBitmap pBitmap, int pResId, SizeBucket pSize)
    {
        textureLoads.add(new TextureLoad(pTexture, pBitmap, pResId, pSize));

        return true;
    }

    /**
     * Queues are served in a fixed order: texture loads, texture releases, font textures, font
     * strings, then font releases. After 11 items the call returns, and the rest of that queue and
     * every later queue wait for the next call.
     */
    public void processLoads(Renderer pRenderer)
    {
        // Item count is shared across all queues, at most 11 per call
        int count = 0;

        if(textureLoads.size() > 0)
        {
            synchronized(textureLoads)
            {
                Log.d(TAG, String.format(Locale.US, "Loading %d textures", textureLoads.size()));
                count = 0;
                LinkedList<TextureLoad> tempList = new LinkedList<>();
                // Uploads happen while the list lock is held, so queueFontTexture and
                // queueFontString still find their entry until the batch is removed.
                for(TextureLoad textureLoad : textureLoads)
                {
                    textureLoad.upload(pRenderer);
                    tempList.add(textureLoad);
                    count++;
                    // Work done so far is removed before returning early, so those items are not
                    // repeated. For example, with 15 queued loads, 11 are uploaded now and 4 on
                    // the next call.
                    if(count > 10)
                    {
                        textureLoads.removeAll(tempList);
                        return;
                    }
                }

                textureLoads.clear();
            }
        }

        if(textureReleases.size() > 0)
        {
            synchronized(textureReleases)
            {
                Log.d(TAG, String.format(Locale.US, "Releasing %d textures", textureReleases.size()));
                LinkedList<Texture> tempList = new LinkedList<>();
                for(Texture texture : textureReleases)
                {
                    texture.release(pRenderer);
                    tempList.add(texture);
                    count++;
                    if(count > 10)
                    {
                        textureReleases.removeAll(tempList);
                        return;
                    }
                }

                textureReleases.clear();
            }
        }

        if(fontTextureLoads.size() > 0)
        {
            synchronized(fontTextureLoads)
            {
                Log.d(TAG, String.format(Locale.US, "Loading %d font textures", fontTextureLoads.size()));
                LinkedList<FontTextureLoad> tempList = new LinkedList<>();
                for(FontTextureLoad fontLoad : fontTextureLoads)
                {
                    fontLoad.upload(pRenderer);
                    tempList.add(fontLoad);
                    count++;
                    if(count > 10)
                    {
                        fontTextureLoads.removeAll(tempList);
                        return;
                    }
                }

                fontTextureLoads.clear();
            }
        }

        if(fontStringLoads.size() > 0)
        {
            synchronized(fontStringLoads)
            {
                Log.d(TAG, String.format(Locale.US, "Loading %d font string textures", fontStringLoads.size()));
                LinkedList<FontStringLoad> tempList = new LinkedList<>();
                for(FontStringLoad fontLoad : fontStringLoads)
                {
                    fontLoad.upload(pRenderer);
                    tempList.add(fontLoad);
                    count++;
                    if(count > 10)
                    {
                        fontStringLoads.removeAll(tempList);
                        return;
                    }
                }

                fontStringLoads.clear();
            }
        }

        if(fontReleases.size() > 0)
        {
            synchronized(fontReleases)
            {
                Log.d(TAG, String.format(Locale.US, "Releasing %d font textures", fontReleases.size()));
                LinkedList<FontTexture> tempList = new LinkedList<>();
                for(FontTexture texture : fontReleases)
                {
                    texture.release(pRenderer);
                    tempList.add(texture);
                    count++;
                    if(count > 10)
                    {
                        fontReleases.removeAll(tempList);
                        return;
                    }
                }

                fontReleases.clear();
            }
        }
    }

    public void queueRelease(Texture pTexture)
    {
        textureReleases.add(pTexture);
    }

    private void queueLoad(String pName, TextureSet pTexture)
    {
        bitmapLoads.add(new BitmapLoad(pName, pTexture));
    }

    public void queueLoad(Bitmap pBitmap, String pName, TextureSet pTexture)
    {
        bitmapLoads.add(new BitmapLoad(pName, pBitmap, pTexture));
    }

    /**
     * Queues the glyph bitmap, then spins until processLoads has removed that entry and returns
     * true. The wait continues only while load runs. Otherwise it returns false at once and leaves
     * the entry queued for a later processLoads.
     */
    public boolean queueFontTexture(TextFont pFont, BitmapRepository.PooledBitmap pBitmap)
    {
        fontTextureLoads.add(new FontTextureLoad(pFont, pBitmap));
        Thread.yield();
        boolean result = true;
        while(true)
        {
            result = true;
            synchronized(fontTextureLoads)
            {
                for(FontTextureLoad currentLoad : fontTextureLoads)
                    if(currentLoad.bitmap == pBitmap)
                    {
                        result = false;
                        break;
                    }
            }

            if(!result)
            {
                if(active && !cancelRequested && !ready) // Yield while waiting
                    Thread.yield();
                else
                    return false;
            }
            else
                return true;
        }
    }

    /**
     * Same handshake as queueFontTexture, using the string queue.
     */
    public boolean queueFontString(TextString pString, BitmapRepository.PooledBitmap pBitmap)
    {
        fontStringLoads.add(new FontStringLoad(pString, pBitmap));
        Thread.yield();
        boolean result = true;
        while(true)
        {
            result = true;
            synchronized(fontStringLoads)
            {
                for(FontStringLoad currentLoad : fontStringLoads)
                    if(currentLoad.bitmap == pBitmap)
                    {
                        result = false;
                        break;
                    }
            }

            if(!result)
            {
                if(active && !cancelRequested && !ready) // Yield while waiting
                    Thread.yield();
                else
                    return false;
            }
            else
                return true;
        }
    }

    /**
     * Clears the cancel request and the loading flag, then drops all queued work. clearAll leaves
     * the repository inactive until activate is called again.
     */
    private void cancelLoad()
    {
        Log.w(TAG, "Cancelling load");
        cancelRequested = false;
        loading = false;
        clearAll();
    }

    /**
     * Between steps it checks for a cancel, so a request from activate or deactivate takes effect
     * at the next check. Returns true only when every queued load has been uploaded.
     */
    public boolean load()
    {
        loading = true;
        ready = false;

        // Queued first, so its texture is the earliest in line for loadNextBitmap.
        queueTexture("loading");

        if(cancelRequested)
        {
            cancelLoad();
            return false;
        }

        mediumFont.loadGlyphs();

        if(cancelRequested)
        {
            cancelLoad();
            return false;
        }

        queueTexture("white_square");

        if(cancelRequested)
        {
            cancelLoad();
            return false;
        }

        smallFont.loadGlyphs();

        if(cancelRequested)
        {
            cancelLoad();
            return false;
        }

        largeFont.loadGlyphs();

        if(cancelRequested)
        {
            cancelLoad();
            return false;
        }

        // Every texture to preload, queued in this order through queueTexture.
        LinkedList<String> loadList = new LinkedList<>();
        loadList.add("rounded_rectangle_0_0");
        loadList.add("rounded_rectangle_0_1");
        loadList.add("rounded_rectangle_0_2");
        loadList.add("rounded_rectangle_1_0");
        loadList.add("rounded_rectangle_1_1");
        loadList.add("rounded_rectangle_1_2");
        loadList.add("rounded_rectangle_2_0");
        loadList.add("rounded_rectangle_2_1");
        loadList.add("rounded_rectangle_2_2");
        loadList.add("resource_gradient");
        loadList.add("resource_energy");
        loadList.add("resource_water");
        loadList.add("resource_minerals");
        loadList.add("resource_system");
        loadList.add("resource_bays");
        loadList.add("resource_coins");
        loadList.add("star_class_f");
        loadList.add("star_class_k");
        loadList.add("star_class_m");
        loadList.add("star_class_o");
        loadList.add("planet_gaseous");
        loadList.add("planet_hot_neptune");
        loadList.add("planet_liquid");
        loadList.add("planet_terrestrial");
        loadList.add("colony");
        loadList.add("extractor_inactive");
        // Adds pairs such as extractor_bottom_01 and extractor_top_01, up to 10.
        for(int i = 1; i <= 10; i++)
        {
            loadList.add(String.format(Locale.US, "extractor_bottom_%02d", i));
            loadList.add(String.format(Locale.US, "extractor_top_%02d", i));
        }
        loadList.add("defense_pylon");
        loadList.add("ship_yard");
        loadList.add("icon_add");
        loadList.add("icon_build");
        loadList.add("icon_cancel");
        loadList.add("icon_colonizer");
        loadList.add("icon_colony");
        loadList.add("icon_deactivated");
        loadList.add("icon_defense_pylon");
        loadList.add("icon_delete");
        loadList.add("icon_down");
        loadList.add("icon_exit");
        loadList.add("icon_extractor");
        loadList.add("icon_fighter");
        loadList.add("icon_flag");
        loadList.add("icon_fleet");
        loadList.add("icon_forto");
        loadList.add("icon_help");
        loadList.add("icon_hull");
        loadList.add("icon_info");
        loadList.add("icon_launch");
        loadList.add("icon_left");
        loadList.add("icon_map");
        loadList.add("icon_menu");
        loadList.add("icon_message");
        loadList.add("icon_navigation");
        loadList.add("icon_participants");
        loadList.add("icon_pragmat");
        loadList.add("icon_refresh");
        loadList.add("icon_right");
        loadList.add("icon_save");
        loadList.add("icon_select");
        loadList.add("icon_select_all");
        loadList.add("icon_settings");
        loadList.add("icon_shield");
        loadList.add("icon_ship");
        loadList.add("icon_ship_yard");
        loadList.add("icon_shop");
        loadList.add("icon_smiley_angry");
        loadList.add("icon_smiley_happy");
        loadList.add("icon_system");
        loadList.add("icon_technology");
        loadList.add("icon_tank");
        loadList.add("icon_target");
        loadList.add("icon_thumbs_up");
        loadList.add("icon_tap");
        loadList.add("icon_transfer");
        loadList.add("icon_up");
        loadList.add("icon_volume");
        loadList.add("icon_volume_down");
        loadList.add("icon_volume_up");
        loadList.add("icon_warning");
        loadList.add("icon_zoom");
        loadList.add("ship_colonizer");
        loadList.add("ship_colonizer_active");
        loadList.add("ship_colonizer_color");
        loadList.add("fighter_body");
        loadList.add("fighter_thrust");
        loadList.add("fighter_panel");
        loadList.add("ship_tank");
        loadList.add("ship_tank_active");
        loadList.add("ship_tank_color");
        loadList.add("weapon_laser");
        loadList.add("weapon_plasma_1");
        loadList.add("weapon_plasma_2");
        for(int i = 1; i <= 4; i++)
            loadList.add(String.format(Locale.US, "ripple_%02d", i));
        for(int i = 1; i <= 19; i++)
            loadList.add(String.format(Locale.US, "expl_%02d", i));
        for(int i = 1; i <= 20; i++)
        {
            loadList.add(String.format(Locale.US, "hull_%d", i));
            loadList.add(String.format(Locale.US, "shield_%d", i));
        }
        for(int i = 0; i <= 8; i++)
            loadList.add(String.format(Locale.US, "stars_%02d", i));
        for(int i = 1; i <= 9; i++)
        {
            loadList.add(String.format(Locale.US, "black_hole_%02d", i));
            loadList.add(String.format(Locale.US, "blue_nebula_%02d", i));
            loadList.add(String.format(Locale.US, "orange_nebula_%02d", i));
            loadList.add(String.format(Locale.US, "purple_nebula_%02d", i));
        }
        loadList.add("check_box_checked");
        loadList.add("check_box_unchecked");

        loadList.add("fleet");
        loadList.add("red_edge");
        loadList.add("selection");
        loadList.add("sphere");
        loadList.add("target");
        loadList.add("visible_circle");

        for(String item : loadList)
        {
            queueTexture(item);
            if(cancelRequested)
            {
                cancelLoad();
                return false;
            }
        }

        // Wait for all queued bitmap and texture loads to finish
        while(bitmapLoads.size() > 0 || textureLoads.size() > 0)
        {
            if(cancelRequested)
            {
                cancelLoad();
                return false;
            }

            Thread.yield();
        }

        loading = false;
        return true;
    }

    /**
     * Drops every queue and the pool, and marks the repository inactive and ready. TextureSets and
     * fonts are emptied rather than removed.
     */
    public void clearAll()
    {
        active = false;
        ready = true;
        tasks.clear();
        currentTask = null;
        bitmapLoads.clear();
        textureReleases.clear();
        fontReleases.clear();
        // Bitmaps held by uploads that will never run are unlocked before those queues are
        // cleared.
        synchronized(textureLoads)
        {
            for(TextureLoad textureLoad : textureLoads)
                textureLoad.bitmap.unlock();
        }
        textureLoads.clear();
        synchronized(fontTextureLoads)
        {
            for(FontTextureLoad fontLoad : fontTextureLoads)
                fontLoad.bitmap.unlock();
        }
        fontTextureLoads.clear();
        synchronized(fontStringLoads)
        {
            for(FontStringLoad fontLoad : fontStringLoads)
                fontLoad.bitmap.unlock();
        }
        fontStringLoads.clear();
        // Lists are copied and cleared under their locks, and the bitmaps are recycled after the
        // locks are released.
        LinkedList<PooledBitmap> tempList;
        synchronized(bitmaps)
        {
            tempList = new LinkedList<>(bitmaps);
            bitmaps.clear();
        }
        for(PooledBitmap pooledBitmap : tempList)
            pooledBitmap.bitmap.recycle();

        LinkedList<TempBitmap> tempBitmapsCopy;
        synchronized(tempBitmaps)
        {
            tempBitmapsCopy = new LinkedList<>(tempBitmaps);
            tempBitmaps.clear();
        }
        for(TempBitmap tempBitmap : tempBitmapsCopy)
            tempBitmap.bitmap.recycle();

        synchronized(textures)
        {
            for(TextureSet texture : textures.values())
                texture.clear();
        }

        smallFont.reset();
        mediumFont.reset();
        largeFont.reset();
    }

    /**
     * One texture request. The bitmap is null for a resource load by name, or set to a caller's
     * bitmap for loadTexture.
     */
    private class BitmapLoad
    {
        String name;
        Bitmap bitmap;
        TextureSet texture;

        BitmapLoad(String pName, TextureSet pTexture)
        {
            name = pName;
            bitmap = null;
            texture = pTexture;
        }

        BitmapLoad(String pName, Bitmap pBitmap, TextureSet pTexture)
        {
            name = pName;
            bitmap = pBitmap;
            texture = pTexture;
        }

        /**
         * Decodes a resource into a locked pooled bitmap. Returns null when its size cannot be
         * read, no pooled bitmap is available, or decoding fails.
         */
        PooledBitmap decodeResource(int pId)
        {
            PooledBitmap pooledBitmap;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            // A bounds-only pass gets the exact width and height, so obtainBitmap can find a
            // pooled bitmap of the same size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, pId, options);

            if(options.outWidth > 0 && options.outHeight > 0)
            {
                pooledBitmap = obtainBitmap(options.outWidth, options.outHeight, name + " load resource");
                if(pooledBitmap == null)
                {
                    Log.e(TAG, String.format(Locale.US, "Failed to find bitmap memory : %s (%d)",
                      name, pId));
                    pooledBitmap = null;
                }
                else
                {
                    options.inJustDecodeBounds = false;
                    // inBitmap asks the decoder to write into the pooled bitmap instead of
                    // allocating a new one.
                    options.inBitmap = pooledBitmap.bitmap;
                    Bitmap newBitmap;
                    try
                    {
                        newBitmap = BitmapFactory.decodeResource(resources, pId, options);
                    }
                    catch(OutOfMemoryError | IllegalArgumentException pError)
                    {
                        Log.e(TAG, String.format(Locale.US, "Failed to decode bitmap : %s (%d) : %s",
                          name, pId, pError.toString()));
                        return null;
                    }
                    if(newBitmap == null)
                    {
                        Log.e(TAG, String.format(Locale.US, "Failed to decode bitmap : %s (%d)", name, pId));
                        pooledBitmap = null;
                    }
                    else if(newBitmap != pooledBitmap.bitmap)
                    {
                        Log.d(TAG, "Decode resource created new bitmap");
                        pooledBitmap.unlock();
                        pooledBitmap = wrapBitmap(newBitmap, name + " decode created");
                    }
                }
            }
            else
            {
                Log.e(TAG, String.format(Locale.US, "Failed to decode bitmap size : %s (%d)", name, pId));
                pooledBitmap = null;
            }

            return pooledBitmap;
        }

        /**
         * Draws the source stretched onto a size-by-size square. Returns null when no pooled
         * bitmap can be had.
         */
        PooledBitmap downscale(PooledBitmap pOriginal, SizeBucket pSize)
        {
            PooledBitmap result = null;
            int size = sizes[pSize.ordinal()];

            PooledBitmap newBitmap = obtainBitmap(size, size, name + " downscale " + pSize.name());
            if(newBitmap != null)
            {
                Canvas canvas = new Canvas(newBitmap.bitmap);
                canvas.drawBitmap(pOriginal.bitmap, null, new Rect(0, 0, size, size), null);
                result = newBitmap;
            }

            return result;
        }

        /**
         * Fills up to six buckets from a given bitmap, from each "name_Npx" resource, or from a
         * sizeless drawable. Missing smaller buckets are downscaled, and every filled bucket is
         * queued for upload. Returns false when nothing was queued.
         */
        boolean load()
        {
            int[] resourceIds = { 0, 0, 0, 0, 0, 0 };
            PooledBitmap[] pooledBitmaps = { null, null, null, null, null, null };

            if(bitmap != null)
            { // Pre-set bitmap
                Log.d(TAG, "Loading bitmap " + name);
                // The caller's bitmap is wrapped, so once its upload unlocks it, releaseExpired
                // recycles it like any other pooled bitmap.
                pooledBitmaps[sizeBucketFor(bitmap.getWidth()).ordinal()] = wrapBitmap(bitmap, name);
            }
            else
            { // Find resources to load
                Log.d(TAG, "Loading resource " + name);
                SizeBucket[] sizeBuckets = SizeBucket.values();

                boolean foundId = false;
                for(SizeBucket sizeBucket : sizeBuckets)
                {
                    int id = resources.getIdentifier(String.format(Locale.US, "%s_%dpx", name,
                      sizes[sizeBucket.ordinal()]), "drawable", packageName);
                    if(id != 0)
                    {
                        resourceIds[sizeBucket.ordinal()] = id;
                        foundId = true;
                    }
                }

                if(foundId)
                { // Load bitmaps from found resources
                    for(SizeBucket sizeBucket : SizeBucket.values())
                    {
                        if(resourceIds[sizeBucket.ordinal()] != 0)
                        {
                            PooledBitmap pooledBitmap = decodeResource(resourceIds[sizeBucket.ordinal()]);
                            if(pooledBitmap == null)
                                Log.e(TAG, "Failed to load resource : " + name);
                            else
                                pooledBitmaps[sizeBucket.ordinal()] = pooledBitmap;
                        }
                    }
                }
                else
                { // Find old style sizeless drawable
                    // A sizeless drawable is placed in the bucket chosen from its decoded width.
                    int id = resources.getIdentifier(name, "drawable", packageName);
                    if(id != 0)
                    {
                        PooledBitmap pooledBitmap = decodeResource(id);
                        if(pooledBitmap == null)
                            Log.e(TAG, "Failed to load resource : " + name);
                        else
                        {
                            SizeBucket sizeBucket = sizeBucketFor(pooledBitmap.bitmap.getWidth());
                            pooledBitmaps[sizeBucket.ordinal()] = pooledBitmap;
                            resourceIds[sizeBucket.ordinal()] = id;
                        }
                    }
                    else
                        Log.e(TAG, "No resource found for name : " + name);
                }
            }

            // Fill missing sizes by downscaling
            for(SizeBucket sizeBucket : SizeBucket.values())
            {
                if(pooledBitmaps[sizeBucket.ordinal()] == null)
                {
                    // Find next size
                    boolean next = false;
                    SizeBucket foundSize = null;
                    for(SizeBucket findSize : SizeBucket.values())
                    {
                        if(next)
                        {
                            if(pooledBitmaps[findSize.ordinal()] != null)
                            {
                                foundSize = findSize;
                                break;
                            }
                        }
                        else if(sizeBucket == findSize)
                            next = true;
                    }

                    if(foundSize != null)
                    {
                        pooledBitmaps[sizeBucket.ordinal()] =
                          downscale(pooledBitmaps[foundSize.ordinal()], sizeBucket);
                        // A downscaled tile records the resource id of its source.
                        resourceIds[sizeBucket.ordinal()] = resourceIds[foundSize.ordinal()];
                    }
                }
            }

            boolean added = false;

            // Queue texture uploads
            for(SizeBucket sizeBucket : SizeBucket.values())
                if(pooledBitmaps[sizeBucket.ordinal()] != null)
                {
                    added = true;
                    queueTextureLoad(texture, pooledBitmaps[sizeBucket.ordinal()],
                      resourceIds[sizeBucket.ordinal()], sizeBucket);
                }

            return added;
        }
    }

    public PooledBitmap obtainBitmap(int pWidth, int pHeight, String pTag)
    {
        return obtainBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888, pTag);
    }

    /**
     * Returns a free mutable bitmap of exactly this size and config, or a new one if fewer than
     * two such bitmaps exist. Otherwise it spins while load is running and returns null when no
     * load is running.
     */
    public PooledBitmap obtainBitmap(int pWidth, int pHeight, Bitmap.Config pConfig, String pTag)
    {
        while(true)
        {
            int count = 0;
            synchronized(bitmaps)
            { // Find matching size bitmap
                for(PooledBitmap pooledBitmap : bitmaps)
                    if(pooledBitmap.bitmap.getConfig() == pConfig && pooledBitmap.bitmap.isMutable() &&
                      pooledBitmap.bitmap.getWidth() == pWidth && pooledBitmap.bitmap.getHeight() == pHeight)
                    {
                        count++;
                        if(pooledBitmap.lock(pTag))
                            return pooledBitmap;
                    }
            }

            // For example, a request for 256x256 ARGB_8888 where one matching bitmap exists and is
            // locked allocates a second. With two matching bitmaps both locked, the call waits.
            if(count < 2) // Allocate new bitmap
            {
                PooledBitmap newBitmap;
                try
                {
                    Log.d(TAG, String.format(Locale.US, "Allocating new %s bitmap #%d (%d, %d)", pConfig.name(),
                      count + 1, pWidth, pHeight));
                    newBitmap = new PooledBitmap(pTag, pWidth, pHeight, pConfig);
                }
                catch(OutOfMemoryError pError)
                {
                    Log.e(TAG, String.format(Locale.US, "Failed to allocate %s bitmap #%d (%d, %d)",
                      pConfig.name(), count + 1, pWidth, pHeight));
                    return null;
                }
                bitmaps.add(newBitmap);
                return newBitmap;
            }
            else
            {
                if(active && !cancelRequested && !ready) // Yield while waiting
                    Thread.yield();
                else
                    return null;
            }
        }
    }

    /**
     * An existing wrapper is returned as it is, without being locked. A new wrapper is created
     * locked and added to the pool.
     */
    private PooledBitmap wrapBitmap(Bitmap pBitmap, String pTag)
    {
        synchronized(bitmaps)
        { // Find existing wrapper
            for(PooledBitmap pooledBitmap : bitmaps)
                if(pooledBitmap.bitmap == pBitmap)
                    return pooledBitmap;
        }

        // Create new wrapper
        PooledBitmap newBitmap = new PooledBitmap(pTag, pBitmap);
        bitmaps.add(newBitmap);
        return newBitmap;
    }
}
