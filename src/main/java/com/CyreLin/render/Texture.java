/*
 * Holds one OpenGL ES 1.0 texture and draws it on a unit quad centered at the origin, made of two
 * triangles from -0.5 to 0.5. The vertex and texture-coordinate arrays are shared static direct
 * buffers, which initBuffers must fill before any draw. The constructor uploads the bitmap at
 * once. textureId stays -1 whenever no GL texture is held, which isLoaded, draw and release all
 * test.
 */
package com.CyreLin.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture
{
  private static ByteBuffer vertexBytes = null;
  private static ByteBuffer texCoordBytes = null;

  private static FloatBuffer vertexBuffer = null;
  private static FloatBuffer texCoordBuffer = null;

  /**
   * Each pair belongs to the vertex at the same position below. t is 1 at the lower vertices and 0
   * at the upper ones because a bitmap's first row uploads at t 0, which keeps the image upright.
   */
  private static float texCoords[] = {
    0.0f, 1.0f,
    0.0f, 0.0f,
    1.0f, 0.0f,
    1.0f, 0.0f,
    1.0f, 1.0f,
    0.0f, 1.0f
  };

  private static float vertices[] = {
    // Face
    -0.5f, -0.5f, 0.0f,
    -0.5f, 0.5f, 0.0f,
    0.5f, 0.5f, 0.0f,

    0.5f, 0.5f, 0.0f,
    0.5f, -0.5f, 0.0f,
    -0.5f, -0.5f, 0.0f
  };

  /**
   * Runs once; later calls see vertexBytes set and return. Direct buffers in native byte order are
   * what the gl pointer calls read, and each is rewound so drawing starts at the first float.
   */
  public static void initBuffers()
  {
    if(Texture.vertexBytes == null)
    {
      Texture.vertexBytes = ByteBuffer.allocateDirect(Texture.vertices.length * 4);
      Texture.vertexBytes.order(ByteOrder.nativeOrder());
      Texture.vertexBuffer = Texture.vertexBytes.asFloatBuffer();
      Texture.vertexBuffer.put(Texture.vertices);
      ((Buffer)Texture.vertexBuffer).position(0);

      Texture.texCoordBytes = ByteBuffer.allocateDirect(Texture.texCoords.length * 4);
      Texture.texCoordBytes.order(ByteOrder.nativeOrder());
      Texture.texCoordBuffer = Texture.texCoordBytes.asFloatBuffer();
      Texture.texCoordBuffer.put(Texture.texCoords);
      ((Buffer)Texture.texCoordBuffer).position(0);
    }
  }

  private int index;
  private int textureId;

  public Texture(Renderer renderer, Bitmap bitmap, int index)
  {
    // -1 marks "no texture" and is set first, so a failed upload leaves the object unloaded but
    // usable.
    textureId = -1;
    this.index = index;

    uploadTexture(renderer, bitmap);
  }

  public boolean isLoaded()
  {
    return textureId != -1;
  }

  public int getIndex()
  {
    return index;
  }

  /**
   * Returns true at once if a texture is already held. A null or recycled bitmap returns false
   * with nothing allocated, and a zero id from glGenTextures counts as a failed allocation.
   */
  private boolean uploadTexture(Renderer renderer, Bitmap bitmap)
  {
    if(isLoaded())
      return true;

    if(bitmap == null || bitmap.isRecycled())
      return false;

    int[] textureIds = new int[1];

    renderer.gl.glGenTextures(1, textureIds, 0);

    if(textureIds[0] == 0)
    {
      Log.e("Texture", "Failed to allocate texture");
      return false;
    }

    textureId = textureIds[0];

    // Binding first makes the parameter and image calls below apply to this texture. Nearest
    // filtering and clamp-to-edge keep tile edges from blending with neighboring or wrapped
    // texels.
    renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

    // Filtering
    renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
      GL10.GL_NEAREST);
    renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
      GL10.GL_NEAREST);

    // Wrapping...
    renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
      GL10.GL_CLAMP_TO_EDGE);
    renderer.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
      GL10.GL_CLAMP_TO_EDGE);

    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

    return true;
  }

  public void draw(Renderer renderer)
  {
    if(!isLoaded())
      return;

    renderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

    renderer.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    renderer.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

    // Only the coordinate array is enabled here, so the caller must already have the vertex array
    // enabled.
    renderer.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

    renderer.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);

    renderer.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
  }

  /**
   * Returns 1 when a GL texture was deleted and 0 when none was held, so a second call does
   * nothing and callers can add up the results.
   */
  public int release(Renderer renderer)
  {
    if(textureId != -1)
    {
      int[] ids = new int[1];
      ids[0] = textureId;
      renderer.gl.glDeleteTextures(1, ids, 0);
      textureId = -1;
      return 1;
    }

    return 0;
  }
}
