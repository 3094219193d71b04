/*
 * Sends one SMS from the command line through an SmsService implementation chosen at runtime, and
 * can also receive messages and list the ones stored on the device. Options are parsed first. An
 * optional properties file is loaded next. The protocol name, or a raw class name, is then turned
 * into a class that is loaded, instantiated and initialized. After that the program can start
 * receiving with a printing listener and dump device-stored messages (GSM only), prompts on stdin
 * for any recipient or text still missing, and builds an EMSMessage with the chosen encoding. It
 * connects only if the service is not already connected, sends, and calls destroy in a finally
 * block.
 */
package com.dalvebex.msg;

import com.dalvebex.msg.ems.EMSMessage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The main module for the jSMS command line connector. The
 * <code>Main.main(String[] args)</code> method provides a basic
 * commandline interface for software-developers.
 */
public final class Main
{
    /**
     * Convenience method that displays the command-line syntax of this module.
     * @return a static string.
     */
    private static String getUsage ()
    {
        // Printed to stdout with exit status 0 for -h, and to stderr with exit status 1 for any
        // unrecognized option.
        return "Usage: SMSService [-p protocol] [-c cfg] [-vVhasr] [-n number] [-m msg]\n"
            + "  Options:\n"
            + "    -p protocol to use (gsm [default], tap, ucp, cimd2, smpp)\n"
            + "    -c use specified config file\n"
            + "    -v verbose messages\n"
            + "    -V display version information\n"
            + "    -h display this help message\n"
            + "    -a wait for incoming messages (start receiving)\n"
            + "    -n recipient\n"
            + "    -o originator (sender)\n"
            + "    -m message to send\n"
            + "    -r read messages stored on device (GSM only)"
            + "\n    -s request status report"
            + "\n    -e encoding: gsm (default), binary (8bit), ucs2 (Unicode)";
    }

    /**
     * The main() method implements a commandline-driven application for
     * testing and developing the jSMS API.
     */
    public static void main (String[] args) throws IOException, MessageException
    {
        // A null or false value means the option was not given; later steps use this to pick
        // defaults, the init variant and whether to prompt.
        Properties config = null;
        String cfgfile = null;
        String msgText = null;
        String number = null;
        String sender = null;
        String ucsEncoding = null;
        SmsService service = null;
        boolean verbose = false;
        boolean autoreceive = false;
        boolean requestStatusReport = false;
        boolean read_on_device = false;
        String protocol = null;

        // Read from only when -n or -m is missing.
        BufferedReader con = new BufferedReader (
                new InputStreamReader(System.in));

        // In the option spec, a letter followed by ':' takes an argument, which is read with
        // getOptArg; the other letters are plain flags.
        com.dalvebex.util.GetOpt go = new
            com.dalvebex.util.GetOpt ("sms", args, "p:c:vVhn:o:am:sre:");

        // Each handled option uses continue to fetch the next one, so the loop runs until
        // nextOption returns -1.
        for (;;)
        {
            switch (go.nextOption ())
            {
                // Leaves only the switch; the break after the switch then ends the loop.
                case -1: // no more options
                    break;

                case 'e':
                    // message encoding
                    ucsEncoding = go.getOptArg ();
                    continue;
                    
                case 'p':
                    // protocol
                    protocol = go.getOptArg ();
                    continue;
                    
                case 's':
                    // status report request
                    requestStatusReport = true;
                    continue;

                case 'r':
                    read_on_device = true;
                    continue;

                case 'v':
                    verbose = true;
                    continue;

                case 'a':
                    autoreceive = true;
                    continue;

                case 'c':
                    // specifying config file
                    cfgfile = go.getOptArg ();
                    continue;

                case 'h':
                    // want to see the usage message
                    System.out.println (getUsage ());
                    // The process ends here, so control does not reach the 'm' case below.
                    System.exit (0);

                case 'm':
                    // message text
                    msgText = go.getOptArg ();
                    continue;

                case 'n':
                    // take phone-number
                    number = go.getOptArg ();
                    continue;

                case 'o':
                    sender = go.getOptArg ();
                    continue;

                case 'V':
                    System.out.println ("jSMS 2.0 (c) 2000-2004 by Example Corp");
                    System.exit (0);
                    continue;

                default:
                    // bogus option
                    System.err.println (getUsage ());
                    System.exit (1);
            } // switch()

            // Reached only from case -1, because every other case either continues or exits.
            break;
        } // for( ;; )

        //
        // load configuration if present
        //
        if (cfgfile != null)
        {
            // Created only when -c is given; while it stays null, the no-argument init() is used.
            config = new Properties ();

            if (verbose)
            {
                System.out.println ("Reading configuration...");
            }

            try
            {
                // Any failure while opening or parsing the file prints its message and exits with
                // status 1.
                InputStream is = new FileInputStream (cfgfile);
                config.load (is);
                is.close ();
            }
            catch (Exception e)
            {
                System.err.println ("Error loading configuration from '"
                                    + cfgfile
                                    + "': "
                                    + e.getMessage ());
                System.exit (1);
            }
        }

        // define service provider
        String smsserviceclass = "com.dalvebex.msg.GsmSmsService";

        // known protocols; anything else is taken as a class name
        if (protocol == null || "gsm".equals (protocol))
        {
            // With no -p, the GSM service is used.
            smsserviceclass = "com.dalvebex.msg.GsmSmsService";
        }
        else if ("cimd2".equals (protocol))
        {
            smsserviceclass = "com.dalvebex.msg.Cimd2SmsService";
        }
        else if ("ucp".equals (protocol))
        {
            smsserviceclass = "com.dalvebex.msg.UcpSmsService";
        }
        else if ("smpp".equals (protocol))
        {
            smsserviceclass = "com.dalvebex.msg.SmppSmsService";
        }
        else if ("tap".equals (protocol))
        {
            smsserviceclass = "com.dalvebex.msg.TapSmsService";
        }
        else
        {
            // Any other value is used as a class name. Example: -p Foo tries "Foo" first and then
            // "com.dalvebex.msg.Foo".
            smsserviceclass = protocol;
        }

        //
        // --------------------------------------------------------------------
        // Load & initialize SmsService class
        // --------------------------------------------------------------------
        //
        Class sc = null;

        try
        {
            // The name is tried exactly as given first, so fully qualified names load here
            // directly.
            sc = Class.forName (smsserviceclass);
        }
        catch (ClassNotFoundException e1)
        {
            // try to prepend "com.dalvebex.msg." to the string given
            try
            {
                // The variable keeps the prefixed name, so the error and the verbose message show
                // it; for example, -p Foo that fails both times reports "com.dalvebex.msg.Foo".
                smsserviceclass = "com.dalvebex.msg." + smsserviceclass;
                sc = Class.forName (smsserviceclass);
            }
            catch (ClassNotFoundException e2)
            {
                System.err.println("Error: Unable to load class "
                                   + smsserviceclass);
                System.exit (1);
            }
        }

        Object s = null;

        try
        {
            // Needs an accessible no-argument constructor; any instantiation failure prints a
            // stack trace and exits with status 1.
            s = sc.newInstance ();
        }
        catch (Exception e)
        {
            // Instantiation failed
            System.err.println ("Unable to instanciate class "
                                + sc.getName ());
            e.printStackTrace (System.err);
            System.exit(1);
        }

        // Checked before the cast to SmsService, so a class that loads but does not implement the
        // interface stops with exit status 1.
        if (!(s instanceof SmsService))
        {
            System.err.println("Error: Class "
                                + sc.getName ()
                                + " doesn't implement interface 'SmsService'.");
            System.exit (1);
        }

        if (verbose)
        {
            System.out.println ("Using SmsService implementation '" +
                                smsserviceclass +
                                "'");
        }

        try
        {
            service = (SmsService)s;

            if (verbose)
                System.out.println("Initializing SMS Device...");

            // Config properties loaded
            if (config != null)
            {
                // Properties from -c go to init(Properties); any exception from either init
                // variant exits with status 1.
                service.init (config);
            }
            else
            {
                service.init ();
            }
        }
        catch (Exception e)
        {
            System.err.println ("Error initalizing SMS Service");
            e.printStackTrace (System.err);
            System.exit(1);
        }

        //
        // --------------------------------------------------------------------
        // create and add a listener to the object
        // --------------------------------------------------------------------
        //
        MessageEventListener cl = null;

        if (autoreceive)
        {
            // Prints each event's toString between header and footer lines.
            cl = new MessageEventListener ()
            {
                public void handleMessageEvent (MessageEvent me)
                {
                    StringBuffer out = new StringBuffer();

                    out.append (" ---- MESSAGE EVENT ----\n");
                    out.append (me.toString ()).append("\n");
                    out.append (" -----------------------\n\n");

                    System.out.println (out.toString ());
                }
            };

            // Registered before connect and startReceiving are called, so the listener is in place
            // once receiving starts.
            service.addMessageEventListener (cl);

            try
            {
                service.connect ();

                if (verbose)
                    System.out.println ("Starting to receive messages...");

                // A failure here is reported without exiting, so reading stored messages and
                // sending still go ahead.
                service.startReceiving ();
            }
            catch(Exception e)
            {
                System.err.println ("Unable to start receiving!");
                e.printStackTrace (System.err);
                // no "System.exit (1);" since we may want to send
            }
        }

        if (read_on_device)
        {
            // Only the GSM service offers getMessages; other services print a warning and the
            // program continues.
            if (!(service instanceof GsmSmsService))
            {
                System.err.println ("WARNING: Option '-r' only works with GSM service.");
            }
            else
            {
                // The -a path may already have connected, so connect is called only when needed.
                if (!service.isConnected ())
                    service.connect ();

                GsmSmsService gsm = (GsmSmsService)service;

                if (verbose)
                    System.out.println("Fetching messages already stored on device...");

                Enumeration e = gsm.getMessages (false).elements ();
                Message m = null;

                // Each stored message is printed with its toString, framed by dashed lines.
                while (e.hasMoreElements ())
                {
                    m = (Message)e.nextElement ();

                    System.out.println ("-----------------------------------------");
                    System.out.println (m);
                    System.out.println ("-----------------------------------------");
                }
            }
        }

        // Prompts only for values not given as options; an IOException is swallowed and leaves the
        // value null.
        if (number == null)
        {
            // prompt for destination-number
            System.out.print ("Recipient: ");
            // readLine returns null at end of input, which the check below catches.
            try { number = con.readLine (); } catch (IOException ex) { }
        }

        if (msgText == null)
        {
            // prompt for SMS message
            System.out.print ("Message: ");
            try { msgText = con.readLine (); } catch (IOException ex) { }
        }

        // An empty line still passes this check; only a null value stops the program with status
        // 1.
        if (msgText == null || number == null)
        {
            System.err.println ("Both number and message have to be specified!");
            System.exit (1);
        }

        SmsMessage msg = new EMSMessage ();

        // The sender is whatever -o supplied, which is null when -o was not given.
        msg.setSenderAddress (new GsmAddress (sender));
        msg.setRecipientAddress (new GsmAddress (number));
        
        // "binary" sends the text's platform-default bytes as 8-bit data, and "ucs2" sends
        // UTF-16BE bytes, so "Hi" becomes 00 48 00 69. Any other value, including "gsm", falls
        // back to plain text.
        if (ucsEncoding != null)
        {
        	if ("binary".equals(ucsEncoding))
        	{
        		msg.setAlphabet(SmsMessage.DC_8BIT);
        		msg.setUserData(msgText.getBytes());
        	}
        	else if ("ucs2".equals(ucsEncoding))
        	{
        		msg.setAlphabet(SmsMessage.DC_UCS2);
        		msg.setUserData(msgText.getBytes("UTF-16BE"));
        	}
        	else
        		msg.setMessage (msgText);
        }
        else
        	msg.setMessage (msgText);

        // Set only by -s.
        if (requestStatusReport)
            msg.requestStatusReport (true);

        try
        {
            if (verbose)
                System.out.print ("Sending message to '"
                                  + number
                                  + "'...");

            // Connects lazily when neither -a nor -r has already opened the connection.
            if (!service.isConnected ())
            {
                service.connect ();
            }

            service.sendMessage (msg);

            // Prints the ID the message carries once sendMessage has returned.
            if (verbose)
                System.out.println ("OK. Message ID is " + msg.getID ());

            // wait for incoming messages before shutting down
            if (autoreceive)
            {
                // With -a, the program blocks on a single byte from stdin so the listener keeps
                // printing events until a key is pressed.
                System.out.print ("Hit any key to stop the service...");
                System.in.read ();
            }
        }
        catch (MessageException e)
        {
            // Only MessageException is handled here; other exceptions propagate out of main after
            // the finally block runs.
            System.err.println ("Send failed: " + e.getMessage ());
            System.exit (1);
        }
        finally
        {
            if (verbose)
                System.out.println ("Shutting down...");

            // Runs after a successful send or when an exception propagates; the System.exit in the
            // catch above ends the process without reaching it.
            service.destroy ();
        }
    } // main(String[])
} // class Main
