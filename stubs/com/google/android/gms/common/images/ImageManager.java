// Stand-in for com.google.android.gms.common.images.ImageManager of Google Play services, which can't be had
// here: loads a player's icon from its Uri. The game calls the one operation under two names, a(listener,
// uri) with listener a_2 and loadImage(listener, uri) with OnImageLoadedListener. The stand-in players' icons
// are android.resource Uris; the image is loaded on the main looper after the call returns, and a Uri that
// gives no image gets no callback.
package com.google.android.gms.common.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

import java.io.InputStream;
import java.util.List;

public class ImageManager
{
  public interface a_2
  {
    void a(Uri uri, Drawable drawable, boolean isRequestedDrawable);
  }

  public interface OnImageLoadedListener
  {
    void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
  }

  private final Context context;

  private ImageManager(Context context)
  {
    this.context = context.getApplicationContext();
  }

  public static ImageManager a(Context context)
  {
    // Makes a new manager on each call, whereas Play services' create() hands out one shared
    // instance.
    return new ImageManager(context);
  }

  public void a(final a_2 listener, final Uri uri)
  {
    loadImage(new OnImageLoadedListener()
    {
      @Override
      public void onImageLoaded(Uri loadedUri, Drawable drawable, boolean isRequestedDrawable)
      {
        listener.a(loadedUri, drawable, isRequestedDrawable);
      }
    }, uri);
  }

  public void loadImage(final OnImageLoadedListener listener, final Uri uri)
  {
    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The image is read on the main thread, whereas Play services loads it off that thread.
        Drawable drawable = load(uri);
        // On a failed load Play services still calls back, with a null or placeholder drawable and
        // isRequestedDrawable false.
        if(drawable != null)
          listener.onImageLoaded(uri, drawable, true);
      }
    });
  }

  private Drawable load(Uri uri)
  {
    try
    {
      // android.resource://package/id or android.resource://package/type/name
      if(ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()))
      {
        List<String> path = uri.getPathSegments();
        int id = path.size() == 1 ? Integer.parseInt(path.get(0))
          : context.getResources().getIdentifier(path.get(1), path.get(0), uri.getAuthority());
        return context.getResources().getDrawable(id, null);
      }

      InputStream stream = context.getContentResolver().openInputStream(uri);
      try
      {
        return Drawable.createFromStream(stream, uri.toString());
      }
      finally
      {
        stream.close();
      }
    }
    catch(Exception e)
    {
      Log.w("ImageManager", "No image for " + uri + " : " + e);
      return null;
    }
  }
}
