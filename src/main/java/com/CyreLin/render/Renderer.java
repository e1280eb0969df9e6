/*
 * Wraps a GL10 fixed-function context for 2D drawing. The constructor sets smooth shading, turns
 * on blending and takes the clear colour from the theme. resize must run before drawing: it sets
 * the viewport and a projection in pixel units with the origin at the screen centre, then leaves
 * the modelview matrix active. Each frame runs beginFrame, then pushMatrix/popMatrix pairs with
 * transforms, colour and blend changes, then endFrame. The current blend mode is cached so
 * repeated requests skip the GL call.
 */
package com.CyreLin.render;

import android.content.res.Resources;
import android.opengl.GLU;

import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * Draws textures and colored primitives with an orthographic projection
 * centered on the screen.
 * </p>
 */
public class Renderer
{
  public static enum BlendMode
  {
    NONE, SOLID, TRANSLUCENT, TEXT
  }

  private final float[] viewMatrix = new float[16];
  private final float[] projectionMatrix = new float[16];
  private final float[] mvpMatrix = new float[16];
  private float[] tempMatrix = new float[16];

  protected GL10 gl;
  private Resources resources;

  private BlendMode blendMode;

  private int width, height;

  private Color theme;  // General background color
  private Color currentColor;

  private int stackDepth;
  private SynchronizedLinkedList<Object> stack;

  private final int rendererId;

  public Renderer(GL10 pGL, Color pTheme, Resources pResources)
  {
    rendererId = 0;

    gl = pGL;
    resources = pResources;
    blendMode = BlendMode.NONE;

    width = 0;
    height = 0;

    theme = pTheme;
    currentColor = Color.WHITE;

    stackDepth = 0;

    stack = new SynchronizedLinkedList<>();

    // Use smooth shading
    gl.glShadeModel(GL10.GL_SMOOTH);

     // Use alpha compositing
    gl.glEnable(GL10.GL_BLEND);

    // Initialize to default color
    gl.glClearColor(theme.components[0], theme.components[1], theme.components[2], theme.components[3]);
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public Color getColor()
  {
    return currentColor;
  }

  /**
   * For an 800 by 600 surface the projection spans -400..400 and -300..300, so one unit is one
   * pixel. Switching back to GL_MODELVIEW makes later transforms apply to the modelview stack.
   */
  public void resize(GL10 pGL, int pWidth, int pHeight)
  {
    gl = pGL;

    width = pWidth;
    height = pHeight;
    
    gl.glViewport(0, 0, width, height);
    
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    GLU.gluOrtho2D(gl, -width / 2.0f, width / 2.0f, -height / 2.0f, height / 2.0f);
    
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }

  /**
   * The context is replaced on each call. Setting blendMode back to NONE makes the next
   * setBlendMode with any other mode issue glBlendFunc, so nothing is skipped on the strength of
   * the last frame's state.
   */
  public void beginFrame(GL10 pGL)
  {
    gl = pGL;

    // Clear the screen
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    gl.glEnable(GL10.GL_TEXTURE_2D);

    gl.glFrontFace(GL10.GL_CW);
    
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    
    // Resets the modelview matrix, the mode that resize left active.
    gl.glLoadIdentity();
    blendMode = BlendMode.NONE;
  }

  public void pushMatrix()
  {
    gl.glPushMatrix();
    stackDepth++;
  }

  public void scale(float pXScale, float pYScale)
  {
    gl.glScalef(pXScale, pYScale, 1.0f);
  }

  public void scale(float pScale)
  {
    scale(pScale, pScale);
  }

  public void translate(float pX, float pY)
  {
    gl.glTranslatef(pX, pY, 0.0f);
  }

  public void translate(Vector2D pPosition)
  {
    translate(pPosition.x, pPosition.y);
  }

  /**
   * Takes radians and rotates about the z axis in degrees, as GL expects.
   */
  public void rotate(float pRadians)
  {
    gl.glRotatef((float)Math.toDegrees(pRadians), 0.0f, 0.0f, 1.0f);
  }

  public void setBlendMode(BlendMode pMode)
  {
    if(pMode != blendMode)
    {
      // SOLID uses the premultiplied alpha function (ONE, ONE_MINUS_SRC_ALPHA); TRANSLUCENT and
      // TEXT both use the standard SRC_ALPHA function.
      switch(pMode)
      {
        case SOLID:
          gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
          break;
        case TRANSLUCENT:
          gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
          break;
        case TEXT:
          gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
          break;
      }
      blendMode = pMode;
    }
  }

  /**
   * A null colour is ignored. The reference itself is stored, so getColor returns the caller's
   * object.
   */
  public void setColor(Color pColor)
  {
    if(pColor != null)
    {
      currentColor = pColor;
      gl.glColor4f(pColor.components[0], pColor.components[1], pColor.components[2], pColor.components[3]);
    }
  }

  /**
   * Each call must match an earlier pushMatrix; stackDepth counts the open pairs.
   */
  public void popMatrix()
  {
    gl.glPopMatrix();
    stackDepth--;
  }


  public void endFrame()
  {
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisable(GL10.GL_TEXTURE_2D);
  }
}
