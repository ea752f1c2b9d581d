package com.pelletia.license.util;

import java.io.StringBufferInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * EmptyEntityResolver provides an implementation of EntityResolver interface
 * that resolves every external entity to empty content.
 */
public class EmptyEntityResolver implements EntityResolver
{
	
    /* simple resolveEntity implementation, just returns an empty input source
     * not to perform any implicit xml processing on documents the code is referring to
     */
    @Override
    public InputSource resolveEntity(
            String publicId,
            String systemId)
    {
        return new InputSource(new StringBufferInputStream(""));
    }
}
