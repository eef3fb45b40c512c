/*
 * Parses an ISO 8601 / XML Schema lexical date-time string into a GregorianCalendar using the JAXP
 * DatatypeFactory. A fresh factory is created on each call and nothing is shared between calls.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.exception.DateParseException;

import java.util.Calendar;

import javax.annotation.concurrent.ThreadSafe;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析日期时间 <br>
 * 解析ISO 8601日期时间格式 <br>
 *
 */
@ThreadSafe
public final class DateTimeParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(DateTimeParser.class);

    private DateTimeParser() {
    }

    /**
     * 解析ISO 8601日期时间格式
     */
    @SneakyThrows
    static public Calendar parseDateTime(String input) {
        // Only a factory configuration failure becomes a DateParseException. Malformed input makes
        // newXMLGregorianCalendar throw IllegalArgumentException, which passes through unchanged.
        try {
            DatatypeFactory df = DatatypeFactory.newInstance();
            XMLGregorianCalendar dateTime = df.newXMLGregorianCalendar(input);

            return dateTime.toGregorianCalendar();
        } catch (DatatypeConfigurationException e) {
            throw new DateParseException("无法解析 " + input, e);
        }
    }

}
