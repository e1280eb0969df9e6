/*
 * Checks that a DataObject tree survives a saved file, plain bytes and compressed bytes, that put
 * differs from add, and which exception types missing or mistyped reads and malformed text or
 * bytes raise. sample builds one tree with repeated, typed, unnamed, empty and quoted children,
 * and its toBytes(false) output is the yardstick that every round trip is compared against.
 */
package com.CyreLin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataObjectTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static DataObject sample()
  {
    DataObject root = new DataObject("Root");
    root.add("id", 1);
    root.add("id", 2);
    root.put("time", 5L);
    root.put("rate", 1.5f);
    root.add("on", true);
    root.add("text", "a \"quoted\"\nline");
    // point has no name, so it comes back with a null name in the child order.
    DataObject point = new DataObject();
    point.put("x", 3);
    root.add(point);
    root.put("location", new DataObject("Other"));
    root.add(new DataObject("Version", "1.1.6"));
    return root;
  }

  private static DataObject fromBytes(byte[] bytes, boolean compressed) throws Exception
  {
    return new DataObject(new DataInputStream(new ByteArrayInputStream(bytes)), compressed);
  }

  @Test
  public void treeSurvivesTextAndBytes() throws Exception
  {
    DataObject root = sample();
    byte[] expected = root.toBytes(false);

    // save and load make the text round trip, which is checked against the same bytes as the byte
    // round trips.
    root.save(folder.getRoot(), "current.player");
    DataObject loaded = DataObject.load(folder.getRoot(), "current.player");
    assertArrayEquals(expected, loaded.toBytes(false));
    assertArrayEquals(expected, fromBytes(expected, false).toBytes(false));
    assertArrayEquals(expected, fromBytes(root.toBytes(true), true).toBytes(false));
    // The first 8 bytes of the compressed form are enough for readName to recover the root's name.
    assertEquals("Root", DataObject.readName(java.util.Arrays.copyOf(root.toBytes(true), 8)));

    // Repeated and unnamed children come back in order, with their types
    List<String> names = new ArrayList<>();
    for(DataObject child : loaded)
      names.add(child.name);
    assertEquals(java.util.Arrays.asList("id", "id", "time", "rate", "on", "text", null, "location", "Version"), names);
    assertEquals(DataObject.ValueType.LONG, loaded.getChild("time").getType());
    assertEquals(5L, loaded.getLong("time"));
    assertEquals("a \"quoted\"\nline", loaded.getString("text"));
    assertEquals(0, loaded.getChild("location").size());
  }

  @Test
  public void putReplacesAndAddAppends() throws Exception
  {
    DataObject data = new DataObject("D");
    data.put("n", 1);
    data.put("n", 2);
    data.add("n", 3);
    // The second put replaces the first value and add appends another "n", so there are two
    // children and getInt finds the first one, which is now 2.
    assertEquals(2, data.size());
    assertEquals(2, data.getInt("n"));
  }

  @Test
  public void wrongReadsRaiseDeclaredExceptions() throws Exception
  {
    DataObject data = sample();
    // A missing name gives JsonParseException, a string read as an int gives BadFormatException,
    // and asking the root object for a string value gives BadFormatException.
    try { data.getInt("missing"); fail(); } catch(DataObject.JsonParseException expected) { }
    try { data.getInt("text"); fail(); } catch(DataObject.BadFormatException expected) { }
    try { data.getStringValue(); fail(); } catch(DataObject.BadFormatException expected) { }
  }

  private void loadText(String text, Class<? extends Exception> expected) throws Exception
  {
    FileOutputStream output = new FileOutputStream(new File(folder.getRoot(), "bad"));
    output.write(text.getBytes(StandardCharsets.UTF_8));
    output.close();
    try
    {
      DataObject.load(folder.getRoot(), "bad");
      // fail throws an AssertionError, which the catch of Exception doesn't take, so a load that
      // succeeds still fails the test; getClass must match exactly, so subclasses fail too.
      fail(text);
    }
    catch(Exception e)
    {
      assertEquals(text, expected, e.getClass());
    }
  }

  @Test
  public void malformedTextRaisesDeclaredExceptions() throws Exception
  {
    // An unclosed list, a missing value and a name with nothing else are parse errors; the last
    // two texts must give InvalidValueException.
    loadText("{\"name\":\"x\",\"list\":[", DataObject.JsonParseException.class);
    loadText("{\"name\":\"x\",\"int\":}", DataObject.JsonParseException.class);
    loadText("{\"name\":\"x\"}", DataObject.JsonParseException.class);
    loadText("{\"double\":1.0}", DataObject.InvalidValueException.class);
    loadText("{\"int\":1.5}", DataObject.InvalidValueException.class);
  }

  @Test
  public void malformedBytesRaiseDeclaredExceptions() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(bytes);
    // A false boolean, OBJECT's ordinal and the int -1, read as uncompressed, must give
    // BadFormatException.
    output.writeBoolean(false);
    output.writeByte(DataObject.ValueType.OBJECT.ordinal());
    output.writeInt(-1);
    try { fromBytes(bytes.toByteArray(), false); fail(); } catch(DataObject.BadFormatException expected) { }

    // A zero byte followed by type byte 99, which matches no ValueType, must give
    // InvalidValueException.
    byte[] unknownType = { 0, 99 };
    try { fromBytes(unknownType, false); fail(); } catch(DataObject.InvalidValueException expected) { }
  }
}
