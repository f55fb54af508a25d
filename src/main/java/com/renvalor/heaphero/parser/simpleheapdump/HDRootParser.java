/*
 * Parses one ROOT header line of a simple heap dump into a RootUnit. The address comes from after
 * the ROOT marker, and the parenthesised key=value list is split into tokens that whatTypeOfToken
 * classifies and the switch stores on the unit. Class names become integer class ids through the
 * ConcurrentHDParser passed in, so that parser's class table decides which id a root gets.
 * parseRoot is the entry point, and failures are logged rather than thrown.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.RootUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDRootParser
{

  private static final Logger s_logger = LogManager.getLogger(HDClassParser.class);
  /**
   * Keywords that classify a token of the root header; OTHER covers any token with none of them,
   * and the switch below ignores it.
   */
  private enum RootUnitToken 
  {
    KIND("kind"),
    THREAD("thread"),
    FRAME("frame"),
    NAME("name"),
    OTHER("other"),
    ;
    private final String text;
    private final int length;

    private RootUnitToken(final String text)
    {
        this.text = text;
        this.length = this.text.length();
    }

    public String text()
    {
      return text;
    }

    public int length()
    {
      return length;
    }
  }

  /**
   * Only the current line is read and the iterator is never advanced, so the caller must move past
   * the header itself. Null comes back only when parseRootHeader throws past its own handler, such
   * as while creating the RootUnit.
   */
  public static MemoryUnit parseRoot (String currentLine, PeekingIterator<String> iterator, ConcurrentHDParser parser)
  {
    try
    {
      return parseRootHeader(currentLine, parser);
    }
    catch(Exception e)
    {
      s_logger.error("Failed to parseRoot: " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  private static MemoryUnit parseRootHeader (String currentLine, ConcurrentHDParser parser)
  {
    RootUnit rootUnit = new RootUnit ();
    // Header format: ROOT <address> (key=value, key=value, ...)

    try
    {
      String address = ParserUtil.plough(currentLine, "ROOT ", HDParser.ROOT_SPACE_LEN, " ");
      rootUnit.setAddress(address);

      String tokenString = ParserUtil.plough(currentLine, "(", 1, ")");
      // Tokens are split on a comma followed by a space, so a comma without the space leaves both
      // pairs in one token.
      String[] tokens = tokenString.split(", ");
      
      for(String aToken : tokens)
      {
        RootUnitToken rootUnitToken = whatTypeOfToken(aToken);
        String value = ParserUtil.plough(aToken, "=", 1);
        switch (rootUnitToken)
        {
          case KIND:
            rootUnit.setRootUnitType(value);
            break;
          case NAME:
            Integer classId = parser.getClassId(value);
            rootUnit.setClassName(classId);
            break;
          case THREAD:
            rootUnit.setThreadId(value);
            break;
          case FRAME:
            // A value that fails StringUtil.isValid becomes 0. A non-numeric value throws, and the
            // catch below then skips every later token, returning the unit as filled so far.
            int frameId = StringUtil.isValid(value) ? Integer.valueOf(value) : 0;
            rootUnit.setFrameId(frameId);
            break;
          default:
            break;
        }
      }
    }
    catch(Exception e)
    {
      s_logger.error("Failed to parseRootHeader: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
    }

    return rootUnit;
  }

  /**
   * Matching is by substring anywhere in the token, value included (frame is matched in the key
   * only), so the first keyword found in this order wins. Reordering the checks changes how such
   * tokens are classified.
   */
  public static RootUnitToken whatTypeOfToken(String string)
  {
    try
    {
      // For example, the token thread=mykind has key thread, but its value contains kind, so it is
      // classified KIND rather than THREAD. A token with no '=' uses the whole string as its key.
      String key = string.split("=", 2)[0];
      if (key.contains(RootUnitToken.FRAME.text()))
      {
        return RootUnitToken.FRAME;
      }
      if (string.contains(RootUnitToken.KIND.text()))
      {
        return RootUnitToken.KIND;
      }
      if (string.contains(RootUnitToken.NAME.text()))
      {
        return RootUnitToken.NAME;
      }
      if (string.contains(RootUnitToken.THREAD.text()))
      {
        return RootUnitToken.THREAD;
      }
    }
    catch (Exception e)
    {
      s_logger.error("Failed to parse the whatTypeOfToken: " + string + ", " + "because of: " + ExceptionUtil.getBriefDetails(e));
    }

    // Tokens matching no keyword end up here, and so do tokens whose classification threw.
    return RootUnitToken.OTHER;
  }

}
