/*
 * Hashtable subclass whose overrides only add the synchronized keyword and forward to the
 * superclass. Hashtable's own methods already lock the same instance, so locking is unchanged, and
 * methods that are not overridden behave exactly as in Hashtable.
 */
package com.CyreLin.util;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

public class SynchronizedHashtable<K, V> extends Hashtable<K, V>
{
  public SynchronizedHashtable()
  {
    super();
  }

  @Override
  public synchronized void clear()
  {
    super.clear();
  }

  @Override
  public synchronized boolean containsKey(Object key)
  {
    return super.containsKey(key);
  }

  @Override
  public synchronized Set<K> keySet()
  {
    return super.keySet();
  }

  @Override
  public synchronized V put(K key, V value)
  {
    return super.put(key, value);
  }

  @Override
  public synchronized V get(Object key)
  {
    return super.get(key);
  }

  @Override
  public synchronized Collection<V> values()
  {
    return super.values();
  }
}
