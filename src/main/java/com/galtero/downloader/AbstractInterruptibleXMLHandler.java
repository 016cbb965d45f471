package com.galtero.downloader;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the app's SAX handlers.
 */
public abstract class AbstractInterruptibleXMLHandler extends DefaultHandler {
}
