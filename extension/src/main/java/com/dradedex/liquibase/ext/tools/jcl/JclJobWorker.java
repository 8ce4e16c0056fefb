package com.dradedex.liquibase.ext.tools.jcl;

import com.dradedex.liquibase.ext.tools.NativeExecutorRunner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;

public class JclJobWorker extends NativeExecutorRunner {

    public static final String RETURN_CODE = "RETURN_CODE";

    public static final String MSG = "MSG";

    public static final String JOB_ID = "JOB_ID";

    public static final String ROWNUM = "ROWNUM";

    public static final String TEXT = "TEXT";

    public static final String STMT = "STMT";

    public static final int JOB_ERROR = 12;

    private final Connection connection;

    public Connection getConnection() {
        return connection;
    }

    public JclJobWorker(Database database) {
        DatabaseConnection dbConnection = database.getConnection();
        connection = ((JdbcConnection) dbConnection).getWrappedConnection();
    }

    /**
     * Submits a JCL job whose JCL is represented by the <code>linesJCL</code>.
     *
     * @param linesJCL the lines of JCL for the job we're submitting
     * @param username the RACF user to perform the job as
     * @param password the password to verify the RACF user
     * @return a {@link JclJob}
     * @throws Exception if the job could not be submitted
     */
    public JclJob submit(Iterable<String> linesJCL, String username, String password) throws Exception {

        // remember auto-commit so it can be restored afterwards
        boolean saveAutoCommit = connection.getAutoCommit();

        try (
            Statement deleteStatement = connection.createStatement();
            PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO SYSIBM.JOB_JCL VALUES (?, ?)");
            CallableStatement callStatement = connection.prepareCall("CALL SYSPROC.ADMIN_JOB_SUBMIT (?, ?, ?, ?, ?)")
        ) {

            connection.setAutoCommit(false);

            // cleanup any previous JCL submitted
            deleteStatement.executeUpdate("DELETE FROM SYSIBM.JOB_JCL");

            return submitJob(linesJCL, username, password, insertStatement, callStatement);
        } finally {
            // no matter what, flip autocommit back
            connection.setAutoCommit(saveAutoCommit);
        }
    }

    private JclJob submitJob(Iterable<String> linesJCL, String username, String password, PreparedStatement insertStatement, CallableStatement callStatement) throws SQLException {
        String jobName = null;
        int lineNumber = 1;
        // Put the JCL into JOB_JCL
        for (String lineJCL : linesJCL) {

            // If on the first iteration, make sure we found a valid JCL job card
            if (jobName == null) {
                String[] parts = lineJCL.split(" ");
                if (parts[0].startsWith("//")) {
                    jobName = parts[0].replace("//", "");
                } else {
                    throw new RuntimeException("Invalid JCL job card '" + lineJCL + "'");
                }
            }

            insertStatement.setInt(1, lineNumber);
            insertStatement.setString(2, lineJCL);

            // increment for the next line
            lineNumber++;

            if (insertStatement.executeUpdate() == 0) {
                throw new RuntimeException("Unable to insert JCL statement '" + lineJCL + "' in SYSIBM.JOB_JCL");
            }
        }

        // submit the job
        callStatement.setString(1, username);
        callStatement.setString(2, password);
        callStatement.registerOutParameter(3, Types.CHAR);
        callStatement.registerOutParameter(4, Types.INTEGER);
        callStatement.registerOutParameter(5, Types.VARCHAR);

        callStatement.executeUpdate();

        int returnCode = callStatement.getInt(RETURN_CODE);
        String returnMessage = callStatement.getString(MSG);

        if (returnCode == JOB_ERROR) {
            throw new RuntimeException(returnMessage);
        }

        // Get the returned job id
        String jobID = callStatement.getString(JOB_ID);

        return new JclJob(this, jobID, jobName);

    }

    /**
     * Retrieves the output of a submitted JCL job.
     *
     * @param id the ID of the {@link JclJob} job returned
     * @param username the RACF user to fetch the output as
     * @param password the password to verify the RACF user
     * @return the {@link JclJobOutput} lines
     * @throws Exception if the output could not be fetched
     */
    public List<JclJobOutput> retrieveOutput(String id, String username, String password) throws Exception {

        List<JclJobOutput> jobOutput = new ArrayList<>();

        try (CallableStatement callStatement = connection.prepareCall("CALL SYSPROC.ADMIN_JOB_FETCH (?, ?, ?, ?, ?)")) {
            // Fetch the log
            callStatement.setString(1, username);
            callStatement.setString(2, password);
            callStatement.setString(3, id);
            callStatement.registerOutParameter(4, Types.INTEGER);
            callStatement.registerOutParameter(5, Types.VARCHAR);

            ResultSet resultSet = callStatement.executeQuery();

            int returnCode = callStatement.getInt(RETURN_CODE);
            String returnMessage = callStatement.getString(MSG);

            if (returnCode == JOB_ERROR) {
                throw new Exception(returnMessage);
            }

            // process the output resultset
            while (resultSet.next()) {
                int rowNum = resultSet.getInt(ROWNUM);
                String text = resultSet.getString(TEXT);
                JclJobOutput jclJobOutput = new JclJobOutput(rowNum, text);
                jobOutput.add(jclJobOutput);
            }
        }

        return jobOutput;
    }

    @Override
    public String getIntegrationDisplayName() {
        return "jcl";
    }

}
