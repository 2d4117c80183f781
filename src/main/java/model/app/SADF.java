/*
 * Collects the data of one SADF. fileInfo and graphType come from the information file, graphs
 * holds the parsed mode graphs, and nodeList, codeSize and sharingCount are derived later by
 * Builder. The getters return the live collections, so callers fill graphs, fileInfo and
 * latencyConstraints in place.
 */
package model.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.architecture.Tuple;

/**
 * A scenario-aware dataflow graph: one SDF graph a mode. fileInfo maps each mode name to its SDF3
 * file, in the order of the information file.
 */
public class SADF {
    private String name;
    private String graphType;
    /**
     * Set for an SADF made from an external task, such as dlnet in the tests; false otherwise.
     */
    private boolean externalTask = false;
    private List<SDFGraph> graphs = new ArrayList<>();
    private Map<String, String> fileInfo = new LinkedHashMap<>();
    /**
     * Each entry pairs a latency value with its unit. The dlnet test expects (40000.0, us).
     */
    private List<Tuple<Double, String>> latencyConstraints = new ArrayList<>();
    /**
     * Empty until Builder's node list is set, so a code size or sharing count computed earlier
     * comes out 0 or empty.
     */
    private List<String> nodeList = new ArrayList<>();
    private long codeSize;
    private Map<String, Integer> sharingCount = new LinkedHashMap<>();

    public SADF(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<SDFGraph> getGraphs() {
        return graphs;
    }

    public Map<String, String> getFileInfo() {
        return fileInfo;
    }

    public String getGraphType() {
        return graphType;
    }

    public void setGraphType(String graphType) {
        this.graphType = graphType;
    }

    public boolean isExternalTask() {
        return externalTask;
    }

    public void setExternalTask(boolean externalTask) {
        this.externalTask = externalTask;
    }

    public List<Tuple<Double, String>> getLatencyConstraints() {
        return latencyConstraints;
    }

    public List<String> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<String> nodeList) {
        this.nodeList = nodeList;
    }

    public long getCodeSize() {
        return codeSize;
    }

    public void setCodeSize(long codeSize) {
        this.codeSize = codeSize;
    }

    public Map<String, Integer> getSharingCount() {
        return sharingCount;
    }

    public void setSharingCount(Map<String, Integer> sharingCount) {
        this.sharingCount = sharingCount;
    }
}
