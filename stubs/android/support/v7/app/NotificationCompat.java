// Stand-in for android.support.v7.app.NotificationCompat from the Android support library, which is served
// only as an AAR that Maven puts on no class path. Its Builder is a thin class over the platform
// Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat
{
  /**
   * Only these four setters exist here; the support Builder has many more, such as setContentText
   * and setAutoCancel.
   */
  public static class Builder
  {
    private final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public Builder(Context context)
    {
      builder = new Notification.Builder(context);
    }

    public Builder setSmallIcon(int icon)
    {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setLargeIcon(Bitmap icon)
    {
      builder.setLargeIcon(icon);
      return this;
    }

    public Builder setContentTitle(CharSequence title)
    {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setProgress(int max, int progress, boolean indeterminate)
    {
      builder.setProgress(max, progress, indeterminate);
      return this;
    }

    public Notification build()
    {
      return builder.build();
    }
  }
}
