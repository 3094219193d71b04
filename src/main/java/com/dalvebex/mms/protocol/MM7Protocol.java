/*
 * Builds MM7 SOAP requests as DOM documents, POSTs them to the relay as multipart/related bodies
 * and turns the relay's SOAP answer into a ProtocolResponse; an embedded Jetty handler takes the
 * relay's own requests, turns them into messages or reports and answers them with the listener's
 * status. Each outgoing call goes request, then envelope, then its own elements, then post, which
 * appends the Content reference last and reads the status back. Each incoming request goes
 * readSoap, then toMessage, toDeliveryReport or toReadReport, then the service's listener, then a
 * fresh envelope for the matching response. init must run before login, and login starts the
 * listener; logout stops it and closes the transport. The helpers share only the configuration
 * fields, because every document is built fresh.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSDeliveryStatus;
import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.MMSHelper;
import com.dalvebex.mms.MMSReadReport;
import com.dalvebex.mms.MMSService;
import com.dalvebex.mms.MMSStatus;
import com.dalvebex.mms.message.GenericMessagePart;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.message.MMSMessagePart;
import com.dalvebex.mms.message.SMILMessage;
import com.dalvebex.mms.transport.Transport;
import com.dalvebex.mms.transport.TransportException;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The MM7 protocol: SOAP with MIME attachments over HTTP between the value added service provider
 * (VASP) and the MMS relay/server. Requests are POSTed to the relay URL; the relay's requests
 * (DeliverReq, DeliveryReportReq, ReadReplyReq) arrive at an embedded HTTP listener, are handed
 * to the service's MMSListener, and the listener's status is the answer.
 *
 * <p>Keys (protocol.* stripped): relay.url, user and password (HTTP Basic authorisation, sent
 * when a user is set), vaspid, vasid, version (the MM7Version, default 6.8.0), namespace (the
 * MM7 schema namespace), listen.host and listen.port (the listener runs while logged in, when a
 * port is set).</p>
 */
public class MM7Protocol implements MMSProtocol
{
    private static Log log = LogService.getLogInstance("com.dalvebex.mms.protocol.MM7Protocol");

    private static MessageResources messages = MessageResources.getDefault();

    /**
     * Namespace of Envelope, Header, Body and mustUnderstand; readSoap looks the Body up by this
     * namespace only.
     */
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Content-ID of the SOAP part, also named in the start parameter of the POST's Content-Type so
     * the relay knows which part is the envelope.
     */
    private static final String SOAP_ID = "mm7-soap";

    /**
     * Content-ID of the message attachment, which the request's Content element points to as
     * cid:mm7-content.
     */
    private static final String CONTENT_ID = "mm7-content";

    /**
     * Opened by login and closed by logout; post does not use it and opens its own
     * HttpURLConnection to relayUrl.
     */
    private Transport transport;

    /**
     * Receives the relay's requests through MMSHelper.dispatchToListener in Receiver.
     */
    private MMSService service;

    private String relayUrl;

    private String user;

    private String password;

    private String vaspId;

    private String vasId;

    private String version;

    /**
     * Namespace of TransactionID and of the request element; add gives every child its parent's
     * namespace, so the whole request body lands in it.
     */
    private String namespace;

    private String listenHost;

    /**
     * Kept as a string and parsed at login; null means no listener is started.
     */
    private String listenPort;

    /**
     * Non-null only while the listener runs, which is how logout knows whether there is anything
     * to stop.
     */
    private Server server;

    /**
     * Stores the settings as given, without checking them; problems show up only at login or at
     * the first request.
     */
    public void init(Properties properties) throws ProtocolException
    {
        relayUrl = properties.getProperty("relay.url");
        user = properties.getProperty("user");
        password = properties.getProperty("password");
        vaspId = properties.getProperty("vaspid");
        vasId = properties.getProperty("vasid");
        version = properties.getProperty("version", "6.8.0");
        namespace = properties.getProperty("namespace",
            "http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-6-MM7-1-4");
        listenHost = properties.getProperty("listen.host");
        listenPort = properties.getProperty("listen.port");
    }

    public void setTransport(Transport transport)
    {
        this.transport = transport;
    }

    public void setService(MMSService service)
    {
        this.service = service;
    }

    /**
     * Opens the transport and starts the listener for the relay's requests.
     */
    public void login() throws IOException, ProtocolException, TransportException
    {
        transport.open();
        if (listenPort != null)
        {
            org.mortbay.log.Log.setLog(new LogAdapter());
            SocketConnector connector = new SocketConnector();
            connector.setHost(listenHost);
            // Trimmed, so a value with stray spaces around the digits still parses.
            connector.setPort(Integer.parseInt(listenPort.trim()));
            server = new Server();
            server.addConnector(connector);
            server.setHandler(new Receiver());
            try
            {
                server.start();
            }
            catch (Exception e)
            {
                // logout stops the half-started server, clears it and closes the transport opened
                // above, so a failed login leaves nothing open.
                logout();
                throw new ProtocolException(messages.getString("mm7.listen.failed") + listenPort, e);
            }
        }
    }

    /**
     * A failure to stop the listener is only logged, so the transport is still closed and server
     * is still cleared.
     */
    public void logout() throws IOException, ProtocolException, TransportException
    {
        if (server != null)
        {
            try
            {
                server.stop();
            }
            catch (Exception e)
            {
                log.warn("Stopping the MM7 listener failed", e);
            }
            server = null;
        }
        transport.close();
    }

    /**
     * Submits the message (SubmitReq); the message gets the Message-ID the relay assigned.
     */
    public ProtocolResponse send(MMSMessage m) throws MMSException, ProtocolException
    {
        // Elements are written in the order of these calls, after MM7Version and
        // SenderIdentification; opt leaves out null values, and addAddresses leaves out an empty
        // To, Cc or Bcc.
        try
        {
            Element req = request("SubmitReq", m);
            Element recipients = add(req, "Recipients", null);
            addAddresses(recipients, "To", m.getTO());
            addAddresses(recipients, "Cc", m.getCC());
            addAddresses(recipients, "Bcc", m.getBCC());
            opt(req, "MessageClass", m.getMessageClass());
            opt(req, "TimeStamp", m.getSubmissionDate());
            opt(req, "EarliestDeliveryTime", m.getDeliveryDate());
            opt(req, "ExpiryDate", m.getExpiryDate());
            // DeliveryReport and ReadReply are always written, unlike the optional elements around
            // them.
            add(req, "DeliveryReport", String.valueOf(m.getDeliveryReport()));
            add(req, "ReadReply", String.valueOf(m.getReadReport()));
            opt(req, "Priority", m.getPriority());
            opt(req, "Subject", m.getSubject());
            opt(req, "ApplicID", m.getApplicationId());
            opt(req, "ReplyApplicID", m.getReplyApplicationId());
            opt(req, "AuxApplicInfo", m.getAuxApplicationInfo());
            // Passing m makes post attach its parts and copy the relay's MessageID onto it.
            return post(req, m);
        }
        catch (MMSException | ProtocolException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ProtocolException(messages.getString("mm7.relay.failed") + relayUrl, e);
        }
    }

    /**
     * Cancels the submitted message with its Message-ID (CancelReq).
     */
    public ProtocolResponse cancel(MMSMessage m) throws MMSException, ProtocolException
    {
        // Both cancel forms carry only the sender identification and the ID element.
        return cancel(m, "CancelReq", "MessageID");
    }

    /**
     * Cancels the submitted message with its Message-ID (ExtendedCancelReq).
     */
    public ProtocolResponse extendedCancel(MMSMessage m) throws MMSException, ProtocolException
    {
        return cancel(m, "ExtendedCancelReq", "CancelID");
    }

    /**
     * Replaces the content of the submitted message with the Message-ID of the given one
     * (ReplaceReq).
     */
    public ProtocolResponse replace(MMSMessage m) throws MMSException, ProtocolException
    {
        return replace(m, "ReplaceReq", "MessageID");
    }

    /**
     * Replaces the submitted message with the Message-ID of the given one (ExtendedReplaceReq);
     * the message gets the Message-ID of the replacement.
     */
    public ProtocolResponse extendedReplace(MMSMessage m) throws MMSException, ProtocolException
    {
        return replace(m, "ExtendedReplaceReq", "ReplaceID");
    }

    /**
     * Posts with a null message, so nothing is attached and the given message keeps its
     * Message-ID.
     */
    private ProtocolResponse cancel(MMSMessage m, String name, String idName) throws MMSException, ProtocolException
    {
        try
        {
            Element req = request(name, m);
            add(req, idName, m.getMessageId());
            return post(req, null);
        }
        catch (MMSException | ProtocolException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ProtocolException(messages.getString("mm7.relay.failed") + relayUrl, e);
        }
    }

    /**
     * Posts with m, so its parts become the new content and a MessageID in the answer replaces
     * m's, for both replace forms.
     */
    private ProtocolResponse replace(MMSMessage m, String name, String idName) throws MMSException, ProtocolException
    {
        try
        {
            Element req = request(name, m);
            add(req, idName, m.getMessageId());
            opt(req, "TimeStamp", m.getSubmissionDate());
            opt(req, "EarliestDeliveryTime", m.getDeliveryDate());
            add(req, "ReadReply", String.valueOf(m.getReadReport()));
            return post(req, m);
        }
        catch (MMSException | ProtocolException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ProtocolException(messages.getString("mm7.relay.failed") + relayUrl, e);
        }
    }

    /**
     * Builds the envelope with the transaction ID and the request element with the MM7 version
     * and the sender identification.
     */
    private Element request(String name, MMSMessage m) throws Exception
    {
        // Every request starts with MM7Version (from envelope) followed by SenderIdentification;
        // the callers append their own elements after these.
        Element req = envelope(name, m.getTransactionId());
        Element sender = add(req, "SenderIdentification", null);
        opt(sender, "VASPID", vaspId);
        opt(sender, "VASID", vasId);
        // SenderAddress is written only when a From is set, as Number or RFC2822Address according
        // to its type.
        if (m.getFrom() != null)
        {
            addAddress(add(sender, "SenderAddress", null), m.getFrom());
        }
        return req;
    }

    /**
     * Used for outgoing requests and for the listener's responses; a new document is created each
     * time, so no state carries from one call to the next.
     */
    private Element envelope(String name, String transactionId) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element env = (Element) doc.appendChild(doc.createElementNS(SOAP_ENV, "env:Envelope"));
        Element header = (Element) env.appendChild(doc.createElementNS(SOAP_ENV, "env:Header"));
        Element tid = (Element) header.appendChild(doc.createElementNS(namespace, "mm7:TransactionID"));
        // mustUnderstand="1" tells the receiver it must process the TransactionID header or fault.
        tid.setAttributeNS(SOAP_ENV, "env:mustUnderstand", "1");
        tid.setTextContent(transactionId);
        Element body = (Element) env.appendChild(doc.createElementNS(SOAP_ENV, "env:Body"));
        Element req = (Element) body.appendChild(doc.createElementNS(namespace, name));
        add(req, "MM7Version", version);
        return req;
    }

    /**
     * POSTs the request, with the message's parts as attachment when a message with parts is
     * given, and reads the answer: its status, and the Message-ID it gives the message.
     */
    private ProtocolResponse post(Element req, MMSMessage m) throws Exception
    {
        // An attachment is sent only when a message is given and has at least one part.
        boolean attach = (m != null) && !m.getMessageParts().isEmpty();
        if (attach)
        {
            // Content is appended after everything the caller added, so it is always the last
            // element of the request.
            add(req, "Content", null).setAttribute("href", "cid:" + CONTENT_ID);
        }
        // The SOAP envelope is always the first part, matching the start parameter set below.
        MimeMultipart body = new MimeMultipart("related");
        body.addBodyPart(part("text/xml; charset=utf-8", SOAP_ID, toBytes(req.getOwnerDocument())));
        if (attach)
        {
            body.addBodyPart(content(m));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(relayUrl).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // The multipart type with its boundary is unfolded onto one line, then type and start are
        // appended; the result reads like multipart/related; boundary=...; type="text/xml";
        // start="<mm7-soap>".
        conn.setRequestProperty("Content-Type", MimeUtility.unfold(body.getContentType())
            + "; type=\"text/xml\"; start=\"<" + SOAP_ID + ">\"");
        // SOAPAction is sent as an empty quoted string.
        conn.setRequestProperty("SOAPAction", "\"\"");
        if (user != null)
        {
            // Basic authorisation only when a user is configured; the password is passed as it
            // stands.
            conn.setRequestProperty("Authorization", MMSHelper.buildBasicAuth(user, password));
        }
        OutputStream out = conn.getOutputStream();
        body.writeTo(out);
        out.close();

        // 500 is read like 200 because a SOAP fault comes with status 500; any other status
        // becomes a ProtocolException naming the code and reason.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_INTERNAL_ERROR)
        {
            throw new ProtocolException(messages.getString("mm7.relay.http") + code + " " + conn.getResponseMessage());
        }
        // With status 500 the body is available only from the error stream.
        InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
        // No attachment list is given, so any parts after the SOAP part of the answer are ignored.
        Element rsp = readSoap(new SoapDataSource(conn.getContentType(), in), null);
        in.close();

        // A Fault becomes an MMSException with the faultstring, plus the MM7 status when the
        // fault's detail carries a StatusCode.
        if (rsp.getLocalName().equals("Fault"))
        {
            throw new MMSException(messages.getString("mm7.soap.fault") + text(rsp, "faultstring")
                + (text(rsp, "StatusCode") == null ? "" : ": " + status(rsp)));
        }
        // status parses StatusCode with Integer.parseInt, so an answer without one throws, and the
        // caller wraps that as a ProtocolException.
        MM7Status status = status(rsp);
        // The message's ID is changed only when the answer has a MessageID.
        if (m != null && text(rsp, "MessageID") != null)
        {
            m.setMessageId(text(rsp, "MessageID"));
        }
        // The transaction ID is searched from the document element, because TransactionID sits in
        // the header and not below the response element; the last value is the response's name,
        // for example SubmitRsp.
        return new ProtocolResponse(status.isSuccess(), status.toString(), null,
            text(rsp.getOwnerDocument().getDocumentElement(), "TransactionID"), rsp.getLocalName());
    }

    /**
     * The message parts (after the SMIL document of a SMILMessage) as one multipart attachment.
     */
    private static MimeBodyPart content(MMSMessage m) throws Exception
    {
        // For a SMILMessage the SMIL document comes first in a multipart/related; other messages
        // put their parts in a multipart/mixed.
        MimeMultipart parts = new MimeMultipart(m instanceof SMILMessage ? "related" : "mixed");
        if (m instanceof SMILMessage)
        {
            parts.addBodyPart(part("application/smil; charset=utf-8", "mms.smil",
                ((SMILMessage) m).getSmilAsString().getBytes("UTF-8")));
        }
        for (Iterator iter = m.getMessageParts().iterator(); iter.hasNext();)
        {
            MMSMessagePart p = (MMSMessagePart) iter.next();
            String type = p.getMimeType();
            // A charset is appended to the type, so text/plain with charset utf-8 becomes
            // "text/plain; charset=utf-8".
            if (p.getCharset() != null)
            {
                type += "; charset=" + p.getCharset();
            }
            // The part's content location is its Content-ID and Content-Location; when it is null
            // the part has neither header.
            parts.addBodyPart(part(type, p.getContentLocation(), p.getContent()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parts.writeTo(out);
        // The nested multipart is written out to bytes and wrapped in a single part, so the outer
        // body has exactly two parts: envelope and content.
        return part(MimeUtility.unfold(parts.getContentType()), CONTENT_ID, out.toByteArray());
    }

    /**
     * Content-Transfer-Encoding binary means the bytes go unencoded; an id sets both Content-ID
     * (in angle brackets) and Content-Location (bare).
     */
    private static MimeBodyPart part(String type, String id, byte[] data) throws Exception
    {
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Content-Type", type);
        headers.addHeader("Content-Transfer-Encoding", "binary");
        if (id != null)
        {
            headers.addHeader("Content-ID", "<" + id + ">");
            headers.addHeader("Content-Location", id);
        }
        return new MimeBodyPart(headers, data);
    }

    /**
     * Reads a SOAP message, bare or as the first part of a multipart body (the other parts are
     * added to the attachments, if given), and returns the element in its body.
     */
    private static Element readSoap(DataSource source, List attachments) throws Exception
    {
        // A body that is not multipart is read as XML as a whole; in a multipart body part 0 is
        // taken as the envelope, whatever start parameter was sent.
        InputStream in = source.getInputStream();
        if (source.getContentType() != null && source.getContentType().toLowerCase().startsWith("multipart/"))
        {
            MimeMultipart mp = new MimeMultipart(source);
            in = mp.getBodyPart(0).getInputStream();
            // Other parts are collected only when a list is given; Receiver passes one, post
            // passes null.
            for (int i = 1; attachments != null && i < mp.getCount(); i++)
            {
                attachments.add(mp.getBodyPart(i));
            }
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and getLocalName to work on the
        // parsed document.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(in);
        // Text nodes such as whitespace before the request element are skipped, so the first
        // element child of Body is returned.
        Node n = doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild();
        while (!(n instanceof Element))
        {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static byte[] toBytes(Document doc) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transform serialises the DOM; its default XML output encoding is UTF-8,
        // which matches the charset declared for the SOAP part.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static MM7Status status(Element e)
    {
        return new MM7Status(Integer.parseInt(text(e, "StatusCode")), text(e, "StatusText"));
    }

    /**
     * The trimmed text of the first element of that name below e, or null.
     */
    private static String text(Element e, String name)
    {
        NodeList list = e.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * Expects the XML Schema dateTime form; null gives null, and a malformed value throws, which
     * fails the whole request.
     */
    private static Date date(String value) throws Exception
    {
        return value == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
    }

    /**
     * The addresses in every element of that name below e.
     */
    private static List addresses(Element e, String name)
    {
        List result = new ArrayList();
        NodeList list = e.getElementsByTagNameNS("*", name);
        for (int i = 0; i < list.getLength(); i++)
        {
            for (Node n = list.item(i).getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                {
                    result.add(new MMSAddress(n.getTextContent().trim()));
                }
            }
        }
        return result;
    }

    private static MMSAddress address(Element e, String name)
    {
        List list = addresses(e, name);
        return list.isEmpty() ? null : (MMSAddress) list.get(0);
    }

    /**
     * The child takes its parent's namespace URI; a null value leaves it empty, as with the
     * grouping elements Recipients and SenderIdentification.
     */
    private static Element add(Element parent, String name, String value)
    {
        Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
        if (value != null)
        {
            e.setTextContent(value);
        }
        return (Element) parent.appendChild(e);
    }

    /**
     * A Date is written as an XML Schema dateTime in the default time zone, any other value
     * through toString, and null is skipped.
     */
    private static void opt(Element parent, String name, Object value) throws Exception
    {
        if (value instanceof Date)
        {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime((Date) value);
            value = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal).toXMLFormat();
        }
        if (value != null)
        {
            add(parent, name, value.toString());
        }
    }

    /**
     * The grouping element is added only when the iterator has addresses, so no empty To, Cc or
     * Bcc is sent.
     */
    private static void addAddresses(Element recipients, String name, Iterator iter)
    {
        if (iter.hasNext())
        {
            Element e = add(recipients, name, null);
            while (iter.hasNext())
            {
                addAddress(e, (MMSAddress) iter.next());
            }
        }
    }

    private static void addAddress(Element parent, MMSAddress address)
    {
        // Only TYPE_PLMN is written as Number; every other type goes out as RFC2822Address.
        add(parent, address.getType() == MMSAddress.TYPE_PLMN ? "Number" : "RFC2822Address", address.getValue());
    }

    /**
     * The MMSMessage of a DeliverReq, with the parts of its attachment.
     */
    private static MMSMessage toMessage(Element req, List attachments) throws Exception
    {
        // Only the sender, the recipients, the time stamp, priority, subject and application
        // fields are taken from the request; the content comes from the attachments.
        MMSMessage m = new MMSMessage();
        m.setFrom(address(req, "Sender"));
        for (Iterator iter = addresses(req, "To").iterator(); iter.hasNext();)
        {
            m.addTO((MMSAddress) iter.next());
        }
        for (Iterator iter = addresses(req, "Cc").iterator(); iter.hasNext();)
        {
            m.addCC((MMSAddress) iter.next());
        }
        for (Iterator iter = addresses(req, "Bcc").iterator(); iter.hasNext();)
        {
            m.addBCC((MMSAddress) iter.next());
        }
        m.setSubmissionDate(date(text(req, "TimeStamp")));
        m.setPriority(text(req, "Priority"));
        m.setSubject(text(req, "Subject"));
        m.setApplicationId(text(req, "ApplicID"));
        m.setReplyApplicationId(text(req, "ReplyApplicID"));
        m.setAuxApplicationInfo(text(req, "AuxApplicInfo"));
        for (Iterator iter = attachments.iterator(); iter.hasNext();)
        {
            // Each attachment is flattened by addParts, so nested multiparts add their leaves in
            // order.
            addParts(m, (Part) iter.next());
        }
        return m;
    }

    /**
     * Recursive: multiparts are descended, and each leaf becomes a GenericMessagePart with its
     * full Content-Type (parameters included), all of its bytes and its first Content-Location, if
     * any.
     */
    private static void addParts(MMSMessage m, Part part) throws Exception
    {
        if (part.isMimeType("multipart/*"))
        {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++)
            {
                addParts(m, mp.getBodyPart(i));
            }
        }
        else
        {
            String[] location = part.getHeader("Content-Location");
            m.addMessagePart(new GenericMessagePart(part.getContentType(), part.getInputStream().readAllBytes(),
                location == null ? null : location[0]));
        }
    }

    private static MM7DeliveryReportImpl toDeliveryReport(Element req) throws Exception
    {
        MM7DeliveryReportImpl report = new MM7DeliveryReportImpl();
        report.setMessageId(text(req, "MessageID"));
        report.setTO(address(req, "Recipient"));
        report.setFrom(address(req, "Sender"));
        report.setDate(date(text(req, "Date")));
        // The MMStatus names are those of the MMSDeliveryStatus codes; any other stays 0 (UNKNOWN).
        int code = 0;
        // A missing MMStatus compares against null, which never matches, so the code stays 0; when
        // several names match, the last one wins.
        for (int i = MMSDeliveryStatus.STATUS_EXPIRED; i <= MMSDeliveryStatus.STATUS_UNREACHABLE; i++)
        {
            if (new MMSDeliveryStatus(i, null).toString().equalsIgnoreCase(text(req, "MMStatus")))
            {
                code = i;
            }
        }
        report.setStatus(new MMSDeliveryStatus(code, text(req, "StatusText")));
        // UAProf and TimeStamp are attributes of the first UACapabilities element; a missing
        // attribute gives null.
        NodeList ua = req.getElementsByTagNameNS("*", "UACapabilities");
        if (ua.getLength() > 0)
        {
            Element e = (Element) ua.item(0);
            report.setUACapabilities(e.hasAttribute("UAProf") ? e.getAttribute("UAProf") : null);
            report.setUACapabilitiesTimeStamp(e.hasAttribute("TimeStamp") ? date(e.getAttribute("TimeStamp")) : null);
        }
        report.setApplicationId(text(req, "ApplicID"));
        report.setReplyApplicationId(text(req, "ReplyApplicID"));
        report.setAuxApplicationInfo(text(req, "AuxApplicInfo"));
        report.setServerId(text(req, "MMSRelayServerID"));
        return report;
    }

    private static MM7ReadReportImpl toReadReport(Element req) throws Exception
    {
        MM7ReadReportImpl report = new MM7ReadReportImpl();
        report.setMessageId(text(req, "MessageID"));
        report.setTO(address(req, "Recipient"));
        report.setFrom(address(req, "Sender"));
        report.setDate(date(text(req, "TimeStamp")));
        String status = text(req, "MMStatus");
        // Read and Deleted match regardless of case; any other or missing status becomes
        // STATUS_UNKNOWN.
        report.setReadStatus("Read".equalsIgnoreCase(status) ? MMSReadReport.STATUS_READ
            : "Deleted".equalsIgnoreCase(status) ? MMSReadReport.STATUS_DELETED : MMSReadReport.STATUS_UNKNOWN);
        report.setStatusText(text(req, "StatusText"));
        report.setApplicationId(text(req, "ApplicID"));
        report.setReplyApplicationId(text(req, "ReplyApplicID"));
        report.setAuxApplicationInfo(text(req, "AuxApplicInfo"));
        report.setServerId(text(req, "MMSRelayServerID"));
        return report;
    }

    /**
     * Receives the relay's requests and answers each with the status of the MMSListener.
     */
    private class Receiver extends AbstractHandler
    {
        /**
         * Marks the request handled so Jetty does no further handling, then picks the event by the
         * local name of the request element.
         */
        public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException
        {
            ((Request) request).setHandled(true);
            try
            {
                List attachments = new ArrayList();
                // Only here are attachments collected, and only DeliverReq uses them, as message
                // content.
                Element req = readSoap(new SoapDataSource(request.getContentType(), request.getInputStream()), attachments);
                String name = req.getLocalName();
                // The TransactionID from the header is copied onto the event and echoed in the
                // response envelope.
                String tid = text(req.getOwnerDocument().getDocumentElement(), "TransactionID");
                Object event;
                if (name.equals("DeliverReq"))
                {
                    MMSMessage m = toMessage(req, attachments);
                    m.setTransactionId(tid);
                    event = m;
                }
                else if (name.equals("DeliveryReportReq"))
                {
                    MM7DeliveryReportImpl report = toDeliveryReport(req);
                    report.setTransactionId(tid);
                    report.setMM7Version(text(req, "MM7Version"));
                    event = report;
                }
                else if (name.equals("ReadReplyReq"))
                {
                    MM7ReadReportImpl report = toReadReport(req);
                    report.setTransactionId(tid);
                    report.setMM7Version(text(req, "MM7Version"));
                    event = report;
                }
                else
                {
                    // Any other request gets HTTP 400 with its element name, and the listener is
                    // not called.
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, name);
                    return;
                }

                // A listener status that is not an MM7Status is wrapped, and no status at all is
                // answered as SERVICE_ERROR.
                MMSStatus status = MMSHelper.dispatchToListener(service, event);
                MM7Status answer = status instanceof MM7Status ? (MM7Status) status
                    : new MM7Status(status == null ? MMSStatus.SERVICE_ERROR : status);
                // Cuts the trailing "Req" and appends "Rsp": DeliverReq becomes DeliverRsp,
                // DeliveryReportReq becomes DeliveryReportRsp and ReadReplyReq becomes
                // ReadReplyRsp.
                Element rsp = envelope(name.substring(0, name.length() - 3) + "Rsp", tid);
                Element st = add(rsp, "Status", null);
                add(st, "StatusCode", String.valueOf(answer.getCode()));
                opt(st, "StatusText", answer.getText());
                opt(rsp, "ServiceCode", answer.getServiceCode());
                // The answer is bare XML with the default HTTP status, not a multipart body.
                response.setContentType("text/xml; charset=utf-8");
                response.getOutputStream().write(toBytes(rsp.getOwnerDocument()));
            }
            catch (Exception e)
            {
                // Any failure, in parsing, in the listener or in building the answer, is logged
                // and answered with HTTP 500 carrying the exception text rather than a SOAP fault.
                log.warn("MM7 request failed", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            }
        }
    }
}
