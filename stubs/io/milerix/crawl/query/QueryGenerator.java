/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package io.milerix.crawl.query;

import io.milerix.crawl.model.JobParams;
import io.milerix.metadata.job.ecb.model.ECBDataFetchQuery;
import io.milerix.metadata.job.ecb.model.TPTScript;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;

import java.util.stream.Collectors;

/**
 * Writes the statements that fetch one table from its database.
 */
public class QueryGenerator {

    private final DBImport dbImport;
    private final JobParams jobParams;

    public QueryGenerator(DBImport dbImport, JobParams jobParams) {
        this.dbImport = dbImport;
        this.jobParams = jobParams;
    }

    /**
     * SELECT of the table's columns (all of them when none are known); a CDC table takes only the
     * rows past the watermark token, which the agent replaces by the last value loaded.
     */
    public ECBDataFetchQuery getDataFetchQuery(JobParams jobParams, String watermarkToken) {
        String columns = jobParams.getColumns().isEmpty() ? "*"
                : jobParams.getColumns().stream().map(dbImport::quote).collect(Collectors.joining(", "));
        String schema = jobParams.getDbInfo().getDbSchema();
        String table = (schema == null || schema.isEmpty() ? "" : dbImport.quote(schema) + ".") + dbImport.quote(jobParams.getTblName());
        String query = "SELECT " + columns + " FROM " + table;
        String watermarkColumn = jobParams.isCDC() ? jobParams.getWatermarkColumn() : null;
        if (watermarkColumn != null) {
            query += " WHERE " + dbImport.quote(watermarkColumn) + " > " + watermarkToken;
        }
        return new ECBDataFetchQuery(query);
    }

    /**
     * A TPT job that exports the table's SELECT to a delimited file.
     */
    public TPTScript getTPTScript(JobParams jobParams, String watermarkToken) {
        String query = getDataFetchQuery(jobParams, watermarkToken).getQuery().replace("'", "''");
        String script = "DEFINE JOB EXPORT_" + jobParams.getTblName().replaceAll("\\W", "_") + "\n"
                + "(\n"
                + "  APPLY TO OPERATOR ($FILE_WRITER ATTR (Format = 'Delimited'))\n"
                + "  SELECT * FROM OPERATOR ($EXPORT ATTR (SelectStmt = '" + query + ";'));\n"
                + ");\n";
        return new TPTScript(script);
    }
}
