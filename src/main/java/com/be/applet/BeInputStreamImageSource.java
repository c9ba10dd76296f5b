/*
 * Turns an input stream into an image source: the superclass receives an empty byte array, and
 * getDecoder builds its decoder from the stored stream instead.
 */
package com.be.applet;

import java.io.InputStream;

import sun.awt.image.ImageDecoder;
import sun.awt.image.ByteArrayImageSource;

public class BeInputStreamImageSource
    extends ByteArrayImageSource {


    InputStream		stream;

    public BeInputStreamImageSource(InputStream in) {
	super(new byte[0]);
	stream = in;
    }

    public boolean checkSecurity(Object context, boolean setPrivileged) {
	return true;
    }

    protected ImageDecoder getDecoder() {
	ImageDecoder decoder = null;

	if (stream != null) {
	    // A BDataIOInputStream is passed on as a new BDataIOInputStream built from the stored one;
	    // any other stream goes to the decoder as is.
	    if (stream instanceof BDataIOInputStream) {
		decoder = super.getDecoder(
		    new BDataIOInputStream((BDataIOInputStream)stream));
	    } else {
		decoder = super.getDecoder(stream);
	    }
	}


        // Null when no stream was given.
        return decoder;
    }
}
