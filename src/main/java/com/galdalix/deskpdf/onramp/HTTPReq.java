/*
 * Collects form parameters and PDF file parts, sends them in one request, and keeps the reply body
 * and its charset for reading back. Each parameter is stored twice: in a name-value list for a GET
 * query and as a text part for a POST body. Files go only into the multipart body, so a GET sends
 * none of them. Callers add parts, call doRequest once, then read the reply through
 * getContentReader.
 */
package com.galdalix.deskpdf.onramp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request to the OnRamp server: form parameters and files, sent as a multipart POST (or
 * as a GET with the parameters in the query). The whole reply body is kept and read back through
 * getContentReader.
 */
class HTTPReq {

    private final URL url;
    private final boolean post;
    private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    /**
     * Holds both text and file parts; it is built only when post is true.
     */
    private final MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
    /**
     * Stays empty until doRequest stores a body, so reading earlier, or after a reply with no
     * entity, yields an empty reader.
     */
    private byte[] content = new byte[0];
    /**
     * UTF-8 is the fallback when the reply's Content-Type names no charset.
     */
    private Charset charset = StandardCharsets.UTF_8;

    /**
     * @param post true sends a multipart POST, false a GET
     */
    public HTTPReq(URL url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public void addParameter(String name, String value) {
        parameters.add(new BasicNameValuePair(name, value));
        multipart.addTextBody(name, value, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
    }

    public void addParameter(String name, int value) {
        addParameter(name, Integer.toString(value));
    }

    /**
     * Adds a file part. Without a file name the file's own name is sent.
     */
    public void addFile(String field, File file, String fileName) {
        // Every file part is labelled application/pdf whatever the file holds; for example, a null
        // or empty fileName with the file a.pdf sends the name "a.pdf".
        multipart.addBinaryBody(field, file, ContentType.create("application/pdf"),
                fileName == null || fileName.length() == 0 ? file.getName() : fileName);
    }

    public void doRequest() throws IOException {
        HttpUriRequest request;
        try {
            if (post) {
                HttpPost httpPost = new HttpPost(url.toURI());
                httpPost.setEntity(multipart.build());
                request = httpPost;
            } else {
                // URIBuilder adds the parameters to any query the URL already carries.
                request = new HttpGet(new URIBuilder(url.toURI()).addParameters(parameters).build());
            }
        } catch (java.net.URISyntaxException e) {
            // A URL that is not a valid URI is rethrown as IOException, so callers handle a single
            // exception type.
            throw new IOException(e);
        }
        // Each call opens its own client and closes it in the finally block below, even when
        // execute throws.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    ContentType type = ContentType.get(entity);
                    if (type != null && type.getCharset() != null) {
                        charset = type.getCharset();
                    }
                    // The whole body is copied into memory before the response closes, since its
                    // stream cannot be read after close.
                    content = EntityUtils.toByteArray(entity);
                }
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }

    public Reader getContentReader() {
        // A fresh reader over the same bytes is made on each call, so the reply can be read more
        // than once.
        return new InputStreamReader(new ByteArrayInputStream(content), charset);
    }
}
