// Stand-in for com.google.android.gms.drive.k of Google Drive (obfuscated name as the game writes it), which
// can't be had here: the changes to a file's metadata, made with the builder k.a_2 (b(title), a(mime type),
// a(custom property key, value), a() builds).
package com.google.android.gms.drive;

import java.util.HashMap;
import java.util.Map;

public class k
{
  final String title;
  final String mimeType;
  final Map<com.google.android.gms.drive.metadata.a_2, String> customProperties;

  private k(a_2 builder)
  {
    title = builder.title;
    mimeType = builder.mimeType;
    customProperties = new HashMap<>(builder.customProperties);
  }

  public static class a_2
  {
    private String title;
    private String mimeType;
    private final Map<com.google.android.gms.drive.metadata.a_2, String> customProperties = new HashMap<>();

    public a_2 b(String title)
    {
      this.title = title;
      return this;
    }

    public a_2 a(String mimeType)
    {
      this.mimeType = mimeType;
      return this;
    }

    public a_2 a(com.google.android.gms.drive.metadata.a_2 key, String value)
    {
      customProperties.put(key, value);
      return this;
    }

    public k a()
    {
      return new k(this);
    }
  }
}
