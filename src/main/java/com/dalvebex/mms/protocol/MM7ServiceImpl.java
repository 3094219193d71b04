/*
 * MM7 service offering cancel, replace and their extended forms on top of the inherited send and
 * connection logic. Each operation follows the same order: require a connection, count the call,
 * require initialisation, assign a transaction id if there is none, call the matching MM7Protocol
 * method, and turn a null or unsuccessful response into an MMSException. Loading the class fails
 * on a runtime older than 1.4.2, which the static initializer checks.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.DefaultMMSService;
import com.dalvebex.mms.MMSCapability;
import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.util.HexUtil;

/**
 * Implementation of the {@link MMSService} for MM7 messages.
 */
public class MM7ServiceImpl extends DefaultMMSService implements MM7Service
{
    private static com.dalvebex.util.MessageResources messages;

    /**
     * Runs once when the class loads; the RuntimeException surfaces as ExceptionInInitializerError
     * and the class stays unusable. E.g. minor 4 with patch 1 fails, while minor 4 with patch 2,
     * or minor 5 with any patch, passes.
     */
    static
    {
        // MM7 requires Java version 1.4.2 or later
        int minorVersion = HexUtil.getMinorVersion();
        int patchVersion = HexUtil.getPatchVersion();
        if (minorVersion < 4 || (minorVersion == 4 && patchVersion < 2))
        {
            throw new RuntimeException("MM7 requires Java version 1.4.2 or later.");
        }
        // Reached only when the version check passes.
        messages = com.dalvebex.util.MessageResources.getDefault();
    }

    public MM7ServiceImpl(String name)
    {
        super(name);
    }


    /**
     * computes the capabilities of this implementation: SEND, RECEPTION, REPLACE, CANCEL
     * @see MMSService#hasCapability(MMSCapability)
     */
    public boolean hasCapability(MMSCapability capability)
    {
        // Exactly these four capabilities report true; FETCH is false here, unlike in the MM1
        // service.
        return capability == MMSCapability.SEND ||
               capability == MMSCapability.RECEIVE ||
               capability == MMSCapability.CANCEL ||
               capability == MMSCapability.REPLACE;
    }


  /**
   * Cancels a MM7 submission.
   *
   * @throws MMSException
   * @throws ProtocolException
   */
  public void cancel( MMSMessage mmsToCancel ) throws MMSException, ProtocolException
  {
    if (!connected)
    {
        throw new IllegalStateException(messages.getString("mms.protocol.not-connected"));
    }

    // The count is raised before the init check, so rejected calls still raise it.
    sendCount++;
    if (!initialized)
    {
        throw new MMSException(messages.getString("general.noinit"));
    }
    if (mmsToCancel.getTransactionId() == null)
    {
        // The id is the current millisecond time in hex, e.g. 1000 ms becomes "3e8", so two calls
        // in the same millisecond get the same id. It is written into the caller's message and
        // stays set after the call returns.
        mmsToCancel.setTransactionId(Long.toHexString(System.currentTimeMillis()));
        if(log.isDebugEnabled())
        {
            log.debug("Transaction-ID set to " + mmsToCancel.getTransactionId());
        }
    }
    // The cast relies on the inherited protocol being an MM7Protocol; any other type throws
    // ClassCastException.
    ProtocolResponse response = ((MM7Protocol) protocol).cancel(mmsToCancel);
    // A null response is reported separately from an explicit unsuccessful one.
    if (response == null)
    {
        throw new MMSException(
            "Transaction '" + mmsToCancel.getTransactionId() + "': No response from Protocol implementation");
    }

    if (response.getSuccess())
    {
        log.info(
            "Message with Transaction-ID '" + mmsToCancel.getTransactionId() + "' " +
            "and Message-ID '" + mmsToCancel.getMessageId() + "' successfully canceled.");
    }
    else
    {
        // The response status is appended so the exception explains the failure.
        throw new MMSException(
            "Transaction '" + mmsToCancel.getTransactionId() + "' failed. " + response.getStatus());
    }
  }



  /**
   * Cancels a MM7 submission using the extended cancel request.
   *
   * @throws MMSException
   * @throws ProtocolException
   */
  public void extendedCancel( MMSMessage mmsToCancel ) throws MMSException, ProtocolException
  {
    if (!connected)
    {
        throw new IllegalStateException(messages.getString("mms.protocol.not-connected"));
    }

    sendCount++;
    if (!initialized)
    {
        throw new MMSException(messages.getString("general.noinit"));
    }

    if (mmsToCancel.getTransactionId() == null)
    {
        mmsToCancel.setTransactionId(Long.toHexString(System.currentTimeMillis()));
        if(log.isDebugEnabled())
        {
            log.debug("Transaction-ID set to " + mmsToCancel.getTransactionId());
        }
    }
    // Same flow as cancel, but sent as the protocol's extended cancel request.
    ProtocolResponse response = ((MM7Protocol) protocol).extendedCancel(mmsToCancel);
    if (response == null)
    {
        throw new MMSException(
            "Transaction '" + mmsToCancel.getTransactionId() + "': No response from Protocol implementation");
    }

    if (response.getSuccess())
    {
        log.info(
            "Message with Transaction-ID '" + mmsToCancel.getTransactionId() + "' " +
            "and Message-ID '" + mmsToCancel.getMessageId() + "' successfully canceled.");
    }
    else
    {
        throw new MMSException(
            "Transaction '" + mmsToCancel.getTransactionId() + "' failed. " + response.getStatus());
    }

  }

    /**
     * Replaces an MMS message with another MMS mesage.
     */
    public void replace(MMSMessage original, MMSMessage replacement) throws MMSException, ProtocolException
    {
        if (!connected)
        {
            throw new IllegalStateException(messages.getString("mms.protocol.not-connected"));
        }

        sendCount++;
        if (!initialized)
        {
            throw new MMSException(messages.getString("general.noinit"));
        }

        // With an original, the replacement takes its message id, so the request carries the id of
        // the message being replaced; without one, the replacement keeps its own id.
        if (original != null)
        {
            replacement.setMessageId(original.getMessageId());
        }

        if (replacement.getTransactionId() == null)
        {
            replacement.setTransactionId(Long.toHexString(System.currentTimeMillis()));
            if(log.isDebugEnabled())
            {
                log.debug("Transaction-ID set to " + replacement.getTransactionId());
            }
        }
        ProtocolResponse response = ((MM7Protocol) protocol).replace(replacement);
        if (response == null)
        {
            throw new MMSException(
                "Transaction '" + replacement.getTransactionId() + "': No response from Protocol implementation");
        }

        if (response.getSuccess())
        {
            log.info(
                "Message with Transaction-ID '" + replacement.getTransactionId() + "' " +
                "and Message-ID '" + replacement.getMessageId() + "' successfully replaced.");
        }
        else
        {
            throw new MMSException(
                "Transaction '" + replacement.getTransactionId() + "' failed. " + response.getStatus());
        }
    }

  /**
   * Replaces an MMS message with another MMS mesage.
   */
  public void extendedReplace(MMSMessage original, MMSMessage replacement) throws MMSException, ProtocolException
  {
      if (!connected)
      {
          throw new IllegalStateException(messages.getString("mms.protocol.not-connected"));
      }

      sendCount++;
      if (!initialized)
      {
          throw new MMSException(messages.getString("general.noinit"));
      }

      if (original != null)
      {
          replacement.setMessageId(original.getMessageId());
      }

      if (replacement.getTransactionId() == null)
      {
          replacement.setTransactionId(Long.toHexString(System.currentTimeMillis()));
          if(log.isDebugEnabled())
          {
              log.debug("Transaction-ID set to " + replacement.getTransactionId());
          }
      }
      // Same steps as replace, but sent as the protocol's extended replace request.
      ProtocolResponse response = ((MM7Protocol) protocol).extendedReplace(replacement);
      if (response == null)
      {
          throw new MMSException(
              "Transaction '" + replacement.getTransactionId() + "': No response from Protocol implementation");
      }

      if (response.getSuccess())
      {
          log.info(
              "Message with Transaction-ID '" + replacement.getTransactionId() + "' " +
              "and Message-ID '" + replacement.getMessageId() + "' successfully replaced.");
      }
      else
      {
          throw new MMSException(
              "Transaction '" + replacement.getTransactionId() + "' failed. " + response.getStatus());
      }
  }

    /**
     * Returns "mm7" as the network type.
     */
    protected String getNetworkType()
    {
        // Overrides the inherited network type with the fixed value "mm7".
        return "mm7";
    }
}
