/*
 * Builders add or put typed children, and getters find the first child by name and check its
 * value. Two serialisations walk the tree recursively: writeText and TextReader for files, with
 * file access guarded by a static per-name lock, and writeBody and readBody for byte messages,
 * which always put a node's name ahead of its body. An OBJECT node keeps value null and a valued
 * node keeps an empty children list, so type decides which one counts. Only file access is
 * synchronised; the tree itself is not.
 */
package com.CyreLin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A named node of the save and message format. A node holds either one typed value or an ordered
 * list of children; children may repeat a name or have none, and keep their order.
 * The text form (files) is JSON: each node is an object with an optional "name" member and one
 * member named for its type ("int", "long", "float", "bool", "string" or "list").
 * The byte form (messages) starts with the name, so the first chunk alone gives it.
 */
public class DataObject implements Iterable<DataObject>
{
  public enum ValueType
  {
    /**
     * The ordinals are written as the type byte and index typeNames, so this order and typeNames
     * must stay aligned and unchanged.
     */
    INTEGER, LONG, FLOAT, BOOLEAN, STRING, OBJECT
  }

  // Malformed text, or a key asked for is missing
  public static class JsonParseException extends Exception
  {
    public JsonParseException(String pMessage)
    {
      super(pMessage);
    }
  }

  // A value is not of the type asked for, or the bytes are malformed
  public static class BadFormatException extends Exception
  {
    public BadFormatException(String pMessage)
    {
      super(pMessage);
    }
  }

  // A value the format can't hold, or one its reader rejects
  public static class InvalidValueException extends Exception
  {
    public InvalidValueException(String pMessage)
    {
      super(pMessage);
    }
  }

  // Type names of the text form, by ValueType ordinal
  private static final String[] typeNames = { "int", "long", "float", "bool", "string", "list" };

  // Names of the files being saved, loaded or copied
  private static final HashSet<String> lockedFiles = new HashSet<>();

  /**
   * This field is public and is overwritten by add or put with a key. Null means unnamed, and such
   * a child is never found by a key.
   */
  public String name;
  private ValueType type;
  /**
   * Holds a boxed Integer, Long, Float, Boolean or String matching type; it is null for OBJECT and
   * for a null string.
   */
  private Object value;
  private final ArrayList<DataObject> children = new ArrayList<>();

  // Create an unnamed node with children
  public DataObject()
  {
    this((String)null);
  }

  // Create a named node with children
  public DataObject(String pName)
  {
    name = pName;
    type = ValueType.OBJECT;
  }

  public DataObject(String pName, String pValue)
  {
    this(pName, ValueType.STRING, pValue);
  }

  public DataObject(String pName, boolean pValue)
  {
    this(pName, ValueType.BOOLEAN, pValue);
  }

  private DataObject(String pName, ValueType pType, Object pValue)
  {
    name = pName;
    type = pType;
    value = pValue;
  }

  // Read the byte form written by toBytes with the same compressed flag
  public DataObject(DataInputStream pInput, boolean pCompressed) throws IOException, BadFormatException, InvalidValueException
  {
    // The name is read before any inflating because toBytes writes it uncompressed, which is what
    // lets readName take it from the first chunk alone.
    name = readNodeName(pInput);
    DataInputStream input = pInput;
    // Only the body is inflated; InflaterInputStream reads pInput in buffered blocks, so it may
    // consume bytes beyond the deflated body.
    if(pCompressed)
      input = new DataInputStream(new InflaterInputStream(pInput));
    readBody(input);
  }

  /**
   * Reads a child inside a body that is already plain or already inflated, so there is no
   * compression flag; readBody calls it once per child.
   */
  private DataObject(DataInputStream pInput) throws IOException, BadFormatException, InvalidValueException
  {
    name = readNodeName(pInput);
    readBody(pInput);
  }

  public Iterator<DataObject> iterator()
  {
    return children.iterator();
  }

  public ValueType getType()
  {
    return type;
  }

  // Number of children
  public int size()
  {
    return children.size();
  }

  // Append a child, keeping its own name
  public void add(DataObject pChild)
  {
    // Duplicate names are kept, and getChild later sees only the first of them.
    children.add(pChild);
  }

  // Append a child under the given name
  public void add(String pKey, DataObject pChild)
  {
    // The given key replaces any name the child already had.
    pChild.name = pKey;
    add(pChild);
  }

  public void add(String pKey, int pValue)
  {
    add(new DataObject(pKey, ValueType.INTEGER, pValue));
  }

  public void add(String pKey, float pValue)
  {
    add(new DataObject(pKey, ValueType.FLOAT, pValue));
  }

  public void add(String pKey, boolean pValue)
  {
    add(new DataObject(pKey, ValueType.BOOLEAN, pValue));
  }

  public void add(String pKey, String pValue)
  {
    add(new DataObject(pKey, ValueType.STRING, pValue));
  }

  // Replace the first child with the same name, or append it
  public void put(DataObject pChild)
  {
    // A child with a null name never matches and is always appended; only the first match is
    // replaced, and later duplicates stay.
    for(int i = 0; i < children.size(); i++)
      if(pChild.name != null && pChild.name.equals(children.get(i).name))
      {
        children.set(i, pChild);
        return;
      }
    add(pChild);
  }

  public void put(String pKey, DataObject pChild)
  {
    pChild.name = pKey;
    put(pChild);
  }

  public void put(String pKey, int pValue)
  {
    put(new DataObject(pKey, ValueType.INTEGER, pValue));
  }

  public void put(String pKey, long pValue)
  {
    put(new DataObject(pKey, ValueType.LONG, pValue));
  }

  public void put(String pKey, float pValue)
  {
    put(new DataObject(pKey, ValueType.FLOAT, pValue));
  }

  public void put(String pKey, boolean pValue)
  {
    put(new DataObject(pKey, ValueType.BOOLEAN, pValue));
  }

  public void put(String pKey, String pValue)
  {
    put(new DataObject(pKey, ValueType.STRING, pValue));
  }

  public boolean has(String pKey)
  {
    return find(pKey) != null;
  }

  // First child with the name
  public DataObject getChild(String pKey) throws JsonParseException
  {
    // A missing key raises JsonParseException even for a tree read from bytes; the message names
    // this node, whose name may be null.
    DataObject result = find(pKey);
    if(result == null)
      throw new JsonParseException(String.format("Missing key %s in %s", pKey, name));
    return result;
  }

  public int getInt(String pKey) throws JsonParseException, BadFormatException
  {
    return getChild(pKey).getIntValue();
  }

  public long getLong(String pKey) throws JsonParseException, BadFormatException
  {
    return getChild(pKey).number().longValue();
  }

  public float getFloat(String pKey) throws JsonParseException, BadFormatException
  {
    return getChild(pKey).number().floatValue();
  }

  public boolean getBoolean(String pKey) throws JsonParseException, BadFormatException
  {
    return getChild(pKey).asBoolean();
  }

  public String getString(String pKey) throws JsonParseException, BadFormatException
  {
    return getChild(pKey).getStringValue();
  }

  public int getIntValue() throws BadFormatException
  {
    return number().intValue();
  }

  // Text of the value, of whatever type; a null string stays null
  public String getStringValue() throws BadFormatException
  {
    // Any valued type converts through String.valueOf, so INTEGER 5 gives "5" and BOOLEAN true
    // gives "true"; only a list node fails.
    if(type == ValueType.OBJECT)
      throw new BadFormatException(String.format("%s holds no value", name));
    return value == null ? null : String.valueOf(value);
  }

  public boolean asBoolean() throws BadFormatException
  {
    // Unlike the number getters, this check is strict: a STRING "true" fails.
    if(type != ValueType.BOOLEAN)
      throw new BadFormatException(String.format("%s is not a boolean", name));
    return (Boolean)value;
  }

  private Number number() throws BadFormatException
  {
    // The check looks at the boxed value, not at type, so any numeric type serves every number
    // getter with Number's narrowing: a FLOAT 2.7 read by getIntValue gives 2, while an OBJECT or
    // STRING node fails.
    if(!(value instanceof Number))
      throw new BadFormatException(String.format("%s is not a number", name));
    return (Number)value;
  }

  private DataObject find(String pKey)
  {
    // A linear scan in child order; pKey must not be null, and unnamed children never match.
    for(DataObject child : children)
      if(pKey.equals(child.name))
        return child;
    return null;
  }

  // Hold a file by name, waiting while another thread holds it
  public static void lock(String pFileName)
  {
    // lockedFiles is both the set and the monitor, and wait releases the monitor so that unlock in
    // another thread can run. Locks are keyed by name alone, so same-named files in different
    // directories also exclude each other, and the lock is not reentrant: a thread that locks the
    // same name twice waits forever.
    synchronized(lockedFiles)
    {
      boolean interrupted = false;
      // The condition is rechecked after every wakeup because notifyAll wakes all waiters and
      // spurious wakeups can occur, so only one thread claims a freed name.
      while(lockedFiles.contains(pFileName))
      {
        try
        {
          lockedFiles.wait();
        }
        catch(InterruptedException e)
        {
          // An interrupt does not abandon the wait, because callers rely on holding the lock on
          // return; the flag is restored afterwards so the thread still sees it.
          interrupted = true;
        }
      }
      lockedFiles.add(pFileName);
      if(interrupted)
        Thread.currentThread().interrupt();
    }
  }

  public static void unlock(String pFileName)
  {
    synchronized(lockedFiles)
    {
      lockedFiles.remove(pFileName);
      // notifyAll is used because waiters may want different names, and a single notify could wake
      // only a thread whose name is still held.
      lockedFiles.notifyAll();
    }
  }

  // Write the text form to a file in the directory
  public void save(File pDirectory, String pFileName) throws IOException
  {
    // The text is built before the lock is taken, so the lock covers only the file write.
    StringBuilder text = new StringBuilder();
    writeText(text);
    lock(pFileName);
    try
    {
      OutputStream output = new FileOutputStream(new File(pDirectory, pFileName));
      try
      {
        output.write(text.toString().getBytes(StandardCharsets.UTF_8));
      }
      finally
      {
        output.close();
      }
    }
    finally
    {
      // Unlocking in finally means a failed open or write never leaves the name held.
      unlock(pFileName);
    }
  }

  // Read the text form from a file in the directory
  public static DataObject load(File pDirectory, String pFileName) throws IOException, JsonParseException, InvalidValueException
  {
    // The bytes are gathered under the lock and parsed after it is released, so parsing never
    // blocks a save of the same name.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    lock(pFileName);
    try
    {
      InputStream input = new FileInputStream(new File(pDirectory, pFileName));
      try
      {
        byte[] buffer = new byte[4096];
        int count;
        while((count = input.read(buffer)) != -1)
          bytes.write(buffer, 0, count);
      }
      finally
      {
        input.close();
      }
    }
    finally
    {
      unlock(pFileName);
    }

    TextReader reader = new TextReader(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    DataObject result = reader.readNode();
    // Trailing whitespace is allowed, but anything else after the root object fails.
    reader.skipSpace();
    if(reader.position < reader.text.length())
      throw reader.error("Text after the end");
    return result;
  }

  private void writeText(StringBuilder pText)
  {
    // A node named "x" holding int 5 becomes {"name":"x","int":5}; a list node writes its children
    // in order inside [ ].
    pText.append('{');
    if(name != null)
    {
      writeString(pText, "name");
      pText.append(':');
      writeString(pText, name);
      pText.append(',');
    }
    writeString(pText, typeNames[type.ordinal()]);
    pText.append(':');
    switch(type)
    {
      case STRING:
        if(value == null)
          pText.append("null");
        else
          writeString(pText, (String)value);
        break;
      case OBJECT:
        pText.append('[');
        for(int i = 0; i < children.size(); i++)
        {
          if(i > 0)
            pText.append(',');
          children.get(i).writeText(pText);
        }
        pText.append(']');
        break;
      default:
        // Numbers and booleans use Java's own toString, and readValue reads them back with the
        // matching parse method.
        pText.append(value);
    }
    pText.append('}');
  }

  private static void writeString(StringBuilder pText, String pValue)
  {
    pText.append('"');
    for(int i = 0; i < pValue.length(); i++)
    {
      char c = pValue.charAt(i);
      if(c == '"' || c == '\\')
        pText.append('\\').append(c);
      else if(c < 0x20)
        pText.append(String.format(Locale.US, "\\u%04x", (int)c));
      else
        pText.append(c);
    }
    pText.append('"');
  }

  // Parser of the text form
  private static class TextReader
  {
    final String text;
    int position;

    TextReader(String pText)
    {
      text = pText;
    }

    JsonParseException error(String pMessage)
    {
      return new JsonParseException(String.format(Locale.US, "%s at character %d", pMessage, position));
    }

    void skipSpace()
    {
      while(position < text.length() && Character.isWhitespace(text.charAt(position)))
        position++;
    }

    void expect(char pChar) throws JsonParseException
    {
      // Whitespace is skipped first, so any amount is allowed between tokens.
      skipSpace();
      if(position >= text.length() || text.charAt(position) != pChar)
        throw error("Expected '" + pChar + "'");
      position++;
    }

    /**
     * The character is consumed only on a match; this reads optional commas and detects the empty
     * list.
     */
    boolean next(char pChar)
    {
      skipSpace();
      if(position < text.length() && text.charAt(position) == pChar)
      {
        position++;
        return true;
      }
      return false;
    }

    DataObject readNode() throws JsonParseException, InvalidValueException
    {
      DataObject node = new DataObject();
      boolean typed = false;
      expect('{');
      // Members may come in any order, including the name after the value, but at least one is
      // required, so {} fails in readString.
      do
      {
        String key = readString();
        expect(':');
        // A second name member replaces the first without error.
        if(key.equals("name"))
          node.name = readString();
        else
        {
          int typeIndex = Arrays.asList(typeNames).indexOf(key);
          // An unknown member key raises InvalidValueException, not JsonParseException.
          if(typeIndex < 0)
            throw new InvalidValueException("Unknown value type " + key);
          if(typed)
            throw error("Second value");
          typed = true;
          node.type = ValueType.values()[typeIndex];
          readValue(node);
        }
      }
      while(next(','));
      expect('}');
      if(!typed)
        throw error("Node without a value");
      return node;
    }

    void readValue(DataObject pNode) throws JsonParseException, InvalidValueException
    {
      switch(pNode.type)
      {
        case STRING:
          skipSpace();
          // null is matched only as a prefix, so in nullx the four letters are consumed and the
          // leftover x then fails at the expected comma or brace.
          if(text.startsWith("null", position))
            position += 4;
          else
            pNode.value = readString();
          break;
        case OBJECT:
          expect('[');
          // The empty list is checked first because the do loop reads at least one node.
          if(!next(']'))
          {
            do
              pNode.children.add(readNode());
            while(next(','));
            expect(']');
          }
          break;
        case BOOLEAN:
          String word = readToken();
          if(!word.equals("true") && !word.equals("false"))
            throw new InvalidValueException("Not a boolean : " + word);
          pNode.value = word.equals("true");
          break;
        default:
          String number = readToken();
          try
          {
            // Integer.parseInt rejects 3.0 and 3e2, and 3000000000 is out of range, so each of
            // these ends as InvalidValueException.
            if(pNode.type == ValueType.INTEGER)
              pNode.value = Integer.parseInt(number);
            else if(pNode.type == ValueType.LONG)
              pNode.value = Long.parseLong(number);
            else
              pNode.value = Float.parseFloat(number);
          }
          catch(NumberFormatException e)
          {
            throw new InvalidValueException(String.format("Not a %s : %s", typeNames[pNode.type.ordinal()], number));
          }
      }
    }

    // A bare word or number, up to the next delimiter
    String readToken() throws JsonParseException
    {
      skipSpace();
      int start = position;
      // A token ends at a comma, a closing brace or bracket, or a space, tab, CR or LF; other
      // whitespace, such as a form feed, is taken into the token.
      while(position < text.length() && ",}] \t\r\n".indexOf(text.charAt(position)) < 0)
        position++;
      if(start == position)
        throw error("Expected a value");
      return text.substring(start, position);
    }

    String readString() throws JsonParseException
    {
      expect('"');
      StringBuilder result = new StringBuilder();
      while(true)
      {
        if(position >= text.length())
          throw error("Unterminated string");
        char c = text.charAt(position++);
        if(c == '"')
          return result.toString();
        if(c == '\\')
        {
          if(position >= text.length())
            throw error("Unterminated string");
          c = text.charAt(position++);
          if(c == 'u')
          {
            if(position + 4 > text.length())
              throw error("Bad escape");
            try
            {
              c = (char)Integer.parseInt(text.substring(position, position + 4), 16);
            }
            catch(NumberFormatException e)
            {
              throw error("Bad escape");
            }
            position += 4;
          }
          else if(c == 'n')
            c = '\n';
          else if(c == 't')
            c = '\t';
          else if(c == 'r')
            c = '\r';
          else if(c == 'b')
            c = '\b';
          else if(c == 'f')
            c = '\f';
          else if(c != '"' && c != '\\' && c != '/')
            throw error("Bad escape");
        }
        result.append(c);
      }
    }
  }

  // The byte form: the name first, then the body, deflated if compressed
  public byte[] toBytes(boolean pCompressed) throws IOException
  {
    // The layout is a name flag byte, the name if present, then a type byte and the payload; an
    // unnamed INTEGER 7 is the six bytes 00 00 00 00 00 07.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(bytes);
    writeNodeName(output);
    if(pCompressed)
    {
      // The deflater writes into output, so the compressed body follows the uncompressed name in
      // the same buffer.
      DeflaterOutputStream deflater = new DeflaterOutputStream(output);
      DataOutputStream body = new DataOutputStream(deflater);
      writeBody(body);
      body.flush();
      // finish writes the remaining deflated data and the trailer without closing output;
      // body.flush alone leaves data buffered in the deflater.
      deflater.finish();
    }
    else
      writeBody(output);
    output.flush();
    return bytes.toByteArray();
  }

  // Name of a message from the start of its bytes
  public static String readName(byte[] pFirstChunk) throws IOException
  {
    // Only the flag byte, the two-byte length and the name itself are needed; a chunk cut inside
    // the name makes readUTF throw EOFException.
    String result = readNodeName(new DataInputStream(new ByteArrayInputStream(pFirstChunk)));
    // An unnamed message gives an empty string instead of null.
    return result == null ? "" : result;
  }

  private void writeNodeName(DataOutputStream pOutput) throws IOException
  {
    // writeUTF uses modified UTF-8 with a two-byte length, so a name whose encoding exceeds 65535
    // bytes throws UTFDataFormatException.
    pOutput.writeBoolean(name != null);
    if(name != null)
      pOutput.writeUTF(name);
  }

  private static String readNodeName(DataInputStream pInput) throws IOException
  {
    if(pInput.readBoolean())
      return pInput.readUTF();
    return null;
  }

  private void writeBody(DataOutputStream pOutput) throws IOException
  {
    pOutput.writeByte(type.ordinal());
    switch(type)
    {
      case INTEGER:
        // These casts depend on the box matching type, which the add and put overloads and both
        // readers keep.
        pOutput.writeInt((Integer)value);
        break;
      case LONG:
        pOutput.writeLong((Long)value);
        break;
      case FLOAT:
        pOutput.writeFloat((Float)value);
        break;
      case BOOLEAN:
        pOutput.writeBoolean((Boolean)value);
        break;
      case STRING:
        // A null string is written as length -1
        if(value == null)
        {
          // This keeps null and "" apart after a round trip, since "" is written as length 0.
          pOutput.writeInt(-1);
          break;
        }
        // The value uses standard UTF-8 with a four-byte length, unlike the name's writeUTF, so
        // strings longer than 65535 bytes fit.
        byte[] text = ((String)value).getBytes(StandardCharsets.UTF_8);
        pOutput.writeInt(text.length);
        pOutput.write(text);
        break;
      case OBJECT:
        // The count comes first, then each child as its name and body, which is the same shape as
        // the root.
        pOutput.writeInt(children.size());
        for(DataObject child : children)
        {
          child.writeNodeName(pOutput);
          child.writeBody(pOutput);
        }
        break;
    }
  }

  private void readBody(DataInputStream pInput) throws IOException, BadFormatException, InvalidValueException
  {
    // readUnsignedByte returns 0 to 255, so a bad type byte is caught by this range check and
    // never becomes a negative index.
    int typeIndex = pInput.readUnsignedByte();
    if(typeIndex >= ValueType.values().length)
      throw new InvalidValueException("Unknown value type " + typeIndex);
    type = ValueType.values()[typeIndex];
    switch(type)
    {
      case INTEGER:
        value = pInput.readInt();
        break;
      case LONG:
        value = pInput.readLong();
        break;
      case FLOAT:
        value = pInput.readFloat();
        break;
      case BOOLEAN:
        value = pInput.readBoolean();
        break;
      case STRING:
        int length = pInput.readInt();
        if(length == -1)
          break;
        // Any negative length other than -1 is rejected before the array is allocated.
        if(length < 0)
          throw new BadFormatException("Bad string length " + length);
        byte[] text = new byte[length];
        // readFully throws EOFException if the stream ends early, so a truncated message fails
        // instead of yielding a short string.
        pInput.readFully(text);
        value = new String(text, StandardCharsets.UTF_8);
        break;
      case OBJECT:
        int count = pInput.readInt();
        if(count < 0)
          throw new BadFormatException("Bad child count " + count);
        for(int i = 0; i < count; i++)
          children.add(new DataObject(pInput));
        break;
    }
  }
}
