package com.be.applet.appletresource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import com.be.applet.BeAppletClassLoader;
import com.be.applet.BeAppletResourceLoader;

/**
 * Handler of the "appletresource" URLs that BeAppletResourceLoader.getResourceAsName gives the
 * resources of an applet's JARs; their path is /CODEBASE/+/NAME. The content is the resource as
 * BeAppletResourceLoader.getLocalResource answers it, the stream its bytes; class entries are
 * refused.
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
        String path = url.getFile();
        int i = path.indexOf("/+/");
        if (i < 0)
            throw new MalformedURLException(url.toString());
        URL base = new URL(path.substring(1, i));
        URL resource = new URL(base, path.substring(i + 3));
        BeAppletResourceLoader resources = BeAppletClassLoader.getResourceLoader(base);
        // A code base with no resource loader has no resources.
        if (resources == null)
            throw new FileNotFoundException(url.toString());
        return new URLConnection(url) {
            // There is nothing to connect to; the data comes from the resource loader.
            public void connect() {
            }

            public Object getContent() {
                return resources.getLocalResource(resource);
            }

            public InputStream getInputStream() throws IOException {
                InputStream in = resources.getLocalResourceStream(resource);
                // A name the loader gives no stream for is reported as not found.
                if (in == null)
                    throw new FileNotFoundException(url.toString());
                return in;
            }
        };
    }
}
