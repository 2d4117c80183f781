/*
 * Builds and holds a set of SADF application graphs, read from converted SDF3 XML files, together
 * with the architecture and profile data that mapping code reads and updates. The full constructor
 * runs in a fixed order. It reads the architecture and profile from the paths held in
 * TaskGraphInformation, parses every SADF and its per-mode SDF graphs in makeSADFList, and passes
 * this set to the external-task loader once per external task. It then groups actors by SADF key
 * into MappingBaseInformation. Later, updateRemappableActorMappings rewrites actor processor lists
 * through arch indices, while the clustered lists and the latency map are filled only by callers.
 */
package model.app;

import builder.Builder;

import data_structure.Library;

import hopes.cic.xml.CICAlgorithmType;
import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.handler.CICMappingXMLHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import model.app.externaltask.ExternalTaskInformation;
import model.app.handler.SDF3ReadHandler;
import model.architecture.GenericArch;

import dorverio.DLApplicationLoader;
import dorverio.ExternalTaskLoader;

public class SADFSet {
    /**
     * Filled in place by Builder.parseSDF3Files; makeSADFList installs a TreeMap, so its values
     * iterate in key order, but init can install any map.
     */
    private Map<String, SADF> sadfgs;
    private GenericArch arch;
    private TaskGraphInformation taskGraphInfo;
    private Map<String, ArrayList<Library>> libraries;

    /**
     * Both clustered lists grow only through the add methods; getClusteredSadfList joins them with
     * external entries first, and only the non-external list can be cleared.
     */
    private List<SADF> externalClusteredSadfList;
    private List<SADF> nonExternalClusteredSadfList;

    private MappingBaseInformation mappingBaseInformation;

    // 각 application별 latency requirement
    private Map<String, Long> applicationBasedLatencyMap;

    /**
     * Leaves sadfgs, libraries and mappingBaseInformation null; init sets the first two, and
     * mappingBaseInformation stays null on this path.
     */
    public SADFSet() {
        taskGraphInfo = new TaskGraphInformation();
        arch = new GenericArch();
        externalClusteredSadfList = new ArrayList<>();
        nonExternalClusteredSadfList = new ArrayList<>();
        applicationBasedLatencyMap = new HashMap<>();
    }

    /**
     * The delegated constructor builds mappingBaseInformation, so the fixed mappings can only be
     * applied after it returns.
     */
    public SADFSet(String targetDirectory, String baseFileName, String convertedSDF3XMLDirectory, Map<String, Integer> loopCounts, Map<String, MappingProcessorIdType> fixedMappings) {
        this(targetDirectory, baseFileName, convertedSDF3XMLDirectory,
                new TaskGraphInformation(targetDirectory, baseFileName, convertedSDF3XMLDirectory, loopCounts));
        mappingBaseInformation.setNonRemappableTaskMapping(fixedMappings);
    }

    /**
     * taskGraphInfo must be assigned first because makeSADFList reads its algorithm handler and
     * loop counts, and loadExternalTask reads its mapping handler and external-task list.
     */
    public SADFSet(String targetDirectory, String baseFileName, String convertedSDF3XMLDirectory, TaskGraphInformation taskGraphInformation) {
        this.taskGraphInfo = taskGraphInformation;
        this.arch = new GenericArch();
        arch.readFromArchitectureXML(this.taskGraphInfo.getArchitectureXMLLocation());
        arch.readFromProfileXML(this.taskGraphInfo.getProfileXMLLocation());

        // The info file name is fixed here, while the directory comes from the caller.
        makeSADFList(convertedSDF3XMLDirectory, "information.xml");
        loadExternalTask();

        this.externalClusteredSadfList = new ArrayList<>();
        this.nonExternalClusteredSadfList = new ArrayList<>();
        applicationBasedLatencyMap = new HashMap<>();

        // Each key of sadfgs maps to the actors of all mode graphs of that one SADF; the map is
        // built from sadfgs as it stands after loadExternalTask.
        final Map<String, List<Actor>> actorsPerSubGraph = sadfgs.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, it -> getAllActors(Collections.singletonList(it.getValue()))));
        this.mappingBaseInformation = new MappingBaseInformation(actorsPerSubGraph, arch, taskGraphInformation);
    }

    public void setTaskGraphInfo(TaskGraphInformation taskGraphInfo) {
        this.taskGraphInfo = taskGraphInfo;
    }

    public Map<String, SADF> getSadfgs() {
        return sadfgs;
    }

    /**
     * initializes the SADFSet.
     */
    public void init(HashMap<String, SADF> sadfgs, HashMap<String, ArrayList<Library>> libraries, GenericArch arch) {
        this.sadfgs = sadfgs;
        this.libraries = libraries;
        this.arch = arch;
    }

    /**
     * make a SADF List
     *
     * @param inputPath : converted xml file path
     * @param infoFile  : information.xml
     */
    public void makeSADFList(String inputPath, String infoFile) {
        Builder builder = new Builder();

        // Fresh maps on each call, so a repeated call starts from empty instead of merging with
        // earlier results.
        this.sadfgs = new TreeMap<>();

        libraries = new HashMap<>();

        builder.parseSDF3Files(inputPath, infoFile, sadfgs, getLibraries());

        CICAlgorithmType algorithm = taskGraphInfo.getAlgorithmHandler().getAlgorithm();

        for (SADF sadfg : sadfgs.values()) {
            // Each mode name maps to one file path, and one SDFGraph per mode is appended to the
            // SADF in the key set's iteration order.
            Iterator<String> modes = sadfg.getFileInfo().keySet().iterator(); // key set : mode names
            String modeName;
            while (modes.hasNext()) {
                modeName = modes.next(); // info의 filename과 mode 짝이 맞아야함.
                String filePath = sadfg.getFileInfo().get(modeName);

                SDF3ReadHandler sdf3ReadHandler = new SDF3ReadHandler();

                // 1. file로부터 SDFgraph 생성
                SDFGraph sdfg = sdf3ReadHandler.makeSDFGraph(filePath);
                // Every graph receives the same loopCounts map instance held by taskGraphInfo,
                // because SDFGraph stores the reference. The mode name is set after the graph is
                // parsed because setModeName stamps the mode onto the actors already in the graph.
                sdfg.setLoopCounts(taskGraphInfo.getLoopCounts());
                // 2. 각 그래프에 mode 정보를 set
                sdfg.setModeName(modeName);
                // 3. sadfg의 getGraphs에 sdfg를 추가
                sadfg.getGraphs().add(sdfg);
            }

            // 4. sadf에 nodeList, codesize, sharing count 정보 set
            sadfg.setNodeList(builder.buildNodeList(sadfg));
            // These run after the mode loop, so the builder is handed the SADF with all its mode
            // graphs attached.
            sadfg.setCodeSize(builder.buildCodeSize(inputPath, sadfg, algorithm));
            sadfg.setSharingCount(builder.buildSharingCount(sadfg));
        }

        //reuses library info
        for (ArrayList<Library> libs : getLibraries().values()) {
            for (Library library : libs) {
                // Runs after every SADF is built because each library receives the whole sadfgs
                // map.
                library.setupLibraryInfo(sadfgs);
            }
        }
    }

    /**
     * One DLApplicationLoader over the mapping handler serves every external task, and load is
     * called once per entry in the list.
     */
    private void loadExternalTask(){
        final CICMappingXMLHandler mappingHandler = taskGraphInfo.getMappingHandler();
        final List<ExternalTaskInformation> externalTaskInfoList = taskGraphInfo.getExternalTaskInfoList();

        final ExternalTaskLoader externalTaskLoader = new DLApplicationLoader(mappingHandler);
        for(ExternalTaskInformation externalTaskInfo : externalTaskInfoList){
            externalTaskLoader.load(externalTaskInfo, this);
        }
    }

    public TaskGraphInformation getTaskGraphInfo() {
        return taskGraphInfo;
    }

    public GenericArch getArch() {
        return arch;
    }

    /**
     * Returns a new list on each call, ordered as sadfgs iterates.
     */
    public List<SADF> getNonExternalSadfList(){
        return sadfgs.values().stream()
                .filter(sadf -> !sadf.isExternalTask())
                .collect(Collectors.toList());
    }

    /**
     * Mirror of getNonExternalSadfList, keeping only SADFs that report isExternalTask.
     */
    public List<SADF> getExternalSadfList(){
        return sadfgs.values().stream()
                .filter(sadf -> sadf.isExternalTask())
                .collect(Collectors.toList());
    }

    /**
     * Only actors of non-external SADFs whose names are keys in actorMapping change, and all other
     * actors keep their mappings. For example, {"A": [0, 2]} gives every actor named A, in every
     * mode graph, the arch ids for indices 0 and 2.
     */
    public void updateRemappableActorMappings(Map<String, List<Integer>> actorMapping) {
        final List<SADF> sadfList = getNonExternalSadfList();

        List<Actor> mappedActors = getAllActors(sadfList).stream().filter(a -> actorMapping.keySet().contains(a.getActorName())).collect(Collectors.toList());
        mappedActors.forEach(actor -> setActorMappedProcessors(actor, actorMapping.get(actor.getActorName())));
    }

    /**
     * Replaces the actor's list with a new one and appends ids in the order of the indices.
     * Composite actors then also get a pool unit name from mappingBaseInformation.
     */
    private void setActorMappedProcessors(Actor actor, List<Integer> actorMapping) {
        actor.setMappedProcessors(new ArrayList<>());
        for (Integer procIndex : actorMapping) {
            final MappingProcessorIdType idType = arch.getMappingProcessorIdType(procIndex);
            actor.getMappedProcessors().add(idType);
        }

        if (actor.isComposite())
            mappingBaseInformation.fillMappedPoolUnitName(actor);
    }

    public List<Actor> getAllActors() {
        return getAllActors(sadfgs.values());
    }

    /**
     * Flattens SADFs into graphs and then into actors; an actor name present in several mode
     * graphs appears once per graph.
     */
    public List<Actor> getAllActors(Collection<SADF> sadfList) {
        return sadfList.stream()
                .map(SADF::getGraphs)
                .flatMap(Collection::stream)
                .map(SDFGraph::getActorList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public List<String> getRemappableNonDataParallelTaskList(){
        return mappingBaseInformation.getRemappableNonDataParallelTaskList();
    }

    public List<String> getMappableLoopTasks() {
        return taskGraphInfo.getLoopNames();
    }

    public Map<String, ArrayList<Library>> getLibraries() {
        return libraries;
    }

    public void addExternalClusteredSadfList(List<SADF> sadfList){
        externalClusteredSadfList.addAll(sadfList);
    }

    public void addNonExternalClusteredSadfList(List<SADF> sadfList){
        nonExternalClusteredSadfList.addAll(sadfList);
    }

    /**
     * Builds a new list on each call, so changes to the result do not reach the stored lists.
     */
    public List<SADF> getClusteredSadfList() {
        List<SADF> result = new ArrayList<>();
        result.addAll(externalClusteredSadfList);
        result.addAll(nonExternalClusteredSadfList);
        return result;
    }

    public void clearNonExternalClusteredSadfList(){
        nonExternalClusteredSadfList.clear();
    }

    /**
     * The int latency is widened to long, and a second call for the same appName overwrites the
     * first.
     */
    public void updateLatency(String appName, int latency){
        applicationBasedLatencyMap.put(appName, (long) latency);
    }

    public Map<String, Long> getSingleApplicationLatencyMap() {
        return applicationBasedLatencyMap;
    }

    /**
     * True only when exactly one application latency has been recorded; an empty map gives false.
     */
    public boolean isSingleApplication(){
        return applicationBasedLatencyMap.size() == 1;
    }

    public MappingBaseInformation getMappingBaseInformation() {
        return mappingBaseInformation;
    }
}
