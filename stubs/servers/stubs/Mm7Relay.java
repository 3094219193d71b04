/*
 * STAND-IN for an MM7 relay/server (the MMS relay's SOAP-over-HTTP interface to a value added
 * service provider), which cannot be had here. Loopback only (127.0.0.1), port chosen by the caller.
 * It answers SubmitReq, CancelReq, ReplaceReq and their extended forms from what it received
 * (fresh message IDs, stored messages), refuses wrong HTTP Basic credentials with 401 and a wrong
 * VASPID with a SOAP fault, and posts DeliverReq, DeliveryReportReq and ReadReplyReq for a stored
 * message to the VASP's listener.
 *
 * java stubs.Mm7Relay <port> <vasp-listener-url> [<user> <password> [<vaspid>]]
 * then, on standard input: deliver <message-id> | report <message-id> [<MMStatus>] | read <message-id> [<MMStatus>]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Mm7Relay implements HttpHandler {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** A submitted message: its SubmitReq and its content attachment. */
    private static class Stored {
        Element req;
        String type;
        byte[] content;
    }

    private final HttpServer server;
    private final String auth;
    private final String vaspId;
    private final String vaspUrl;
    private final Map<String, Stored> messages = new ConcurrentHashMap<>();
    private String namespace = "http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-6-MM7-1-4";
    private final AtomicInteger next = new AtomicInteger();

    /**
     * @param user, password the credentials asked for, or null for none
     * @param vaspId the VASPID asked for, or null for any
     * @param vaspUrl the VASP's listener URL for delivered messages and reports
     */
    public Mm7Relay(int port, String user, String password, String vaspId, String vaspUrl) throws IOException {
        this.auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        this.vaspId = vaspId;
        this.vaspUrl = vaspUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MM7\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(ex.getRequestBody().readAllBytes(),
                    ex.getRequestHeaders().getFirst("Content-Type")));
            Element req = parse(mp.getBodyPart(0).getInputStream().readAllBytes());
            namespace = req.getNamespaceURI();
            String name = req.getLocalName();
            String tid = text(req.getOwnerDocument().getDocumentElement(), "TransactionID");
            System.out.println("MM7 relay: " + name + " " + tid);
            if (vaspId != null && !vaspId.equals(text(req, "VASPID"))) {
                answer(ex, 500, tid, "<env:Fault><faultcode>env:Client</faultcode><faultstring>Client error</faultstring>"
                        + "<detail>" + rsp("RSErrorRsp", 4001, "Improper identification", "") + "</detail></env:Fault>");
                return;
            }
            String id;
            Stored stored;
            switch (name) {
                case "SubmitReq":
                    id = "mm7-" + next.incrementAndGet();
                    messages.put(id, store(req, mp));
                    answer(ex, 200, tid, rsp("SubmitRsp", 1000, "Success", el("MessageID", id)));
                    break;
                case "CancelReq":
                case "ExtendedCancelReq":
                    id = text(req, name.equals("CancelReq") ? "MessageID" : "CancelID");
                    boolean found = messages.remove(id) != null;
                    answer(ex, 200, tid, rsp(name.replace("Req", "Rsp"), found ? 1000 : 2005,
                            found ? "Cancelled" : "Message ID not found: " + id, ""));
                    break;
                case "ReplaceReq":
                case "ExtendedReplaceReq":
                    id = text(req, name.equals("ReplaceReq") ? "MessageID" : "ReplaceID");
                    stored = messages.get(id);
                    if (stored == null) {
                        answer(ex, 200, tid, rsp(name.replace("Req", "Rsp"), 2005, "Message ID not found: " + id, ""));
                        break;
                    }
                    // Only the content attachment of the ReplaceReq is taken; the stored SubmitReq
                    // keeps all its other fields, whereas an MM7 relay also takes over the other
                    // fields a ReplaceReq carries.
                    Stored replacement = store(stored.req, mp);
                    if (name.equals("ExtendedReplaceReq")) {
                        messages.remove(id);
                        id = "mm7-" + next.incrementAndGet();
                    }
                    messages.put(id, replacement);
                    answer(ex, 200, tid, rsp(name.replace("Req", "Rsp"), 1000, "Replaced", el("MessageID", id)));
                    break;
                default:
                    answer(ex, 500, tid, "<env:Fault><faultcode>env:Client</faultcode><faultstring>Client error</faultstring>"
                            + "<detail>" + rsp("RSErrorRsp", 4003, "Unsupported operation " + name, "") + "</detail></env:Fault>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A request that cannot be read gets a bare 400 with no body, where an MM7 relay
            // answers with a SOAP fault carrying an RSErrorRsp.
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** Posts the stored message as DeliverReq to the VASP; returns the StatusCode of the answer. */
    public String deliver(String messageId) throws Exception {
        // The DeliverReq is built from a message this VASP itself submitted, with its sender and
        // recipients copied over, and the message stays stored afterwards; an MM7 relay sends
        // DeliverReq for messages that users address to the VASP.
        Stored m = messages.get(messageId);
        Element sender = first(m.req, "SenderAddress");
        return post("DeliverReq", el("MMSRelayServerID", "stand-in")
                + (sender == null ? "" : "<Sender>" + xml(firstChild(sender)) + "</Sender>")
                + xml(first(m.req, "Recipients")) + el("TimeStamp", Instant.now().toString())
                + (first(m.req, "Subject") == null ? "" : xml(first(m.req, "Subject")))
                + "<Content href=\"cid:content\"/>", m);
    }

    /** Posts a DeliveryReportReq on the stored message's first recipient; returns the StatusCode of the answer. */
    public String deliveryReport(String messageId, String mmStatus) throws Exception {
        // Sent whether or not the SubmitReq asked for a delivery report, and only for the first
        // recipient; an MM7 relay reports only when asked and sends one report per recipient.
        return post("DeliveryReportReq", report(messageId) + el("Date", Instant.now().toString())
                + el("MMStatus", mmStatus), null);
    }

    /** Posts a ReadReplyReq on the stored message's first recipient; returns the StatusCode of the answer. */
    public String readReply(String messageId, String mmStatus) throws Exception {
        // Sent whether or not a read reply was asked for, and again only for the first recipient.
        return post("ReadReplyReq", report(messageId) + el("TimeStamp", Instant.now().toString())
                + el("MMStatus", mmStatus), null);
    }

    private String report(String messageId) throws Exception {
        Stored m = messages.get(messageId);
        Element sender = first(m.req, "SenderAddress");
        return el("MMSRelayServerID", "stand-in") + el("MessageID", messageId)
                + "<Recipient>" + xml(firstChild(firstChild(first(m.req, "Recipients")))) + "</Recipient>"
                + (sender == null ? "" : "<Sender>" + xml(firstChild(sender)) + "</Sender>");
    }

    private String post(String name, String fields, Stored content) throws Exception {
        String tid = "relay-" + next.incrementAndGet();
        byte[] soap = envelope(tid, "<" + name + " xmlns=\"" + namespace + "\">" + el("MM7Version", "6.8.0")
                + fields + "</" + name + ">").getBytes("UTF-8");
        String type = "text/xml; charset=utf-8";
        if (content != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("--mm7-boundary\r\nContent-Type: text/xml; charset=utf-8\r\nContent-ID: <soap>\r\n\r\n").getBytes());
            out.write(soap);
            out.write(("\r\n--mm7-boundary\r\nContent-Type: " + content.type
                    + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <content>\r\n\r\n").getBytes());
            out.write(content.content);
            out.write("\r\n--mm7-boundary--\r\n".getBytes());
            soap = out.toByteArray();
            type = "multipart/related; boundary=mm7-boundary; type=\"text/xml\"; start=\"<soap>\"";
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(vaspUrl).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", type);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(soap);
        }
        if (conn.getResponseCode() != 200) {
            return "HTTP " + conn.getResponseCode();
        }
        return text(parse(conn.getInputStream().readAllBytes()), "StatusCode");
    }

    private static Stored store(Element req, MimeMultipart mp) throws Exception {
        Stored s = new Stored();
        s.req = req;
        if (mp.getCount() > 1) {
            BodyPart part = mp.getBodyPart(1);
            s.type = part.getContentType().replaceAll("\\s+", " ");
            s.content = part.getInputStream().readAllBytes();
        }
        return s;
    }

    private String rsp(String name, int code, String text, String fields) {
        return "<" + name + " xmlns=\"" + namespace + "\">" + el("MM7Version", "6.8.0")
                + "<Status>" + el("StatusCode", String.valueOf(code)) + el("StatusText", text) + "</Status>"
                + fields + "</" + name + ">";
    }

    private void answer(HttpExchange ex, int status, String tid, String body) throws IOException {
        byte[] data = envelope(tid, body).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }

    private String envelope(String tid, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"" + ENV + "\"><env:Header>"
                + "<mm7:TransactionID xmlns:mm7=\"" + namespace + "\" env:mustUnderstand=\"1\">" + esc(tid)
                + "</mm7:TransactionID></env:Header><env:Body>" + body + "</env:Body></env:Envelope>";
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The element in the body of a SOAP envelope. */
    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Node body = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml))
                .getElementsByTagNameNS(ENV, "Body").item(0);
        return firstChild(body);
    }

    private static Element firstChild(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    private static Element first(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS("*", name);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static String text(Element e, String name) {
        Element f = first(e, name);
        return f == null ? null : f.getTextContent().trim();
    }

    private static String xml(Node n) throws Exception {
        StringWriter w = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    public static void main(String[] args) throws Exception {
        Mm7Relay relay = new Mm7Relay(Integer.parseInt(args[0]), args.length > 3 ? args[2] : null,
                args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null, args[1]);
        System.out.println("MM7 relay stand-in on http://127.0.0.1:" + relay.getPort() + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("deliver")) {
                    System.out.println("DeliverRsp " + relay.deliver(w[1]));
                } else if (w[0].equals("report")) {
                    System.out.println("DeliveryReportRsp " + relay.deliveryReport(w[1], w.length > 2 ? w[2] : "Retrieved"));
                } else if (w[0].equals("read")) {
                    System.out.println("ReadReplyRsp " + relay.readReply(w[1], w.length > 2 ? w[2] : "Read"));
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        relay.stop();
    }
}
