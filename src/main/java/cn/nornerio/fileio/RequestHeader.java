/*
 * An HttpClient Header whose name and value are plain public fields, so it can be filled in field
 * by field.
 */
package cn.nornerio.fileio;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;

/**
 * 可直接赋值的请求头
 */
public class RequestHeader implements Header {

    public String name;

    public String value;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public HeaderElement[] getElements() throws ParseException {
        // Each call builds a BasicHeader from the current field values, so later changes to name
        // or value are reflected.
        return new BasicHeader(name, value).getElements();
    }

    @Override
    public String toString() {
        return new BasicHeader(name, value).toString();
    }
}
