/*
 * Checks BitmapRepository under Robolectric with a NoOpGL context: drawable names resolve to
 * size-bucketed resources, queued textures decode and upload, fonts measure and wrap text, cached
 * strings rebuild after a font reset, and the translucent blend mode sets the alpha blend factors.
 * The helpers play the game's threads on the test thread, pumping loadNextBitmap for the loader
 * and processLoads for the GL thread.
 */
package com.CyreLin.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.gl.NoOpGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapRepositoryTest
{
    private BitmapRepository repository;
    private Renderer renderer;

    @Before
    public void setUp()
    {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        repository = new BitmapRepository(resources, "com.CyreLin.FinalFlightColonies");
        renderer = new Renderer(new NoOpGL(), Color.BLACK, resources);
        Texture.initBuffers();
        repository.activate();
    }

    /** Decodes every queued drawable and uploads it, as the loader and GL threads do. */
    private void loadQueued()
    {
        // Decodes until loadNextBitmap returns false, uploading after each decode; 20 more
        // processLoads passes then drain uploads still pending after the last decode.
        while(repository.loadNextBitmap())
            repository.processLoads(renderer);
        for(int i = 0; i < 20; i++)
            repository.processLoads(renderer);
    }

    /** Runs the repository's load, with its uploads, as the loader and GL threads do. */
    private void loadAll() throws InterruptedException
    {
        // While load runs on its own thread, this one pumps decodes and uploads, and stops once
        // that thread has ended.
        Thread loader = new Thread(repository::load);
        loader.start();
        while(loader.isAlive())
        {
            repository.loadNextBitmap();
            repository.processLoads(renderer);
        }
    }

    /** Builds a cached string on a task thread while this one uploads, as the GL thread does. */
    private void build(TextFont.TextString pString) throws InterruptedException
    {
        Thread builder = new Thread(pString::run);
        builder.start();
        while(builder.isAlive())
            repository.processLoads(renderer);
    }

    @Test
    public void resolvesSizeBucketedDrawableElsePlainName()
    {
        TextureSet minerals = repository.getTexture("resource_minerals");
        TextureSet add = repository.getTexture("icon_add");
        loadQueued();

        // resource_minerals has a _128px variant, which LOW uses; icon_add has none, so even XLOW
        // gets the plain drawable.
        assertEquals(R.drawable.resource_minerals_128px, minerals.getTile(BitmapRepository.SizeBucket.LOW).getIndex());
        assertEquals(R.drawable.icon_add, add.getTile(BitmapRepository.SizeBucket.XLOW).getIndex());
        assertTrue(repository.hasTexture("icon_add") && !repository.hasTexture("icon_none"));
    }

    @Test
    public void textureSetLoadsAndUploadsThroughGL()
    {
        TextureSet planet = repository.getTexture("planet_liquid");
        loadQueued();

        assertTrue(planet.hasTile(BitmapRepository.SizeBucket.XLOW) && planet.hasTile(BitmapRepository.SizeBucket.XXXLOW));
        assertTrue(planet.drawForSize(renderer, 500));
    }

    @Test
    public void textWrapsAndMeasuresByTheFont() throws InterruptedException
    {
        loadAll();
        TextFont font = repository.smallFont;

        assertTrue(font.isReady() && font.getLineHeight() > font.getFontSize());
        float width = font.measureWidth("alpha beta");
        assertEquals(font.measureWidth("alpha") + font.spaceAdvance + font.measureWidth("beta"), width, 0.001f);
        // The test expects "@fleet" to measure as a fixed 1.25 rather than by its letters,
        // followed by one space advance and the width of "x".
        assertEquals(1.25f + font.spaceAdvance + font.measureWidth("x"), repository.measureWidth(font, "@fleet x"), 0.001f);
        // Wrapping at exactly the width of "alpha beta" keeps both words on one line, so a line
        // equal to the limit fits, and "gamma" starts the next line.
        assertEquals(Arrays.asList("alpha beta", "gamma"), repository.wrapText(font, "alpha beta gamma", width));
    }

    @Test
    public void cachedStringIsBuiltAgainAfterAResetAndTextWithNothingToDrawBuildsNone() throws InterruptedException
    {
        loadAll();
        TextFont font = repository.smallFont;
        TextFont.TextString string = font.getDefaultString("alpha");
        build(string);
        assertTrue(string.isLoaded());

        // After reset, the same TextString must build and load again.
        font.reset();
        build(string);
        assertTrue(string.isLoaded());
        // Both runs must return false because they are joined by ||: text of newlines only and the
        // escaped string both build nothing.
        assertFalse(font.getDefaultString("\n\n").run() || font.getDefaultString("\u0418\u0432\u0430\u043d").run());
    }

    @Test
    public void translucentBlendsOverTheDestination()
    {
        int[] factors = new int[2];
        Renderer blending = new Renderer(new NoOpGL()
        {
            // Records the factors that setBlendMode passes to glBlendFunc.
            @Override public void glBlendFunc(int pSource, int pDestination) { factors[0] = pSource; factors[1] = pDestination; }
        }, Color.BLACK, RuntimeEnvironment.getApplication().getResources());
        blending.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
        assertArrayEquals(new int[] { GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA }, factors);
    }
}
