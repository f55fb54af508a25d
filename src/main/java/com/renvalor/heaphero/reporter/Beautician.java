/*
 * Static helpers that turn MemoryUnit data into display text for the report's graphs and trees.
 * Class names are looked up by class id in an inverse class dictionary, and fullClassName cuts
 * trailing markers and rewrites array descriptors into readable type names. className shortens
 * that result to its last segment, nodeLabel builds short labels from it, and nodeTitle builds
 * longer titles from the full name, size and description. Apart from className, which returns
 * null, the helpers answer missing input with an empty string instead of throwing.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Beautician
{
  protected static final Logger s_logger = LogManager.getLogger(Beautician.class);
  public static final String EMPTY_STRING = "";

  /**
   * Sizes of zero or below give an empty string, so callers can leave the size out of the text.
   */
  public static String getPrettySize (MemoryUnit memoryUnit)
  {
    if (memoryUnit == null)
    {
      return EMPTY_STRING;
    }

    if (memoryUnit.getSize() > 0)
    {
      return BytesFormatter.toStringInputInBytes(memoryUnit.getSize());
    }

    return EMPTY_STRING;
  }

  /**
   * With a same-type count of 3 and class name String this gives "3 entries of String". Without a
   * usable class name it gives "3 more", and with no count it gives just the class name.
   */
  public static String nodeLabel (Node<MemoryUnit> node, Map<Integer, String> classDictionaryInverse)
  {
    try
    {
      if(node == null)
      {
        return EMPTY_STRING;
      }

      MemoryUnit memoryUnit = node.getEntity();
      if (memoryUnit == null)
      {
        return EMPTY_STRING;
      }
      String className = className(memoryUnit, classDictionaryInverse);     
      String entries = null;
      if(node.getSameTypeNodeCount() > 0)
      {
        if(StringUtil.isValid(className))
        {
          entries = node.getSameTypeNodeCount() + " entries of ";
        }
        else
        {
          entries = node.getSameTypeNodeCount() + " more";
        }
      }

      StringBuilder builder = new StringBuilder();
      if(StringUtil.isValid(entries))
      {
        builder.append(entries);
      }

      if(StringUtil.isValid(className))
      {
        builder.append(className);
      }

      return builder.toString();
    }
    catch(Exception e)
    {
      s_logger.error("Failed to build nodeTitle: " + ExceptionUtil.getDetails(e));
    }

    return EMPTY_STRING;
  }

  public static String nodeTitle (Node<MemoryUnit> node, NetworkGraph.Size sizeType, Map<Integer, String> classDictionaryInverse)
  {
    try
    {
      if(node == null)
      {
        return EMPTY_STRING;
      }

      MemoryUnit memoryUnit = node.getEntity();
      if (memoryUnit == null)
      {
        return EMPTY_STRING;
      }
      String className = fullClassName(memoryUnit, classDictionaryInverse);   
      String prettySize = EMPTY_STRING;

      // SHALLOW uses the shallow size, which is empty at or below zero. Any other size type
      // formats the retained size, whatever its value.
      if(sizeType == NetworkGraph.Size.SHALLOW)
        prettySize = getPrettySize(memoryUnit);
      else
        prettySize = BytesFormatter.toStringInputInBytes(memoryUnit.getRetainedSize());

      // The text reads class - size - description, and each part is added only when it is present.
      StringBuilder builder = new StringBuilder();
      if(StringUtil.isValid(className))
      {
        builder.append(className).append(" - ");
      }
      if(StringUtil.isValid(prettySize) && !prettySize.equals("n/a"))
      {
        builder.append(prettySize);
      }

      String desc = memoryUnit.getDesc();
      if(StringUtil.isValid(desc))
      {
        builder.append(" - ").append(desc);
      }

      return builder.toString();
    }
    catch(Exception e)
    {
      s_logger.error("Failed to build nodeTitle: " + ExceptionUtil.getDetails(e));
    }

    return EMPTY_STRING;
  }

  /**
   * Returns null rather than an empty string when the class id has no dictionary entry. From the
   * full name it keeps the part after the last '/', or failing that after the last '.', so
   * java/lang/String[] becomes String[]. If that step throws, the raw dictionary name is returned.
   */
  public static String className(MemoryUnit memoryUnit, Map<Integer, String> classDictionaryInverse)
  {
    if (memoryUnit == null)
    {
      return null;
    }

    String className = classDictionaryInverse.get(memoryUnit.getClassId());

    if (!StringUtil.isValid(className))
    {
      return null;
    }

    try
    {
      String prettyFullClassName = fullClassName(memoryUnit, classDictionaryInverse);
      int startIndex = prettyFullClassName.lastIndexOf('/');
      if (startIndex != -1)
      {
        return prettyFullClassName.substring(startIndex + 1);
      }

      startIndex = prettyFullClassName.lastIndexOf('.');
      if (startIndex == -1)
      {
        return prettyFullClassName;
      }
      return prettyFullClassName.substring(startIndex + 1);
    }
    catch(Exception e)
    {
    }

    return className;
  }

  public static String fullClassName(MemoryUnit memoryUnit, Map<Integer, String> classDictionaryInverse)
  {
    if (memoryUnit == null)
    {
      return EMPTY_STRING;
    }

    String className = classDictionaryInverse.get(memoryUnit.getClassId());
    if (!StringUtil.isValid(className))
    {
      return EMPTY_STRING;
    }

    String prettyName = null;

    // For an array unit, [Ljava/lang/String; loses everything from the last ';', leaving
    // [Ljava/lang/String, and cutting the [L prefix then gives java/lang/String[]. A non-array
    // name such as Foo@12 only loses the '@' part, giving Foo.
    try
    {
      int endIndex = className.lastIndexOf(';');

      // Treat '@' as the end marker when there is no ';'
      endIndex = endIndex == -1 ? className.lastIndexOf('@') : endIndex;
      if (endIndex != -1)
      {
        prettyName = className.substring(0, endIndex);
      }
      else
      {
        prettyName = className;
      }

      if (memoryUnit.getType() != MemoryUnit.MemoryUnitType.ARR)
      {
        return prettyName;
      }

      int startIndex = prettyName.indexOf("[[");
      if (startIndex != -1)
      {
        prettyName = prettyName.substring(startIndex + 2);
        return getPrimitiveArrayType(prettyName); //returns prettyName with "[]" appended
      }
      else
      {
        startIndex = prettyName.indexOf("[L");
        if (startIndex != -1)
        {
          prettyName = prettyName.substring(startIndex + 2);
          return (prettyName + "[]");
        }
      }    
      return (prettyName + "[]");
    }
    catch(Exception e)
    {
    }

    return className;

  }

  /**
   * Does the same conversion as the MemoryUnit overload, but takes the name and type directly, so
   * no dictionary lookup is done. An invalid name gives an empty string, and a failure returns the
   * name unchanged.
   */
  public static String fullClassName(String className, MemoryUnit.MemoryUnitType type)
  {
    if (!StringUtil.isValid(className))
    {
      return EMPTY_STRING;
    }

    String prettyName = null;

    try
    {
      int endIndex = className.lastIndexOf(';');

      // Treat '@' as the end marker when there is no ';'
      endIndex = endIndex == -1 ? className.lastIndexOf('@') : endIndex;
      if (endIndex != -1)
      {
        prettyName = className.substring(0, endIndex);
      }
      else
      {
        prettyName = className;
      }

      if (type != MemoryUnit.MemoryUnitType.ARR)
      {
        return prettyName;
      }

      int startIndex = prettyName.indexOf("[[");
      if (startIndex != -1)
      {
        prettyName = prettyName.substring(startIndex + 2);
        return getPrimitiveArrayType(prettyName); //returns prettyName with "[]" appended
      }
      else
      {
        startIndex = prettyName.indexOf("[L");
        if (startIndex != -1)
        {
          prettyName = prettyName.substring(startIndex + 2);
          return (prettyName + "[]");
        }
      }
      return (prettyName + "[]");
    }
    catch(Exception e)
    {
    }

    return className;
  }

  /**
   * Matching ignores case, so i also gives int[].
   */
  private static String getPrimitiveArrayType(String prettyName)
  {
    // Maps primitive type letters to Java names; other letters get "[]" appended as is
    if("I".equalsIgnoreCase(prettyName)) //int
     return "int[]";
    else if("C".equalsIgnoreCase(prettyName))//char
      return "char[]";
    
    return prettyName + "[]";
  }

}
