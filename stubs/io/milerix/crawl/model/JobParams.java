/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package io.milerix.crawl.model;

import io.milerix.metadata.job.ecb.model.DBInfo;
import milerix.discovery.utils.JobParameters;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the query generator needs of one table of a crawl job.
 */
@Getter
@AllArgsConstructor
public class JobParams {
    private final String tblName;
    private final DBInfo dbInfo;
    private final JobParameters discoveryJobParams;
    private final boolean isCDC;
    private final List<String> columns;
    /** The column compared with the watermark in a CDC table; null otherwise. */
    private final String watermarkColumn;
}
