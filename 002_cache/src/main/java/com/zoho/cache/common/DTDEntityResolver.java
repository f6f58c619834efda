package com.zoho.cache.common;

import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTD named in a cache-conf file's DOCTYPE to the DTD file given in CacheParams, so
 * the file validates wherever it lies.
 */
public class DTDEntityResolver implements EntityResolver {

    private final String dtdFile;

    public DTDEntityResolver(String dtdFile) {
        this.dtdFile = dtdFile;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException {
        InputSource source = new InputSource(new FileInputStream(dtdFile));
        source.setSystemId(systemId);
        return source;
    }
}
