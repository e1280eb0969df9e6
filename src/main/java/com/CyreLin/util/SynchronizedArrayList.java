/*
 * Extends ArrayList so that size, add, clear, contains and remove(Object) each run synchronized on
 * the list itself. Any other inherited method keeps ArrayList's own behaviour.
 */
package com.CyreLin.util;

import java.util.ArrayList;

public class SynchronizedArrayList<T> extends ArrayList<T>
{
  public SynchronizedArrayList()
  {
    super();
  }

  @Override
  public synchronized int size()
  {
    return super.size();
  }

  @Override
  public synchronized boolean add(T value)
  {
    return super.add(value);
  }

  @Override
  public synchronized void clear()
  {
    super.clear();
  }

  @Override
  public synchronized boolean contains(Object object)
  {
    return super.contains(object);
  }

  @Override
  public synchronized boolean remove(Object object)
  {
    return super.remove(object);
  }
}
