/*
 * LinkedList subclass that makes a chosen set of methods synchronized on the list instance, each
 * forwarding to the superclass. Only these overrides take the lock. Other inherited LinkedList
 * methods, such as iterator, poll, peek, set and indexOf, run without it, so code that iterates or
 * mixes the two must lock the list itself.
 */
package com.CyreLin.util;

import java.util.Collection;
import java.util.LinkedList;

public class SynchronizedLinkedList<T> extends LinkedList<T>
{
  public SynchronizedLinkedList()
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

  /**
   * The check and the insert happen under one lock, so two threads adding equal values cannot both
   * succeed. Equality is by equals, and false means the value was already present. The nested
   * synchronized contains call re-enters the same lock.
   */
  public synchronized boolean addIfAbsent(T value)
  {
    if(!contains(value))
      return super.add(value);
    else
      return false;
  }

  @Override
  public synchronized void addFirst(T value)
  {
    super.addFirst(value);
  }

  @Override
  public synchronized void addLast(T value)
  {
    super.addLast(value);
  }

  @Override
  public synchronized boolean addAll(Collection<? extends T> otherList)
  {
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

  @Override
  public synchronized boolean removeAll(Collection<?> otherList)
  {
    return super.removeAll(otherList);
  }

  @Override
  public synchronized T removeLast()
  {
    return super.removeLast();
  }

  @Override
  public synchronized T removeFirst()
  {
    return super.removeFirst();
  }

  @Override
  public synchronized T element()
  {
    return super.element();
  }

  @Override
  public synchronized T get(int pIndex)
  {
    return super.get(pIndex);
  }

  @Override
  public synchronized T getFirst()
  {
    return super.getFirst();
  }

  @Override
  public synchronized T getLast()
  {
    return super.getLast();
  }

  @Override
  public synchronized T pollFirst()
  {
    return super.pollFirst();
  }
}
