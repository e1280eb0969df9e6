package com.CyreLin.render;

import android.util.Log;

import com.CyreLin.util.DataObject;

import java.util.Locale;

/**
 * <p>
 * Represents an RGBA color. Defaults to half transparent white. The four channels are
 * stored internally as floating point numbers between 0 and 1.
 * </p>
 * 
 */
public class Color
{
  private static String tag = "Color";
  
  /**
   * These are shared, mutable instances. Copy one before changing it, as opaque() and withAlpha()
   * do.
   */
  public static Color WHITE  = new Color(1.0f, 1.0f, 1.0f, 1.0f);
  public static Color BLACK  = new Color(0.0f, 0.0f, 0.0f, 1.0f);
  public static Color DARK_GRAY  = new Color(0.3f, 0.3f, 0.3f, 1.0f);
  public static Color GRAY  = new Color(0.5f, 0.5f, 0.5f, 1.0f);
  public static Color DARKER_GRAY  = new Color(0.15f, 0.15f, 0.15f, 1.0f);
  public static Color RED = new Color(0.8f, 0.0f, 0.0f, 1.0f);
  public static Color GREEN  = new Color(0.0f, 0.8f, 0.0f, 1.0f);
  public static Color BLUE  = new Color(0.0f, 0.0f, 0.8f, 1.0f);
  public static Color YELLOW  = new Color(1.0f, 1.0f, 0.0f, 1.0f);


  /**
   * <p>
   * Contains the RGBA data. Stored as floating point numbers between 0 and 1.
   * </p>
   */
  public float[] components;

  /**
   * <p>
   * Creates a default half transparent white color.
   * </p>
   */
  public Color()
  {
    components = new float[4];
    components[0] = 1.0f;
    components[1] = 1.0f;
    components[2] = 1.0f;
    components[3] = 0.5f;
  }

  /**
   * <p>
   * Creates a color from the given rgba values.
   * </p>
   * 
   * @param red
   *          The red color component. Valid values are from 0.0f to 1.0f
   * @param green
   *          The green color component. Valid values are from 0.0f to 1.0f
   * @param blue
   *          The blue color component. Valid values are from 0.0f to 1.0f
   * @param alpha
   *          The alpha component. Valid values are from 0.0f to 1.0f
   */
  public Color(float red, float green, float blue, float alpha)
  {
    components = new float[4];
    components[0] = red;
    components[1] = green;
    components[2] = blue;
    components[3] = alpha;
  }

  /**
   * <p>
   * Creates a color from the given rgba data object.
   * </p>
   * 
   * @param data
   *          The data object holding the red, green, blue and alpha values.
   */
  public Color(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
  {
    // The array must exist before readJson writes into it.
    components = new float[4];
    readJson(data);
  }

  /**
   * Copy constructor.
   */
  public Color(Color other)
  {
    components = new float[4];
    components[0] = other.components[0];
    components[1] = other.components[1];
    components[2] = other.components[2];
    components[3] = other.components[3];
  }
  
  public Color(String colorString)
  {
    components = new float[4];
    parseHex(colorString);
  }

  /**
   * Returns a new color and leaves this one unchanged.
   */
  public Color opaque()
  {
    Color result = new Color(this);
    result.setAlpha(1.0f);
    return result;
  }

  public Color withAlpha(float alpha)
  {
    Color result = new Color(this);
    result.setAlpha(alpha);
    return result;
  }

  public DataObject toJson()
  {
    DataObject result = new DataObject();
    result.put("red", components[0]);
    result.put("green", components[1]);
    result.put("blue", components[2]);
    result.put("alpha", components[3]);
    return result;
  }
  
  /**
   * Accepts only "#RRGGBBAA", with each hex pair divided by 255. Example: "#ff800080" gives 1.0,
   * about 0.502, 0.0 and about 0.502. Any other length is logged and becomes white. Non-hex digits
   * make Integer.valueOf throw NumberFormatException.
   */
  public void parseHex(String pColorString)
  {
    if(pColorString.length() == 9 && pColorString.charAt(0) == '#')
    {
      components[0] = Integer.valueOf(pColorString.substring(1, 3), 16) / 255.0f;
      components[1] = Integer.valueOf(pColorString.substring(3, 5), 16) / 255.0f;
      components[2] = Integer.valueOf(pColorString.substring(5, 7), 16) / 255.0f;
      components[3] = Integer.valueOf(pColorString.substring(7, 9), 16) / 255.0f;
    }
    else
    {
      Log.e(tag, String.format("Invalid color string format : %s", pColorString));
      copyFrom(Color.WHITE);
    }
  }
  
  /**
   * Channels are truncated, not rounded. 0.5 gives 127 (7f), so toHex after parseHex of 80 gives
   * 80 only because 0.502 * 255 is just above 128.
   */
  public String toHex()
  {
    return String.format(Locale.getDefault(), "#%02x%02x%02x%02x", (int)(components[0] * 255.0f), (int)(components[1] * 255.0f), (int)(components[2] * 255.0f), (int)(components[3] * 255.0f));
  }

  /**
   * Reads the same keys that toJson writes.
   */
  public boolean readJson(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
  {
    components[0] = data.getFloat("red");
    components[1] = data.getFloat("green");
    components[2] = data.getFloat("blue");
    components[3] = data.getFloat("alpha");
    return true;
  }

  /**
   * <p>
   * Copies the given color's components into this color.
   * </p>
   * 
   * @param other
   *          The other color to copy.
   */
  public void copyFrom(Color other)
  {
    components[0] = other.components[0];
    components[1] = other.components[1];
    components[2] = other.components[2];
    components[3] = other.components[3];
  }

  public void setAlpha(float pAlpha)
  {
    components[3] = pAlpha;
  }
}
