/*
 * Answers a TAP client on a loopback socket one CR-ended line at a time. It handles modem
 * commands, the ID= prompt, the PG1 login, checksummed page blocks and the closing EOT. Each line
 * is added to received and each good page to pages.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for a TAP paging terminal (Telocator Alphanumeric Protocol, reached through a modem
 * line), which cannot be had here. It serves com.dalvebex.msg.TapSmsService on a loopback port:
 * answers modem commands (ATD... with CONNECT, other AT commands with OK), prompts "ID=" on CR,
 * checks the login ESC PG1 + password (ACK and go-ahead ESC [p, or ESC EOT and hang-up), checks
 * each block's checksum (NAK on a wrong one), refuses a non-numeric pager id with RS, ACKs good
 * blocks, keeps and prints the pages, and answers EOT with ESC EOT.
 *
 * java stubs.TapTerminal port password
 */
public class TapTerminal extends LoopbackServer {

    private static final char EOT = 0x04, ACK = 0x06, CR = 0x0d, NAK = 0x15,
        ESC = 0x1b, RS = 0x1e;

    private final String password;
    private volatile int garble;

    /** Every page received, as "pager id: text". */
    public final BlockingQueue<String> pages = new LinkedBlockingQueue<String>();

    /** Every line or block received, CR removed. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public TapTerminal(int port, String password) throws IOException {
        super(port, "TapTerminal");
        this.password = password;
        start();
    }

    /** The next n blocks arrive garbled, as over a noisy line: one character changes. */
    public void garbleNextBlocks(int n) {
        garble = n;
    }

    protected void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean loggedIn = false;
            for (String line; (line = readLine(in)) != null;) {
                received.add(line);
                if (line.startsWith("ATD")) {
                    // The reply always names 9600, whatever the dial command asks for, and no
                    // modem line is made.
                    send(out, "\r\nCONNECT 9600\r\n");
                } else if (line.startsWith("AT")) {
                    send(out, "\r\nOK\r\n");
                } else if (line.isEmpty() && !loggedIn) {
                    send(out, "ID=");
                } else if (line.startsWith(ESC + "PG1")) {
                    if (line.substring(4).equals(password)) {
                        loggedIn = true;
                        send(out, "110 1.8" + CR + ACK + CR + ESC + "[p" + CR);
                    } else {
                        send(out, "Login refused" + CR + ESC + EOT + CR);
                        break;
                    }
                } else if (line.startsWith(String.valueOf(EOT))) {
                    send(out, "115 Goodbye" + CR + ESC + EOT + CR);
                    break;
                } else if (loggedIn && line.startsWith(String.valueOf(STX)) && line.indexOf(ETX) > 0) {
                    block(out, line);
                } else {
                    send(out, "502 Unexpected characters received" + CR + NAK + CR);
                }
            }
        } catch (IOException e) {
            // line closed
        }
    }

    /** A block "STX id CR text CR ETX checksum", its CRs read back as '\r'. */
    private void block(OutputStream out, String block) throws IOException {
        int etx = block.indexOf(ETX);
        String data = block.substring(0, etx + 1);
        if (garble > 0) {
            garble--;
            data = data.substring(0, 1) + (char) (data.charAt(1) ^ 1) + data.substring(2);
        }
        int sum = 0;
        for (char c : data.toCharArray()) {
            sum += c & 0x7f;
        }
        String expected = "" + (char) ('0' + ((sum >> 8) & 15)) + (char) ('0' + ((sum >> 4) & 15))
            + (char) ('0' + (sum & 15));
        String[] fields = data.substring(1, etx).split("\r", -1);
        if (!expected.equals(block.substring(etx + 1))) {
            send(out, "" + NAK + CR);
        } else if (fields.length < 2 || !fields[0].matches("\\d+")) {
            send(out, "511 Invalid pager ID" + CR + RS + CR);
        } else {
            pages.add(fields[0] + ": " + fields[1]);
            System.out.println("TapTerminal page for " + fields[0] + ": " + fields[1]);
            send(out, "211 Page sent" + CR + ACK + CR);
        }
    }

    /**
     * Reads up to a CR that ends a line; inside a block (STX..ETX) the CRs that end the fields are
     * kept, and the CR after the checksum ends it.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0;) {
            if (c == CR && (b.length() == 0 || b.charAt(0) != STX || b.indexOf(String.valueOf(ETX)) >= 0)) {
                return b.toString();
            }
            if (c != '\n') {
                b.append((char) c);
            }
        }
        return null;
    }

    private static void send(OutputStream out, String data) throws IOException {
        out.write(data.getBytes("ISO-8859-1"));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        TapTerminal terminal = new TapTerminal(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("TAP paging terminal stand-in on 127.0.0.1:" + terminal.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
