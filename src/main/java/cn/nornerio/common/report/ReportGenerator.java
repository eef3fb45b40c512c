/*
 * Lists the report output formats, with ALL beside the single ones, next to a class logger;
 * instances hold no state.
 */
package cn.nornerio.common.report;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportGenerator.class);

    public enum Format {
        ALL, XML, HTML, JSON, CSV, JUNIT
    }


}
