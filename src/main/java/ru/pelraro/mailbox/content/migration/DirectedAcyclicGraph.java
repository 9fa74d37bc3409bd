/*
 * Holds a directed graph whose nodes carry N values and whose edges carry E values, and finds the
 * shortest chain of edge payloads between two nodes. addEdge creates nodes on demand. findPath
 * grows paths wave by wave, with each path splitting into one copy per outgoing edge. Snapshots of
 * paths that reach the finish node are kept, and the loop stops only when every path has reached a
 * node with no outgoing edges. Revisiting a node along a path throws CycleFoundException. Finding
 * no route throws PathNotFoundException.
 */
package ru.pelraro.mailbox.content.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DirectedAcyclicGraph<N, E> {
    /**
     * Keyed by the caller's node value, so N needs consistent equals and hashCode. Hashtable
     * rejects null keys.
     */
    private final Map<N, Node> mNodes = new Hashtable<N, Node>();

    private Node obtainNode(N node) {
        Node nodeHost = mNodes.get(node);
        if (nodeHost == null) {
            nodeHost = new Node(node);
            mNodes.put(node, nodeHost);
        }
        return nodeHost;
    }

    /**
     * An edge points only from cursor to migrationSlotCursor. Adding the same pair twice creates
     * two parallel edges, and each one yields its own path.
     */
    public void addEdge(N cursor, N migrationSlotCursor, E migration) {
        Node corsorHost = obtainNode(cursor);
        Node migrationSlotHost = obtainNode(migrationSlotCursor);
        Edge edge = new Edge(migration, migrationSlotHost);
        corsorHost.mOutboundEdges.add(edge);
    }

    public List<E> findPath(N startN, N finishN) {
        // Looking up an unknown value here adds it to the graph as an isolated node.
        Node start = obtainNode(startN);
        Node finish = obtainNode(finishN);
        // The first wave is one empty path sitting at the start node.
        List<Path> currentWavePaths = Arrays.asList(new Path(start));
        List<Path> finishedPaths = new ArrayList<Path>();

        while(true) {
            if(currentWavePaths.isEmpty()) {
                break;
            }
            currentWavePaths = performNextWave(currentWavePaths);
            // Paths are copied because the same Path objects keep being extended in later waves.
            finishedPaths.addAll(cloneFinishedPaths(finish, currentWavePaths));
        }
        return createPath(start, finish, finishedPaths);
    }

    private List<E> createPath(Node start, Node finish, List<Path> finishedPaths) {
        // When start equals finish, the empty list is returned without running the not-found
        // check.
        if (start != finish) {
            checkPathFound(start, finish, finishedPaths);
            // Sorting by edge count puts the shortest path first. For edges 1->2 (a), 2->3 (b) and
            // 1->3 (c), the saved paths are [c] from wave one and [a, b] from wave two, so [c] is
            // returned.
            Collections.sort(finishedPaths);
            return finishedPaths.get(0).getEdgesPayloadList();
        } else {
            return Collections.emptyList();
        }
    }

    private void checkPathFound(Node start, Node finish, List<Path> finishedPaths) {
        if(finishedPaths.isEmpty()) {
            throw new PathNotFoundException(String.format(
                    "Cannot find path between %s and %s. Nodes are probably disconnected or " +
                            "connected in reverse order.", start, finish));
        }
    }

    private List<Path> performNextWave(List<Path> currentWavePaths) {
        List<Path> nextWavePaths = new ArrayList<Path>();
        for(Path path : currentWavePaths) {
            List<Path> pathWave = path.stepNext();
            nextWavePaths.addAll(pathWave);
        }
        return nextWavePaths;
    }

    private List<Path> cloneFinishedPaths(Node finishNode, List<Path> currentWavePaths) {
        List<Path> finishedPaths = new LinkedList<Path>();
        for(Path path : currentWavePaths) {
            if(path.isFinishedAt(finishNode)) {
                finishedPaths.add(new Path(path));
            }
        }
        return finishedPaths;
    }

    public static class CycleFoundException extends RuntimeException {
        public CycleFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class PathNotFoundException extends RuntimeException {
        public PathNotFoundException(String detailMessage) {
            super(detailMessage);
        }

    }

    /**
     * mFinishNode is the node where this path currently ends, not the search target.
     */
    private class Path implements Comparable<Path> {
        private final LinkedList<E> mEdges = new LinkedList<E>();
        private final LinkedHashSet<Node> mVisitedNodes;
        private Node mFinishNode;

        public Path(Node finishNode) {
            mVisitedNodes = new LinkedHashSet<Node>(Arrays.asList(finishNode));
            mFinishNode = finishNode;
        }

        public Path(Path path) {
            mEdges.addAll(path.mEdges);
            mVisitedNodes = new LinkedHashSet<Node>(path.mVisitedNodes);
            mFinishNode = path.mFinishNode;
        }

        @Override public int compareTo(Path another) {
            // Shorter paths sort first. Equal-length paths keep their collection order because
            // Collections.sort is stable.
            return this.mEdges.size() - another.mEdges.size();
        }

        /**
         * This path object takes the first outgoing edge, and copies take the rest. All copies are
         * made before any step, so each one branches from the same state. A node with no outgoing
         * edges returns an empty list, which ends that branch.
         */
        public List<Path> stepNext() {
            if (mFinishNode.mOutboundEdges.isEmpty()) {
                return Collections.emptyList();
            }

            List<Path> pathBroadcast = new ArrayList<Path>(mFinishNode.mOutboundEdges.size());
            pathBroadcast.add(this);
            for (int i = 1; i < mFinishNode.mOutboundEdges.size(); i++) {
                pathBroadcast.add(new Path(this));
            }

            Iterator<Path> pathIt = pathBroadcast.iterator();
            for(Edge edge : mFinishNode.mOutboundEdges) {
                Path path = pathIt.next();
                path.doStep(edge);
            }

            return pathBroadcast;
        }

        private void doStep(Edge edge) {
            // Every path is walked to a dead end, so a cycle reachable from the start throws even
            // when it does not lie between start and finish.
            checkNotACycle(edge.mEndNode);
            mEdges.add(edge.mPayload);
            mVisitedNodes.add(edge.mEndNode);
            mFinishNode = edge.mEndNode;
        }

        private void checkNotACycle(Node nextNode) {
            if (mVisitedNodes.contains(nextNode)) {
                List<Node> visitedNodesList = new ArrayList<Node>(mVisitedNodes);
                // The reported cycle runs from the repeated node's first visit to the current end.
                // If A, B and C were visited and the next node is B, it reports [B, C].
                List<Node> cycle = visitedNodesList.subList(visitedNodesList.indexOf(nextNode), visitedNodesList.size());
                throw new CycleFoundException("There is a cycle between nodes " + cycle);
            }
        }

        public List<E> getEdgesPayloadList() {
            return Collections.unmodifiableList(mEdges);
        }

        public boolean isFinishedAt(Node node) {
            return mFinishNode == node;
        }

        /**
         * Two paths are equal when their edge payload sequences match, whatever node they
         * currently end on.
         */
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || this.getClass() != o.getClass()) {
                return false;
            }
            Path path = (Path) o;
            if(mEdges != null?!mEdges.equals(path.mEdges):path.mEdges != null) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return mEdges != null?mEdges.hashCode():0;
        }
    }

    private class Edge {
        private final E mPayload;
        private final Node mEndNode;

        private Edge(E migration, Node endNode) {
            this.mPayload = migration;
            this.mEndNode = endNode;
        }

        public String toString() {
            return this.mPayload + " to " + this.mEndNode;
        }
    }

    private class Node {
        private final N mPayload;
        private final List<Edge> mOutboundEdges = new ArrayList<Edge>();

        private Node(N payload) {
            this.mPayload = payload;
        }

        public String toString() {
            return mPayload.toString();
        }
    }
}
