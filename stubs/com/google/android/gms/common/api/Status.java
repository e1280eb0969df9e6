// Stand-in for com.google.android.gms.common.api.Status of Google Play services, which can't be had here:
// the outcome of a call to the games service stand-in. c() is success, a() the status code, b() the status
// itself (results of type Status are read as result.b()).
package com.google.android.gms.common.api;

public class Status
{
  private final int statusCode;

  public Status(int statusCode)
  {
    this.statusCode = statusCode;
  }

  public boolean c()
  {
    // Play services' Status also counts negative codes as success.
    return statusCode == 0;
  }

  public int a()
  {
    return statusCode;
  }

  public Status b()
  {
    return this;
  }

  @Override
  public String toString()
  {
    return "Status{statusCode=" + statusCode + "}";
  }
}
