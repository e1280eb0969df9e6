// Stand-in for com.facebook.share.widget.LikeView from the Facebook SDK, which can't be had here. A plain
// view that takes the two setters the menu calls and keeps their values; it draws nothing and talks to no
// service.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LikeView extends View
{
  /**
   * The SDK's enum also has BOTTOM and INLINE, and its ObjectType also has UNKNOWN and OPEN_GRAPH.
   */
  public enum AuxiliaryViewPosition
  {
    TOP
  }

  public enum ObjectType
  {
    PAGE
  }

  private AuxiliaryViewPosition auxiliaryViewPosition;
  private String objectId;
  private ObjectType objectType;

  public LikeView(Context context)
  {
    super(context);
  }

  public LikeView(Context context, AttributeSet attributes)
  {
    super(context, attributes);
  }

  public void setAuxiliaryViewPosition(AuxiliaryViewPosition position)
  {
    auxiliaryViewPosition = position;
  }

  public void setObjectIdAndType(String objectId, ObjectType objectType)
  {
    this.objectId = objectId;
    this.objectType = objectType;
  }
}
