/*
 * Extends HashSet so that size, add, addAll, clear, contains and remove each run synchronized on
 * the set itself. Any other inherited method keeps HashSet's own behaviour.
 */
package com.CyreLin.util;

import java.util.Collection;
import java.util.HashSet;

public class SynchronizedHashSet<T> extends HashSet<T>
{
  public SynchronizedHashSet()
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
  public synchronized boolean addAll(Collection<? extends T> otherList)
  {
    // addAll holds the same lock as add, so a bulk insert is not interleaved with single adds or
    // removals made through these methods.
    return super.addAll(otherList);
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
