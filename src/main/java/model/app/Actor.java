/*
 * Models one dataflow actor read from an XML element, with its ports, data-parallelism factor,
 * priority, run period and whether it is data or time driven. Channel's XML constructor links
 * actors by appending itself to the source actor's dstChannels and to the destination actor's
 * srcChannels. So srcChannels holds incoming edges and dstChannels holds outgoing ones. A token
 * simulation calls initRunRate, then repeatedly isFireable and fire, which consume tokens on
 * incoming channels and produce them on outgoing ones. Execution times and processor mappings live
 * in mappingInfo, and the min and max bounds returned here add commTime on top.
 */
package model.app;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.architecture.Tuple;

import org.jdom2.Element;

public class Actor {

    // actor information
	/** xml name of actor */
    private String actorName;
    /** rate of data parallelism */
    private int actorDP = 1;
    /** whether internal state var exist */
    private Boolean actorIS;
    /** priority */
    private int actorPrio;
    /** run rate */
    private Integer actorRunRate;
    /** run period */
    private String actorRunPeriod;
    private Mode mode;

    /**
     * Decided by setType from the type attribute, or from whether any port is an input port when
     * that attribute is absent or unrecognised; isTimeDriven returns the negation.
     */
    private boolean dataDriven;

    /**
     * Ports whose type is neither "in" nor "out" stay in this list but are counted by neither
     * getInActorPortNum nor getOutActorPortNum.
     */
    private List<ActorPort> portList = new ArrayList<>();
    /**
     * Incoming channels, where this actor is the destination; fire and isFireable read the
     * consumer port rate of each.
     */
    private List<Channel> srcChannels = new ArrayList<>();
    /**
     * Outgoing channels, where this actor is the source; fire adds the producer port rate of each.
     */
    private List<Channel> dstChannels = new ArrayList<>();

    /**
     * Holds the per-pool execution times, the (min, max) bounds, the mapped processors and the
     * fixed-mapping flag that the delegating methods below read and write.
     */
    public MappingInfo mappingInfo = new MappingInfo();

    /**
     * Added to the min and max execution time bounds but not to getExecTime.
     */
    private int commTime;
    /**
     * Firings left in the current simulation round: initRunRate refills it, fire decrements it,
     * and isFireable refuses once it reaches zero.
     */
    public int runRate;
    private boolean compositeActor = false;
    private int clusteredTasksMaxExecTime;

    public Actor(String actorName) {
        this.actorName = actorName;
    }

    /**
     * Missing dp and prio default to 1, a missing intState gives false, and a non-numeric dp or
     * prio makes Integer.parseInt throw NumberFormatException.
     */
    public Actor(Element actorElement) {
        this(actorElement.getAttributeValue("name"));
        // Ports must be read before setType runs, because its fallback inspects portList.
        portList = actorElement.getChildren("port").stream().map(ActorPort::new).collect(Collectors.toList());
        String dataParallelismFactor = actorElement.getAttributeValue("dp");
        actorDP = dataParallelismFactor == null ? 1 : Integer.parseInt(dataParallelismFactor);
        String priority = actorElement.getAttributeValue("prio");
        actorPrio = priority == null ? 1 : Integer.parseInt(priority);
        String internalState = actorElement.getAttributeValue("intState");
        actorIS = Boolean.parseBoolean(internalState);
        String runPeriod = actorElement.getAttributeValue("runPeriod");
        // The period is the attribute followed by its unit, so runPeriod="10" with
        // runPeriodUnit="ms" yields "10ms"; with no runPeriod the value is "1us".
        actorRunPeriod = runPeriod == null ? "1us" : runPeriod + actorElement.getAttributeValue("runPeriodUnit");
        String specifiedType = actorElement.getAttributeValue("type");
        setType(specifiedType);
        // Any composite attribute marks the actor composite, whatever its value.
        compositeActor = actorElement.getAttribute("composite") != null;
    }

    private void setType(String type) {
        // if there's any input port exist, it's data driven
        if (type != null && type.equals("time_driven"))
            dataDriven = false;
        else if (type != null && type.equals("data_driven"))
            dataDriven = true;
        else {
            // Any other type string, including null, falls back to port inspection.
            dataDriven = hasInputActorPort();
        }
    }

    /**
     * Stops at the first port typed exactly "in"; an actor without ports counts as having no
     * input.
     */
    public boolean hasInputActorPort(){
        for (ActorPort p : portList) {
            if (p.getPortType().equals("in"))
                return true;
        }
        return false;
    }

    public int getInActorPortNum(){
        return (int) portList.stream().filter(p -> p.getPortType().equals("in")).count();
    }

    public int getOutActorPortNum() { return (int) portList.stream().filter(p -> p.getPortType().equals("out")).count();
    }

    /**
     * Linear search that returns the first port with that exact name and throws instead of
     * returning null when none matches.
     */
    public ActorPort findPortByName(String portName) {
        for (ActorPort port : portList) {
            if (port.getPortName().equals(portName)) {
                return port;
            }
        }
        throw new IllegalArgumentException("Error : no port named " + portName + " exists in actor " + actorName);
    }

    public boolean isDataDriven() {
        return dataDriven;
    }

    public void setDataDriven(boolean dataDriven) {
        this.dataDriven = dataDriven;
    }

    /**
     * Example: a mapped bound of (5, 9) with commTime 2 gives 7 here and 11 from getMaxExecTime;
     * the no-argument forms need exactly one mapped processor.
     */
    public Integer getMinExecTime() {
        return mappingInfo.getMinExecTime() + commTime;
    }

    public Integer getMaxExecTime() {
        return mappingInfo.getMaxExecTime() + commTime;
    }

    public int getMinExecTime(String poolName) {
        return mappingInfo.getMinExecTime(poolName) + commTime;
    }

    public int getMaxExecTime(String poolName) {
        return mappingInfo.getMaxExecTime(poolName) + commTime;
    }

    public List<ActorPort> getPortList() {
        return portList;
    }

    public void setPortList(ArrayList<ActorPort> portList) {
        this.portList = portList;
    }

    /**
     * Unlike the min and max bounds, this value does not include commTime.
     */
    public Integer getExecTime() {
        return mappingInfo.getExecTime();
    }

    public Integer getExecTime(String procName) {
        return mappingInfo.getExecTime(procName);
    }

    public int getCommTime() {
        return commTime;
    }

    public Map<String, Integer> getExecTimeMap() {
        return mappingInfo.getProcExecTimeMap();
    }

    /**
     * Replaces the whole map with a single-entry one, dropping every earlier entry, whereas
     * addExecTime adds to the current map.
     */
    public void setExecTimeMap(String procName, Integer execTime) {
        Map<String, Integer> procExecTimeMap = new HashMap<>();
        procExecTimeMap.put(procName, execTime);
        mappingInfo.setProcExecTimeMap(procExecTimeMap);
    }

    public void addExecTime(String procName, Integer execTime) {
        mappingInfo.getProcExecTimeMap().put(procName, execTime);
    }

    /**
     * Adds or overwrites one pool's bound in the current map, whereas setExecTimeBound discards
     * the other pools.
     */
    public void addExecTimeBound(String procName, Tuple<Integer, Integer> execTimeBound){
        mappingInfo.getProcExecTimeBound().put(procName, execTimeBound);
    }

    public void setExecTimeBound(String procName, Tuple<Integer, Integer> execTimeBound) {
        Map<String, Tuple<Integer, Integer>> procExecTimeBound = new HashMap<>();
        procExecTimeBound.put(procName, execTimeBound);
        mappingInfo.setExecTimeBound(procExecTimeBound);
    }

    public List<MappingProcessorIdType> getMappedProcessors() {
        return mappingInfo.getMappedProcessors();
    }

    public void setMappedProcessors(List<MappingProcessorIdType> mappedProcessors) {
        mappingInfo.setMappedProcessors(mappedProcessors);
    }

    /**
     * Arrays.asList gives a fixed-size list, so later calls that try to add to
     * getMappedProcessors() throw UnsupportedOperationException until the list is replaced.
     */
    public void setMappedProcessors(String poolName, BigInteger localIndex) {
        MappingProcessorIdType mappedProc = new MappingProcessorIdType();
        mappedProc.setPool(poolName);
        mappedProc.setLocalId(localIndex);
        setMappedProcessors(Arrays.asList(mappedProc));
    }

    public int getClusteredTasksMaxExecTime() {
        return clusteredTasksMaxExecTime;
    }

    public void setClusteredTasksMaxExecTime(int clusteredTasksMaxExecTime) {
        this.clusteredTasksMaxExecTime = clusteredTasksMaxExecTime;
    }

    public int getRunRate() { return runRate; }

    public void setRunRate(int runRate) { this.runRate = runRate; }

    /**
     * actorRunRate is an Integer unboxed here, so setActorRunRate must have been called first; the
     * XML constructor does not set it.
     */
    public void initRunRate() { this.runRate = actorRunRate;}

    public boolean isRunRateNotZero() {
        return runRate > 0;
    }

    /**
     * Performs no check of its own, so callers test isFireable first. Example: an incoming channel
     * with 4 tokens and consumer rate 3 drops to 1, and an outgoing channel with 0 tokens and
     * producer rate 2 rises to 2.
     */
    public void fire() {
        runRate--;
        for (Channel srcChannel : srcChannels) {
            srcChannel.setToken(srcChannel.getToken() - srcChannel.getChanDstPort().getPortRate());
        }

        for (Channel dstChannel : dstChannels) {
            dstChannel.setToken(dstChannel.getToken() + dstChannel.getChanSrcPort().getPortRate());
        }
    }

    /**
     * Applies the same per-channel test as Channel.isFireable to every incoming channel; an actor
     * without incoming channels is fireable whenever runRate is positive.
     */
    public boolean isFireable() {
        // The number of remaining token(run rate)
        if(runRate <= 0) {
            return false;
        }

        for(Channel srcChannel : srcChannels) {
            if(srcChannel.getToken() < srcChannel.getChanDstPort().getPortRate()) {
                return false;
            }
        }

        return true;
    }

    public boolean isTimeDriven() {
        return !this.dataDriven;
    }

    // getter and setter
    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public Integer getActorDP() {
        return actorDP;
    }

    public void setActorDP(Integer actorDP) {
        this.actorDP = actorDP;
    }

    public Boolean getActorIS() {
        return actorIS;
    }

    public void setActorIS(Boolean actorIS) {
        this.actorIS = actorIS;
    }

    public Integer getActorPrio() {
        return actorPrio;
    }

    public void setActorPrio(Integer actorPrio) {
        this.actorPrio = actorPrio;
    }

    public Integer getActorRunRate() {
        return actorRunRate;
    }

    public void setActorRunRate(Integer actorRunRate) {
        this.actorRunRate = actorRunRate;
    }

    public String getActorRunPeriod() {
        return actorRunPeriod;
    }

    public void setActorRunPeriod(String actorRunPeriod) {
        this.actorRunPeriod = actorRunPeriod;
    }

    public List<Channel> getSrcChannels() {
        return srcChannels;
    }

    public List<Channel> getDstChannels() {
        return dstChannels;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return actorName;
    }

    public void setCommTime(int commTime) {
        this.commTime = commTime;
    }

    /**
     * The composite flag can only be set, never cleared.
     */
    public void markComposite() {
        this.compositeActor = true;
    }

    public boolean isComposite() {
        return this.compositeActor;
    }

    public void setMappedPoolUnitName(String combinedName) {
        mappingInfo.setMappedPoolUnitName(combinedName);
    }

    public String getMappedPoolUnitName() {
        return mappingInfo.getMappedPoolUnitName();
    }

    public boolean isMappingFixed(){ return mappingInfo.isMappingFixed();}

    public void setMappingIsFixed(){ mappingInfo.setMappingAsFixed();}

    /**
     * Compares counts only. Example: three output ports but two outgoing channels gives true,
     * meaning at least one output port has no channel in this graph.
     */
    public boolean hasExitExport() {
        int nrOfExitPorts = (int) portList.stream().filter(actorPort -> actorPort.getPortType().equals("out")).count();
        return this.dstChannels.size() < nrOfExitPorts;
    }
}
