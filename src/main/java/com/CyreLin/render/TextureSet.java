/*
 * Keeps at most one Texture per BitmapRepository.SizeBucket and draws the one for a requested
 * bucket or pixel width, falling back to the highest bucket set since the last clear when that
 * slot is empty.
 */
package com.CyreLin.render;

public class TextureSet
{
    public BitmapRepository bitmapRepository;
    private Texture[] tiles;
    /**
     * Bucket with the largest ordinal set since the last clear; setTile only raises it, and clear
     * sets it back to null.
     */
    private BitmapRepository.SizeBucket highestLevel;

    public TextureSet(BitmapRepository pBitmapRepository)
    {
        bitmapRepository = pBitmapRepository;
        tiles = new Texture[BitmapRepository.SizeBucket.values().length];
        for(int x = 0; x < tiles.length; x++)
            tiles[x] = null;
        highestLevel = null;
    }

    /**
     * Falls back to the tile at highestLevel; returns null when neither exists.
     */
    public Texture getTile(BitmapRepository.SizeBucket pSizeBucket)
    {
        return tiles[pSizeBucket.ordinal()] != null ? tiles[pSizeBucket.ordinal()] : highestLevel != null ? tiles[highestLevel.ordinal()] : null;
    }

    /**
     * A replaced texture is queued for release through the repository; a null pTexture empties the
     * slot but leaves highestLevel as it was.
     */
    public void setTile(BitmapRepository.SizeBucket pSizeBucket, Texture pTexture)
    {
        if(tiles[pSizeBucket.ordinal()] != null)
            bitmapRepository.queueRelease(tiles[pSizeBucket.ordinal()]);

        tiles[pSizeBucket.ordinal()] = pTexture;
        if(highestLevel == null || pSizeBucket.ordinal() > highestLevel.ordinal())
            highestLevel = pSizeBucket;
    }

    public boolean drawForSize(Renderer pRenderer, int pPixelWidth)
    {
        return drawTile(pRenderer, BitmapRepository.sizeBucketFor(pPixelWidth));
    }

    public boolean drawTile(Renderer pRenderer, BitmapRepository.SizeBucket pBucket)
    {
        boolean result;

        Texture tile = getTile(pBucket);

        if(tile == null)
            result = false;
        else
        {
            tile.draw(pRenderer);
            result = true;
        }

        return result;
    }

    /**
     * Unlike getTile there is no fallback here: the exact bucket must hold a loaded texture.
     */
    public boolean hasTileFor(int pPixelWidth)
    {
        BitmapRepository.SizeBucket bucket = BitmapRepository.sizeBucketFor(pPixelWidth);
        return tiles[bucket.ordinal()] != null && tiles[bucket.ordinal()].isLoaded();
    }

    public boolean hasTile(BitmapRepository.SizeBucket pLevel)
    {
        return tiles[pLevel.ordinal()] != null && tiles[pLevel.ordinal()].isLoaded();
    }

    /**
     * Drops the references only; nothing is queued for release.
     */
    public void clear()
    {
        highestLevel = null;
        for(int x = 0; x < tiles.length; x++)
            tiles[x] = null;
    }
}
