/*
 * A ScrollView that forwards every scroll position change to registered listeners after the base
 * class has handled it. Listeners are kept in a synchronized list, each added at most once.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.CyreLin.util.SynchronizedLinkedList;

public class ScrollViewCustom extends ScrollView
{
    public static interface OnScrollListener
    {
        void onScrolled(ScrollViewCustom view, int x, int y, int oldX, int oldY);
    }
    /**
     * Created in every constructor, so it is never null; addIfAbsent keeps a listener from being
     * registered twice.
     */
    private final SynchronizedLinkedList<OnScrollListener> listeners;

    public ScrollViewCustom(Context context)
    {
        super(context);

        listeners = new SynchronizedLinkedList<>();
    }

    public ScrollViewCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        listeners = new SynchronizedLinkedList<>();
    }

    public ScrollViewCustom(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        listeners = new SynchronizedLinkedList<>();
    }

    public void addScrollListener(OnScrollListener listener) { listeners.addIfAbsent(listener); }

    public void removeScrollListener(OnScrollListener listener) { listeners.remove(listener); }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);

        // Listeners are called in list order on the thread running onScrollChanged, inside a block
        // synchronized on the list, with the new and previous scroll positions.
        synchronized(listeners)
        {
            for(OnScrollListener listener : listeners)
                listener.onScrolled(this, x, y, oldX, oldY);
        }
    }
}
