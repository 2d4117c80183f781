/*
 * Holds one actor's mapping state: the processors it is mapped to, an execution time per pool
 * name, a (min, max) bound per pool name, its pool-group tag and a fixed flag. The no-argument
 * time getters require a single mapped processor and look up times by that processor's pool. The
 * pool-specific min and max getters first check that some mapped processor belongs to that pool.
 */
package model.app;

import hopes.cic.xml.MappingProcessorIdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.architecture.Tuple;

public class MappingInfo {

    // mapped processor information + execution time in each processor
    private List<MappingProcessorIdType> mappedProcessors;
    /**
     * Keyed by pool name, since the no-argument getter looks up getPool() of the mapped processor.
     */
    private Map<String, Integer> procExecTimeMap;
    /**
     * The tuple's X is the minimum and its Y the maximum, as read by getMinExecTime and
     * getMaxExecTime.
     */
    private Map<String, Tuple<Integer, Integer>> procExecTimeBound;
    /**
     * Filled by Actor.setMappedPoolUnitName, for example from
     * MappingBaseInformation.fillMappedPoolUnitName.
     */
    private String mappedPoolUnitName = "";
    private boolean isMappingFixed = false;

    public MappingInfo() {
        this.mappedProcessors = new ArrayList<>();
        this.procExecTimeMap = new HashMap<>();
        this.procExecTimeBound = new HashMap<>();
    }

    public Map<String, Tuple<Integer, Integer>> getProcExecTimeBound() {
        return procExecTimeBound;
    }

    public List<MappingProcessorIdType> getMappedProcessors() {
        return mappedProcessors;
    }

    public void setMappedProcessors(List<MappingProcessorIdType> mappedProcessors) {
        this.mappedProcessors = mappedProcessors;
    }

    public Map<String, Integer> getProcExecTimeMap() {
        return procExecTimeMap;
    }

    public void setProcExecTimeMap(Map<String, Integer> procExecTimeMap) {
        this.procExecTimeMap = procExecTimeMap;
    }

    // don't define duplicate name for execTimeBound and procExecTimeBound!
    public Map<String, Tuple<Integer, Integer>> getExecTimeBound() {
        return procExecTimeBound;
    }

    /**
     * Replaces the same map that getProcExecTimeBound returns.
     */
    public void setExecTimeBound(Map<String, Tuple<Integer, Integer>> execTimeBound) {
        this.procExecTimeBound = execTimeBound;
    }

    /**
     * More than one mapped processor throws; with an empty list get(0) throws
     * IndexOutOfBoundsException, and a pool without an entry yields null.
     */
    public Integer getExecTime() {
        if (mappedProcessors.size() > 1) {
            throw new RuntimeException("Error : need to specify mapped processor.");
        }

        String mappedProcName = mappedProcessors.get(0).getPool();
        return getExecTime(mappedProcName);
    }

    public Integer getExecTime(String procName) {
        return procExecTimeMap.get(procName);
    }

    public Integer getMinExecTime() {
        if (mappedProcessors.size() > 1) {
            throw new RuntimeException("Error : need to specify mapped processor.");
        }

        String mappedProcName = mappedProcessors.get(0).getPool();
        return getMinExecTime(mappedProcName);
    }

    /**
     * Membership is checked by pool name alone, ignoring local ids; the bound is read only after
     * that check passes.
     */
    public int getMinExecTime(String procName) {
        if (mappedProcessors.stream().filter(p -> p.getPool().equals(procName)).count() == 0) {
            throw new RuntimeException("Error : " + this + "not mapped to " + procName);
        }
        return procExecTimeBound.get(procName).getX();
    }

    public Integer getMaxExecTime() {
        if (mappedProcessors.size() > 1) {
            throw new RuntimeException("Error : need to specify mapped processor.");
        }

        String mappedProcName = mappedProcessors.get(0).getPool();
        return getMaxExecTime(mappedProcName);
    }

    public int getMaxExecTime(String procName) {
        if (mappedProcessors.stream().filter(p -> p.getPool().equals(procName)).count() == 0) {
            throw new RuntimeException("Error : " + this + "not mapped to " + procName);
        }
        return procExecTimeBound.get(procName).getY();
    }

    /**
     * Concatenates each bound's text in map iteration order with no separator; the min and max
     * getters put it into their error messages.
     */
    public String toString() {
        String result = "";
        for (String proc : procExecTimeBound.keySet()) {
            result += procExecTimeBound.get(proc);
        }
        return result;
    }

    public String getMappedPoolUnitName() {
        return mappedPoolUnitName;
    }

    public void setMappedPoolUnitName(String mappedPoolUnitName) {
        this.mappedPoolUnitName = mappedPoolUnitName;
    }

    public boolean isMappingFixed() {
        return isMappingFixed;
    }

    public void setMappingAsFixed() {
        this.isMappingFixed = true;
    }
}
