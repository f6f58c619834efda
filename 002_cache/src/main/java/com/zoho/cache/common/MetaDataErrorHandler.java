/*
 * Turns SAX problems in a cache-conf file into outcomes: warnings are only logged, while errors
 * and fatal errors both throw a SAXException, so loading stops at the first one.
 */
package com.zoho.cache.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Fails the load of a cache-conf file on any validation error; warnings are logged.
 */
public class MetaDataErrorHandler implements ErrorHandler {

    private static final Logger LOGGER = Logger.getLogger(MetaDataErrorHandler.class.getName());

    @Override
    public void warning(SAXParseException exception) {
        LOGGER.log(Level.WARNING, "Warning while parsing cache-conf : " + describe(exception));
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        throw new SAXException("Invalid cache-conf : " + describe(exception), exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        error(exception);
    }

    private static String describe(SAXParseException exception) {
        return exception.getSystemId() + " line " + exception.getLineNumber() + " : " + exception.getMessage();
    }
}
