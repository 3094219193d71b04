/*
 * DataSource that wraps a given content type and input stream for a SOAP response; reading is
 * supported, and asking for an output stream always fails with IOException.
 */
package com.dalvebex.mms.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A simple datasource which stores a soap document.
 */
public class SoapDataSource implements DataSource
{
    private String contentType;
    private InputStream inputStream;

    /**
     * Constructor.
     */
    public SoapDataSource(String contentType, InputStream in) throws IOException
    {
        this.contentType = contentType;
        this.inputStream = in;
    }

    /**
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * @see javax.activation.DataSource#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        // Returns the same stream on every call, so a second reader continues where the first
        // stopped instead of starting over.
        return inputStream;
    }

    /**
     * @see javax.activation.DataSource#getName()
     */
    public String getName()
    {
        // Every instance reports this same fixed name.
        return "SoapResponse";
    }

    /**
     * @see javax.activation.DataSource#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("OutputStream not available");
    }
}
