/*
 * Performs one GET, reads the whole body into memory and decodes it as UTF-8 whatever charset the
 * server names. Callers set the user agent first, call doGet, read getContentAsString, then close,
 * which disconnects the connection kept from the last request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP GET. A failed request leaves the content null.
 */
public class HttpConnection {
    private String userAgent;
    private HttpURLConnection connection;
    private String content;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void doGet(String url) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Fails after 15 s without a connection or 30 s without data; those timeout exceptions
            // are caught below and set the content to null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                content = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            content = null;
        }
    }

    public String getContentAsString() {
        return content;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
