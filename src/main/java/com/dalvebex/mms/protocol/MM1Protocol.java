/*
 * Carries MMS messages between client and MMSC as binary PDUs over HTTP, and receives
 * notifications through a pluggable SMS service. init reads the MMSC URL, proxy and SMS settings;
 * setTransport and setService must come before login, which opens the transport and starts the SMS
 * service. send encodes the message with EncapsulatedMessage, POSTs it and decodes the
 * m-send-conf; confirm and acknowledge POST small header-only PDUs built by indication, and fetch
 * GETs a message. All HTTP goes through one proxy setting and one read helper.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.HeaderNames;
import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.MMSService;
import com.dalvebex.mms.MmsWapPushDecoder;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.transport.Transport;
import com.dalvebex.mms.transport.TransportException;
import com.dalvebex.msg.MessageEventListener;
import com.dalvebex.msg.SmsService;
import com.dalvebex.util.MessageResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The MM1 protocol: the binary MMS encapsulation over HTTP between the client and the MMSC.
 * Messages are POSTed to the MMSC URL and fetched with a GET of their content location, through
 * the WAP/HTTP proxy if one is configured. Notifications and reports come as WAP push SMS,
 * received by the SMS service the configuration names.
 *
 * <p>Keys (protocol.* stripped): mmsc.url, proxy.host, proxy.port, sms.class (an SmsService
 * class) and sms.* (the other keys of that service, sms. stripped).</p>
 */
public class MM1Protocol implements MMSProtocol {

    private static MessageResources messages = MessageResources.getDefault();

    /**
     * The version written into the indications; send uses the message's own version, or 1.2 when
     * it has none.
     */
    private static final String MMS_VERSION = "1.2";

    private static final String SMS_PREFIX = "sms.";

    private Transport transport;

    private MMSService service;

    private URL mmscUrl;

    /**
     * NO_PROXY means direct connections until init finds proxy.host.
     */
    private Proxy proxy = Proxy.NO_PROXY;

    private String smsClassName;

    /**
     * Keys are stored with sms. removed, so sms.class also appears here as class.
     */
    private Properties smsProperties = new Properties();

    /**
     * Null until login starts a service, and again after logout.
     */
    private SmsService smsService;

    public void init(Properties properties) throws ProtocolException {
        // A missing mmsc.url gives new URL(null), whose MalformedURLException is an IOException
        // and is reported as ProtocolException.
        String url = properties.getProperty("mmsc.url");
        try {
            mmscUrl = new URL(url);
        } catch (IOException e) {
            throw new ProtocolException(messages.getString("mm1.mmsc.url") + url, e);
        }
        String proxyHost = properties.getProperty("proxy.host");
        if (proxyHost != null) {
            // The port defaults to 8080 when only the host is given.
            int proxyPort = Integer.parseInt(properties.getProperty("proxy.port", "8080"));
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        }
        smsClassName = properties.getProperty(SMS_PREFIX + "class");
        // Example: sms.port=5 becomes port=5 in the SMS properties.
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (key.startsWith(SMS_PREFIX)) {
                smsProperties.setProperty(key.substring(SMS_PREFIX.length()), properties.getProperty(key));
            }
        }
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public void setService(MMSService service) {
        this.service = service;
    }

    /**
     * Opens the transport, then starts the SMS service that receives the WAP push, with the MMS
     * service as its event processor.
     */
    public void login() throws IOException, ProtocolException, TransportException {
        // The transport is opened first, so a failed SMS start can close it again through logout.
        transport.open();
        if (smsClassName != null) {
            try {
                smsService = (SmsService) Class.forName(smsClassName.trim()).newInstance();
                smsService.init(smsProperties);
                // The MMS service must also be a MessageEventListener; otherwise the cast fails
                // and is handled like any other start failure.
                smsService.addMessageEventListener((MessageEventListener) service);
                smsService.connect();
                smsService.startReceiving();
            } catch (Exception e) {
                // Any failure in loading or starting the SMS service undoes login before it is
                // reported.
                logout();
                throw new ProtocolException(messages.getString("mm1.sms.no.start") + smsClassName, e);
            }
        }
    }

    public void logout() throws IOException, ProtocolException, TransportException {
        // Clearing the field makes a repeated logout skip the SMS service; the transport is closed
        // each time.
        if (smsService != null) {
            smsService.destroy();
            smsService = null;
        }
        transport.close();
    }

    /**
     * Sends the message as m-send-req and returns the answer of the m-send-conf; the message gets
     * the Message-ID the MMSC assigned.
     */
    public ProtocolResponse send(MMSMessage m) throws MMSException, ProtocolException {
        byte[] pdu;
        try {
            // Encoding comes before any network traffic, so a message that can't be encoded never
            // reaches the MMSC.
            pdu = new EncapsulatedMessage(m).getBytes();
        } catch (IOException e) {
            throw new MMSException(messages.getString("mm1.encode") + m.getTransactionId(), e);
        }

        byte[] data = post(pdu);
        EncapsulatedMessage conf;
        try {
            conf = new EncapsulatedMessage(data);
        } catch (IOException e) {
            throw new ProtocolException(messages.getString("mms.response.unparsable") + m.getTransactionId(), e);
        }
        // Only a status equal to Ok, ignoring case, counts as success; a missing status counts as
        // failure.
        String status = conf.getHeader(HeaderNames.RESPONSE_STATUS);
        ProtocolResponse response = new ProtocolResponse("Ok".equalsIgnoreCase(status), status, data,
            conf.getHeader(HeaderNames.TRANSACTION_ID), conf.getHeader(HeaderNames.MESSAGE_TYPE));
        response.setHeader(HeaderNames.MESSAGE_ID, conf.getHeader(HeaderNames.MESSAGE_ID));
        response.setDocument(conf);
        // The message gets the MMSC's Message-ID, or null if the confirmation carries none.
        m.setMessageId(conf.getHeader(HeaderNames.MESSAGE_ID));
        return response;
    }

    /**
     * Fetches a message from its content location; getData() holds the m-retrieve-conf.
     */
    public ProtocolResponse fetch(String url) throws ProtocolException {
        HttpURLConnection con = null;
        try {
            // GET is the default method of HttpURLConnection; an HTTP error status makes reading
            // throw IOException, so a returned response is always marked successful.
            con = (HttpURLConnection) new URL(url).openConnection(proxy);
            return new ProtocolResponse(true, con.getResponseMessage(), read(con), null, con.getContentType());
        } catch (IOException e) {
            throw new ProtocolException(messages.getString("mm1.http") + url, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Tells the MMSC that the notification arrived and the message is fetched later
     * (m-notifyresp-ind, status Deferred).
     */
    public void confirm(String transactionId) throws ProtocolException {
        // 0x83 is Deferred.
        post(indication("m-notifyresp-ind", transactionId, "131"));
    }

    /**
     * Tells the MMSC that the message was fetched (m-acknowledge-ind).
     */
    public void acknowledge(String transactionId) throws ProtocolException {
        // A null status makes addHeader skip the Status field, so this PDU carries only type,
        // transaction ID and version; the MMSC's answer is ignored.
        post(indication("m-acknowledge-ind", transactionId, null));
    }

    private byte[] indication(String type, String transactionId, String status) throws ProtocolException {
        // No Content-Type is added, so the PDU is headers only.
        EncapsulatedMessage pdu = new EncapsulatedMessage();
        try {
            // Message type, transaction ID and version come first, in this order.
            pdu.addHeader(HeaderNames.MESSAGE_TYPE, type);
            pdu.addHeader(HeaderNames.TRANSACTION_ID, transactionId);
            pdu.addHeader(HeaderNames.MMS_VERSION, MMS_VERSION);
            pdu.addHeader(HeaderNames.STATUS, status);
        } catch (IOException e) {
            throw new ProtocolException(messages.getString("mm1.encode") + transactionId, e);
        }
        return pdu.getBytes();
    }

    /**
     * POSTs a PDU to the MMSC and returns the body of the answer.
     */
    private byte[] post(byte[] pdu) throws ProtocolException {
        HttpURLConnection con = null;
        try {
            // setDoOutput must come before getOutputStream, and the stream is closed before the
            // answer is read, so the whole request is sent first.
            con = (HttpURLConnection) mmscUrl.openConnection(proxy);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", MmsWapPushDecoder.MMS_CONTENT_TYPE);
            OutputStream out = con.getOutputStream();
            out.write(pdu);
            out.close();
            return read(con);
        } catch (IOException e) {
            throw new ProtocolException(messages.getString("mm1.http") + mmscUrl, e);
        } finally {
            if (con != null) {
                // disconnect runs on success and failure alike, releasing the connection.
                con.disconnect();
            }
        }
    }

    private static byte[] read(HttpURLConnection con) throws IOException {
        InputStream in = con.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;
        // read returns -1 at the end of the body, which ends the loop.
        while ((count = in.read(buf)) > 0) {
            data.write(buf, 0, count);
        }
        in.close();
        return data.toByteArray();
    }
}
