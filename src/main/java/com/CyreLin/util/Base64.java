/*
 * decode is the only entry point: input the platform rejects with IllegalArgumentException is
 * rethrown, with its message, as the checked Base64DecoderException.
 */
package com.CyreLin.util;

/**
 * Base64 decoding with a checked error, handing on to the platform's decoder.
 */
public class Base64
{
  public static class Base64DecoderException extends Exception
  {
    public Base64DecoderException(String pMessage)
    {
      super(pMessage);
    }
  }

  public static byte[] decode(String pText) throws Base64DecoderException
  {
    try
    {
      return android.util.Base64.decode(pText, android.util.Base64.DEFAULT);
    }
    catch(IllegalArgumentException e)
    {
      throw new Base64DecoderException(e.getMessage());
    }
  }
}
