/*
 * Runs two demo main methods and checks their log output. For each test, a writer appender on the
 * log4j root logger captures that output into a string.
 */
package cern.rbac.util.demo;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DemosTest {

    private final StringWriter log = new StringWriter();
    /**
     * The %m%n layout writes only each message and a line separator, so the assertions see no
     * level or time text.
     */
    private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    @BeforeEach
    void captureLog() {
        Logger.getRootLogger().addAppender(appender);
    }

    @AfterEach
    void releaseLog() {
        // Removed after every test so that one test's appender does not also capture the next
        // test's log.
        Logger.getRootLogger().removeAppender(appender);
    }

    @Test
    void loginServiceDemoLogsALocationTokenForEachExample() {
        LoginServiceDemo.main(new String[0]);

        String logged = log.toString();
        // Counts occurrences: split with limit -1 keeps trailing empty pieces, so pieces minus one
        // equals matches even at the end. For example, two matches give three pieces.
        assertEquals(2, logged.split("RbaToken: 'RbaToken\\[user=console ", -1).length - 1, logged);
        assertFalse(logged.contains("Authentication failed"), logged);
    }

    @Test
    void loginServiceWithRolesDemoLogsATokenWithTheTwoRoles() {
        LoginServiceWithRolesDemo.main(new String[0]);

        String logged = log.toString();
        assertTrue(logged.contains("RbaToken: 'RbaToken[user=jdoe (PRIMARY, roles [CCS-USER, CCDB-CONSOLE-USER]), "
                + "application=MyApp"), logged);
        assertFalse(logged.contains("Authentication failed"), logged);
    }
}
