/*
 * Turns command-line options into the static fields, checks them, and builds a service from the
 * named properties file through MMSServiceFactory. It then composes an MMSMessage from the
 * trailing file arguments, connects, sends, and disconnects in a finally block. With -r an
 * instance of this class is registered as the service's listener, and the program waits for one
 * byte on standard input before disconnecting. Each listener callback prints what it receives to
 * standard error, and those that return a status return MMSStatus.SUCCESS.
 */
package com.dalvebex.mms;

import com.dalvebex.mms.message.GenericMessagePart;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.protocol.ProtocolException;
import com.dalvebex.mms.transport.TransportException;
import com.dalvebex.util.GetOpt;
import com.dalvebex.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>Main</code> class is an example to illustrate how to send and
 * receive MMS messages using jMMS.
 */
public class Main implements MMSListener {
    /**
     * The verbose flag.
     */
    private static boolean verbose;

    /**
     * The configuration file name.
     */
    private static String configFile;

    /**
     * Used to store the selected service for our message.
     */
    private static String serviceName;

    /**
     * The subject of the message.
     */
    private static String subject;

    /**
     * Where the message is going.
     */
    private static Vector toAddresses;

    /**
     * The Carbon Copy Cc's.
     */
    private static Vector ccAddresses;

    /**
     * The blind carbon copies for the message.
     */
    private static Vector bccAddresses;

    /**
     * The sender of the message.
     */
    private static String fromAddress;

    /**
     * Listen mode allows the tool to remain connected to the MMS Service so
     * that incoming messages can be handled.
     */
    private static boolean listenMode;

    /**
     * The delivery report flag.
     */
    private static boolean deliveryReport;

    /**
     * The read report flag.
     */
    private static boolean readReport;

    /**
     * Our program entry point.
     * 
     * @param args
     *            program arguments.
     * @throws IOException
     * @throws MMSException
     * @throws ProtocolException
     * @throws TransportException
     */
    public static void main(String[] args) throws IOException, MMSException,
            ProtocolException, TransportException {

        // The vectors must exist before option parsing, because the T, C and B cases append to
        // them and the TO check later calls size().
        toAddresses = new Vector();
        ccAddresses = new Vector();
        bccAddresses = new Vector();

        // In the option string a letter followed by a colon takes an argument (c, s, S, T, C, B,
        // F), and exactly those cases call getOptArg; v, r, d and R are plain flags.
        GetOpt getOpt = new GetOpt("mms", args, "c:s:vS:T:C:B:F:rdR");
        getOpt.setPrintErrors(true);

        int opt = -1;

        // Process command line options.
        while ((opt = getOpt.nextOption()) != -1) {
            // Repeating -T, -C or -B adds more addresses, while repeating -s, -c, -S or -F
            // overwrites the field, so the last value wins; any other option prints usage and
            // exits with status 1.
            switch (opt) {
                case 's': // Service
                    serviceName = getOpt.getOptArg();
                    break;
                case 'c':
                    configFile = getOpt.getOptArg();
                    break;
                case 'v':
                    verbose = true;
                    break;
                case 'S':
                    subject = getOpt.getOptArg();
                    break;
                case 'T':
                    toAddresses.add(getOpt.getOptArg());
                    break;
                case 'C':
                    ccAddresses.add(getOpt.getOptArg());
                    break;
                case 'B':
                    bccAddresses.add(getOpt.getOptArg());
                    break;
                case 'F':
                    fromAddress = getOpt.getOptArg();
                    break;
                case 'r':
                    listenMode = true;
                    break;
                case 'd':
                    deliveryReport = true;
                    break;
                case 'R':
                    readReport = true;
                    break;
                default:
                    printUsage();
                    System.exit(1);
                    break;
            } // end of switch.
        } // end of GetOpt loop.

        // The configuration file is required in every mode, including listen mode.
        if (configFile == null) {
            System.err.println("Error: Configuration file must be specified.");
            printUsage();
            System.exit(1);
        }

        // Subject and at least one TO address are only enforced when sending; in listen mode both
        // may be absent, and with no subject no message is built or sent.
        if (!listenMode) {
            if (subject == null) {
                System.err.println("Error: Subject must be specified.");
                printUsage();
                System.exit(1);
            }

            if (toAddresses.size() == 0) {
                System.err.println("Error: At least one TO address must be "
                        + "specified.");
                printUsage();
                System.exit(1);
            }
        }

        // Arguments from this index to the end are treated as file paths to attach; for seven
        // arguments with the index at 6, exactly one file is attached.
        int index = getOpt.getArgIndex();

        // Outside listen mode an empty file list is rejected, so a sent message always has at
        // least one part.
        if (!listenMode && (index >= args.length)) {
            System.err.println("Error: You must at least specify one file to "
                    + "send.");
            printUsage();
            System.exit(1);
        }

        File config = new File(configFile);

        // Checked before any file argument, so a bad configuration path is reported first and
        // nothing is read.
        if (!config.exists() || !config.isFile()) {
            System.err.println(configFile + ": Does not exist or is not a "
                    + "regular file.");
            System.exit(1);
        }

        // Sized to the remaining arguments, so in listen mode without files the array is empty and
        // the attach loop below does nothing.
        File[] files = new File[args.length - index];
        int fileIndex = 0;

        // Every path is validated before the factory is created, and the first missing or
        // non-regular file exits the program before any connection is made.
        while (index < args.length) {
            files[fileIndex] = new File(args[index]);

            if (!files[fileIndex].exists() || !files[fileIndex].isFile()) {
                System.err.println(args[index] + ": Does not exist or is not "
                        + "a regular file.");
                System.exit(1);
            }

            index++;
            fileIndex++;
        }

        if (verbose) {
            System.out.println("Creating MMS Service Factory using "
                    + "configuration file " + configFile);
        }

        // Create the MMS Service from the factory.
        MMSServiceFactory factory = MMSServiceFactory.createFactory(config);
        MMSService service = null;

        // Obtain the service.
        if (serviceName == null) {
            if (verbose) {
                System.out.println("Using default MMS service.");
            }

            // The factory resolves the name given by mms.default.service; if that key is absent
            // the name is null and the unprefixed mms.service., mms.transport. and mms.protocol.
            // keys configure the service.
            service = factory.getDefaultService();
        } else {
            if (verbose) {
                System.out.println("Using MMS service '" + serviceName + "'.");
            }

            service = factory.getService(serviceName);
        }

        if (listenMode) {
            // Only in listen mode is a listener registered, and it is set before connect() is
            // called.
            service.setListener(new Main());
        }

        MMSMessage mms = null;

        // A message is built whenever a subject was given, so listen mode with -S, -T and files
        // also sends before waiting.
        if (subject != null) {
            mms = new MMSMessage();
            mms.setSubject(subject);
            mms.setReadReport(readReport);
            mms.setDeliveryReport(deliveryReport);

            Enumeration addresses = toAddresses.elements();

            while (addresses.hasMoreElements()) {
                mms.addTO(new MMSAddress((String)addresses.nextElement()));
            }

            addresses = ccAddresses.elements();

            while (addresses.hasMoreElements()) {
                mms.addCC(new MMSAddress((String)addresses.nextElement()));
            }

            addresses = bccAddresses.elements();

            while (addresses.hasMoreElements()) {
                mms.addBCC(new MMSAddress((String)addresses.nextElement()));
            }

            if (fromAddress != null) {
                mms.setFrom(new MMSAddress(fromAddress));
            }

            for (int i = 0; i < files.length; i ++) {
                String name = files[i].getName();
                String ext = "";
                // The extension is the text after the last dot, but only when that dot is not the
                // first character: "photo.jpg" gives "jpg", while ".profile" and "README" give an
                // empty extension.
                int extIndex = name.lastIndexOf('.');

                if (extIndex > 0) {
                    ext = name.substring(extIndex + 1);
                }

                // The extension alone decides the MIME type passed to each GenericMessagePart; the
                // file content is not inspected.
                String mimeType = MimeTypes.getMimeType(ext);
                mms.addMessagePart(
                        new GenericMessagePart(mimeType, files[i]));
            }
        }

        if (verbose) {
            System.out.println("Connecting to the MMS Proxy/Relay...");
        }

        // Connect to MMS service.
        service.connect();

        try {
            if (mms != null) {
                if (verbose) {
                    System.out.println("Sending MMS...");
                }

                // send is reached only after connect() has returned; if connect() throws, the try
                // block is never entered and disconnect() is not called.
                service.send(mms);
            }
        } catch (Exception e) {
            System.out.println("Error while sending MMS: " + e);
            e.printStackTrace(System.out);

            // Bail out with the error, so the program ends with a failure status; the finally
            // block will do the rest.
            throw e;
        } finally {
            // This runs after a send failure too, because the throw in the catch block still
            // passes through finally. In listen mode, System.in.read blocks until one byte of
            // input arrives, and only then does the program disconnect.
            if (listenMode) {
                System.out.print("Hit any key to stop...");
                System.in.read();
            }

            if (verbose) {
                System.out.println("Disconnecting from the MMS Proxy/Relay");
            }

            // Disconnect runs on success and after a send failure alike, since it sits in the
            // finally block.
            service.disconnect();
        }
    }

    /**
     * Print usage of this tool.
     */
    private static void printUsage() {
        // Printed to standard error on every validation failure, just before the program exits
        // with status 1.
        System.err.println("Usage: Main <-c config> [-s service] [-v (verbose)]"
                + " <-S subject> <-T TO> [-C CC] [-B BCC] [-F FROM] <file1> "
                + "[file2 ... fileN]");
        System.err.println("Example: mms.sh -S \"Greetings from jSMS\" -T "
                + "+411234567 -T +4113246587 \\\n         -C foo@bar.example -C "
                + "+417654321 -BCC \"John Doe <john@doe.example>\" \\\n         "
                + "snapshot.jpg ringtone.mp3");
    }

    /**
     * Prints each delivery report between marker lines on standard error and answers with SUCCESS,
     * whatever the report contains.
     */
    public MMSStatus handleDeliveryReport(MMSService service,
            MMSDeliveryReport report) {

        System.err.println("--- Delivery Report ---");
        System.err.println(report);
        System.err.println("-----------------------");

        return MMSStatus.SUCCESS;
    }

    /**
     * Incoming messages are only printed, not stored, and are always acknowledged with SUCCESS.
     */
    public MMSStatus handleIncommingMessage(MMSService service, MMSMessage mms) {
        System.err.println("--- Incoming Message ---");
        System.err.println(mms);
        System.err.println("------------------------");

        return MMSStatus.SUCCESS;
    }

    /**
     * Unlike the other callbacks this one returns no status; it only prints the notification.
     */
    public void handleNotification(MMSService service,
            MMSNotification notification) {

        System.err.println("--- Notification ---");
        System.err.println(notification);
        System.err.println("--------------------");
    }

    /**
     * Read reports are treated like delivery reports: printed to standard error and acknowledged
     * with SUCCESS.
     */
    public MMSStatus handleReadReport(MMSService service,
            MMSReadReport report) {

        System.err.println("--- Read Report ---");
        System.err.println(report);
        System.err.println("-------------------");

        return MMSStatus.SUCCESS;
    }

}
