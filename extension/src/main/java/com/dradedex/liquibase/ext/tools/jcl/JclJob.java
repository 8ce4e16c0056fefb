package com.dradedex.liquibase.ext.tools.jcl;

import java.sql.CallableStatement;
import java.sql.Types;

import liquibase.Scope;

import lombok.Getter;

/**
 * A JCL job submitted through {@link JclJobWorker}: its id, its name, and a wait until JES has finished it.
 */
public class JclJob {

    /** ADMIN_JOB_QUERY status of a job in the JES output queue, i.e. finished. */
    private static final int STATUS_OUTPUT = 3;

    private final JclJobWorker worker;

    @Getter
    private final String id;

    @Getter
    private final String jobName;

    public JclJob(JclJobWorker worker, String id, String jobName) {
        this.worker = worker;
        this.id = id;
        this.jobName = jobName;
    }

    /**
     * Polls SYSPROC.ADMIN_JOB_QUERY every <code>pollMillis</code> until the job has reached the output queue.
     */
    public void waitUntilFinished(long pollMillis, String user, String password) throws Exception {
        try (CallableStatement query = worker.getConnection().prepareCall("CALL SYSPROC.ADMIN_JOB_QUERY (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            query.setString(1, user);
            query.setString(2, password);
            query.setString(3, id);
            for (int i = 4; i <= 9; i++) {
                query.registerOutParameter(i, Types.INTEGER);
            }
            query.registerOutParameter(10, Types.VARCHAR);
            while (true) {
                query.execute();
                if (query.getInt(9) == JclJobWorker.JOB_ERROR) {
                    throw new Exception(query.getString(10));
                }
                int status = query.getInt(4);
                if (status == STATUS_OUTPUT) {
                    return;
                }
                Scope.getCurrentScope().getLog(JclJob.class).fine(String.format("Job %s has status %d", id, status));
                Thread.sleep(pollMillis);
            }
        }
    }
}
