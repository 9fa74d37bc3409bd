/*
 * Builds one Migration that upgrades the mailbox schema between two versions by chaining the steps
 * the graph finds between them. The constructor registers each step as an edge from its start
 * version to its end version. createMigration looks up the path at once, and the returned
 * Migration replays those steps in path order on the database it is given.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Puts every FromXToY migration on a graph of versions and builds the upgrade from the shortest
 * path between two versions. Without a path DirectedAcyclicGraph.PathNotFoundException is thrown.
 */
@LogConfig(logLevel = Level.D, logTag = "MailboxGraphMigrationFactory")
public class MailboxGraphMigrationFactory {

    private static final Log LOG = Log.getLog(MailboxGraphMigrationFactory.class);

    /**
     * Nodes are schema versions, and each edge holds the step that moves the database from its
     * start version to its end version.
     */
    private final DirectedAcyclicGraph<Integer, Migration> mGraph = new DirectedAcyclicGraph<Integer, Migration>();

    /**
     * Each registered edge spans exactly one version, so an upgrade across several versions is a
     * chain of these steps found by the graph.
     */
    public MailboxGraphMigrationFactory(Context context) {
        mGraph.addEdge(60, 61, new From60To61(context));
        mGraph.addEdge(78, 79, new From78To79(context));
        mGraph.addEdge(84, 85, new From84To85());
        mGraph.addEdge(89, 90, new From89To90(context));
        mGraph.addEdge(101, 102, new From101To102(context));
        mGraph.addEdge(179, 180, new From179To180());
    }

    public Migration createMigration(int oldVersion, int newVersion) {
        // The path is resolved here rather than inside migrate, so a missing path fails when the
        // migration is created, before any step runs.
        final List<Migration> path = mGraph.findPath(oldVersion, newVersion);
        LOG.d("migration path from " + oldVersion + " to " + newVersion + ": " + path);
        return new Migration() {
            @Override
            public void migrate(SQLiteDatabase db) throws SQLException {
                // Steps run in path order on the same database. Nothing here catches an exception,
                // so one thrown by a step stops the steps after it.
                for (Migration migration : path) {
                    migration.migrate(db);
                }
            }
        };
    }
}
