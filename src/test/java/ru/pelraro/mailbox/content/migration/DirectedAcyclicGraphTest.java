/*
 * Checks path search in DirectedAcyclicGraph. It must return the edge labels of the shortest path,
 * throw PathNotFoundException when the target cannot be reached, and throw CycleFoundException
 * when the edges form a cycle.
 */
package ru.pelraro.mailbox.content.migration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DirectedAcyclicGraphTest {

    @Test
    public void findsShortestMigrationPath() {
        DirectedAcyclicGraph<Integer, String> graph = new DirectedAcyclicGraph<>();
        graph.addEdge(60, 61, "60-61");
        graph.addEdge(61, 62, "61-62");
        graph.addEdge(62, 63, "62-63");
        graph.addEdge(61, 63, "61-63");
        // There are two paths from 60 to 63: three edges through 62, or two through 61-63. The
        // two-edge path is returned.
        assertEquals(Arrays.asList("60-61", "61-63"), graph.findPath(60, 63));
    }

    @Test(expected = DirectedAcyclicGraph.PathNotFoundException.class)
    public void reversedVersionsHaveNoPath() {
        DirectedAcyclicGraph<Integer, String> graph = new DirectedAcyclicGraph<>();
        graph.addEdge(60, 61, "60-61");
        // Edges only run from 60 to 61, so nothing leads back from 61 to 60.
        graph.findPath(61, 60);
    }

    @Test(expected = DirectedAcyclicGraph.CycleFoundException.class)
    public void cycleIsReported() {
        DirectedAcyclicGraph<Integer, String> graph = new DirectedAcyclicGraph<>();
        graph.addEdge(1, 2, "1-2");
        graph.addEdge(2, 1, "2-1");
        // The cycle between 1 and 2 is reported even though 3 is not a node.
        graph.findPath(1, 3);
    }
}
