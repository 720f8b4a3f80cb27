/*
 * Static helpers send warning, error, info and debug messages to a module feedback channel, and no
 * failure while reporting ever reaches the caller. Each two-argument overload passes a null cause
 * to its three-argument form. That form skips the report when the channel or the message is null
 * and otherwise calls the channel. Every method swallows all Throwables except ThreadDeath, which
 * is rethrown.
 */
package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

//@formatter:off
//CHECKSTYLE:OFF


/**
 * Static helpers that report messages to a feedback channel, ignoring any failure while reporting.
 */
public final class AgentErrorReporter
  {

  private AgentErrorReporter()
    {
    // Cannot be instantiated.  Only static methods provided
    }

  public static void safeReportWarning(IModuleFeedbackChannel fModuleFeedbackChannel, String warningMessage)
    {
    try
      {
      // Passes a null cause; the surrounding catch guards this call as well.
      safeReportWarning(fModuleFeedbackChannel, warningMessage, null);
      }
    catch (ThreadDeath td)
      {
      // ThreadDeath is rethrown so a stopped thread still terminates. Every other Throwable,
      // Errors included, is dropped below.
      throw td;
      }
    catch (Throwable e)
      {
      }
    }

  public static void safeReportWarning(IModuleFeedbackChannel fModuleFeedbackChannel, String warningMessage, Throwable cause)
    {
    try
      {
      // A null channel or message is a silent no-op, not an error.
      if (fModuleFeedbackChannel != null && warningMessage != null)
        {
        fModuleFeedbackChannel.warn(warningMessage, cause);
        }
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      {
      }
    }

  public static void safeReportError(IModuleFeedbackChannel fModuleFeedbackChannel, String errorMessage)
    {
    try
      {
      safeReportError(fModuleFeedbackChannel, errorMessage, null);
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      {
      }
    }

  public static void safeReportError(IModuleFeedbackChannel fModuleFeedbackChannel, String errorMessage, Throwable cause)
    {
    try
      {
      if (fModuleFeedbackChannel != null && errorMessage != null)
        {
        // Only the message goes out at error level. When there is a cause, it is sent separately
        // at debug level with the same message, whereas warn and info pass the cause in the same
        // call.
        fModuleFeedbackChannel.error(errorMessage);
        if(cause != null)
          fModuleFeedbackChannel.debug(errorMessage, cause);
        }
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      { 
      }
    }

  public static void safeReportInfo(IModuleFeedbackChannel fModuleFeedbackChannel, String infoMessage)
    {
    try
      {
      safeReportInfo(fModuleFeedbackChannel, infoMessage, null);
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      {
      }
    }

  public static void safeReportInfo(IModuleFeedbackChannel fModuleFeedbackChannel, String infoMessage, Throwable cause)
    {
    try
      {
      if (fModuleFeedbackChannel != null && infoMessage != null)
        {
        fModuleFeedbackChannel.info(infoMessage, cause);
        }
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      {
      }
    }
  
  
  public static void safeReportDebug(IModuleFeedbackChannel fModuleFeedbackChannel, String infoMessage)
    {
    try
      {
      safeReportDebug(fModuleFeedbackChannel, infoMessage, null);
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      {
      }
    }

  public static void safeReportDebug(IModuleFeedbackChannel fModuleFeedbackChannel, String infoMessage, Throwable cause)
    {
    try
      {
      if (fModuleFeedbackChannel != null && infoMessage != null)
        {
        // The text is reported at debug level, with the cause attached when given.
        fModuleFeedbackChannel.debug(infoMessage, cause);
        }
      }
    catch (ThreadDeath td)
      {
      throw td;
      }
    catch (Throwable e)
      {
      }
    }
  }
//@formatter:on
//CHECKSTYLE:ON
