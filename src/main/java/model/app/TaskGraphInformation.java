/*
 * Locates and loads the CIC algorithm, architecture, mapping and configuration XML files for one
 * target, each named by targetDirectory, baseFileName and a per-type suffix. From the algorithm
 * data it derives a list of external-task descriptions and the names of data-loop tasks. All
 * loading happens in the three-argument constructor, and the four-argument form then replaces
 * loopCounts. The no-argument constructor loads nothing and leaves the handlers empty.
 * getParentLoop walks up the task parent chain using the loaded algorithm handler and loopCounts.
 */
package model.app;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.ExternalTaskType;
import hopes.cic.xml.LoopStructureTypeType;
import hopes.cic.xml.ModeTaskType;
import hopes.cic.xml.TaskType;
import hopes.cic.xml.handler.CICAlgorithmXMLHandler;
import hopes.cic.xml.handler.CICArchitectureXMLHandler;
import hopes.cic.xml.handler.CICConfigurationXMLHandler;
import hopes.cic.xml.handler.CICMappingXMLHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.externaltask.DLApplicationInformation;
import model.app.externaltask.ExternalTaskInformation;

public class TaskGraphInformation {
    public final String targetDirectory;
    private String baseFileName;
    public final String convertedSDF3XMLDirectory;

    /**
     * The handlers are created eagerly but hold data only after loadXMLFiles has run.
     */
    private CICAlgorithmXMLHandler algorithmHandler = new CICAlgorithmXMLHandler();
    private CICMappingXMLHandler mappingHandler = new CICMappingXMLHandler();
    private CICArchitectureXMLHandler architectureHandler = new CICArchitectureXMLHandler();
    private CICConfigurationXMLHandler configurationHandler = new CICConfigurationXMLHandler();

    private List<ExternalTaskInformation> externalTaskInfoList;
    /**
     * Defaults to empty, and getParentLoop returns null for any task that is not a key here.
     */
    private Map<String, Integer> loopCounts = new HashMap<>();

    // loop task의 이름을 담음.
    private List<String> loopNames = new ArrayList<>();

    public TaskGraphInformation(String targetDirectory, String baseFileName, String convertedSDF3XMLDirectory) {
        this.targetDirectory = targetDirectory;
        this.baseFileName = baseFileName;
        this.convertedSDF3XMLDirectory = convertedSDF3XMLDirectory;

        // Loading in the constructor means the handlers, external tasks and loop names are ready
        // once the object exists.
        loadXMLFiles();
    }

    public TaskGraphInformation(String targetDirectory, String baseFileName, String convertedSDF3XMLDirectory, Map<String, Integer> loopCounts){
        this(targetDirectory, baseFileName, convertedSDF3XMLDirectory);
        // Assigned after loading, so it replaces the default map; the caller's map is stored by
        // reference.
        this.loopCounts = loopCounts;
    }

    public TaskGraphInformation() {
        convertedSDF3XMLDirectory = "";
        targetDirectory = "";
    }

    private void loadXMLFiles() {
        try {
            // The algorithm file must load before makeExternalTaskInformationList and
            // collectParentLoopNames, which read only the algorithm handler. The profile file is
            // not loaded here; only its path is exposed.
            String xmlFileName = getAlgorithmXMLLocation();
            algorithmHandler.loadXMLfileToHandler(xmlFileName);

            xmlFileName = getArchitectureXMLLocation();
            architectureHandler.loadXMLfileToHandler(xmlFileName);

            xmlFileName = getMappingXMLLocation();
            mappingHandler.loadXMLfileToHandler(xmlFileName);

            xmlFileName = getConfigurationXMLLocation();
            configurationHandler.loadXMLfileToHandler(xmlFileName);

        } catch (CICXMLException e) {
            // A failure in any of the four files becomes an unchecked exception with one fixed
            // message, so callers need not declare CICXMLException.
            throw new RuntimeException("Error : cannot load XML files.");
        }
        makeExternalTaskInformationList();
        collectParentLoopNames();
    }

    /**
     * Keeps tasks whose loop structure exists and has type DATA, in task-list order; tasks without
     * a loop structure are skipped.
     */
    private void collectParentLoopNames() {
        this.algorithmHandler.getTaskList().stream()
                .filter(it -> it.getLoopStructure() != null && it.getLoopStructure().getType().equals(LoopStructureTypeType.DATA))
                .forEach(it -> loopNames.add(it.getName()));

    }

    public String getMappingXMLLocation(){
        return getGeneratedXMLFileLocation(CICXMLGenFile.MAPPING);
    }

    private String getConfigurationXMLLocation(){
        return getGeneratedXMLFileLocation(CICXMLGenFile.CONFIGURATION);
    }

    public String getArchitectureXMLLocation() {
        return getGeneratedXMLFileLocation(CICXMLGenFile.ARCHITECTURE);
    }

    public String getAlgorithmXMLLocation(){
        return getGeneratedXMLFileLocation(CICXMLGenFile.ALGORITHM);
    }

    public String getProfileXMLLocation(){
        return getGeneratedXMLFileLocation(CICXMLGenFile.PROFILE);
    }

    private void makeExternalTaskInformationList(){
        List<ExternalTaskInformation> externalTaskInfoList = new ArrayList<>();

        // For each external task, the mode task of the same name supplies the name, period,
        // priority and deadline, with each numeric value narrowed to int through intValue.
        for(ExternalTaskType taskType : algorithmHandler.getExternalTaskList()){
            final ModeTaskType modeTask = algorithmHandler.findModeTaskTypeByTaskName(taskType.getName());

            final String networkTxtName = taskType.getNetworkFile();
            final String profileTxtName = taskType.getProfileFile();

            final DLApplicationInformation dlApplicationInfo = new DLApplicationInformation(modeTask.getName(), networkTxtName, profileTxtName,modeTask.getPeriod().getValue().intValue(),modeTask.getPriority().intValue(),modeTask.getDeadline().getValue().intValue());
            externalTaskInfoList.add(dlApplicationInfo);
        }

        this.externalTaskInfoList = externalTaskInfoList;
    }

    /**
     * For example, targetDirectory "out" and baseFileName "app" give "out/app" followed by the
     * file type's suffix.
     */
    private String getGeneratedXMLFileLocation(CICXMLGenFile fileType){
        return targetDirectory + "/" + this.baseFileName + fileType.getFileSuffix();
    }

    /**
     * No separator is inserted, so the directory must end with one: "conv/" gives
     * "conv/information.xml".
     */
    public String getInformationFileLocation() {
        return convertedSDF3XMLDirectory + "information.xml";
    }

    public CICAlgorithmXMLHandler getAlgorithmHandler() {
        return algorithmHandler;
    }

    public CICMappingXMLHandler getMappingHandler() {
        return mappingHandler;
    }

    public List<ExternalTaskInformation> getExternalTaskInfoList() {
        return externalTaskInfoList;
    }

    public Map<String, Integer> getLoopCounts() {
        return loopCounts;
    }

    public void setLoopCounts(Map<String, Integer> loopCounts) {
        this.loopCounts = loopCounts;
    }

    public List<String> getLoopNames() {
        return loopNames;
    }


    /**
     * taskname에 해당하는 가장 근접한 loop parent 리턴
     * @param taskName
     * @return
     */
    public String getParentLoop(String taskName) {
        // Only tasks listed in loopCounts can have a parent loop.
        if (!loopCounts.containsKey(taskName))
            return null;

        TaskType taskType = algorithmHandler.findTaskByName(taskName);
        // The climb starts from the direct parent.
        TaskType parentTaskType = algorithmHandler.findTaskByName(taskType.getParentTask());

        // 최상위 root task까지 찾아 올라감
        while (parentTaskType.getLoopStructure() != null && parentTaskType.getLoopStructure().getType().equals(LoopStructureTypeType.DATA)
                && !parentTaskType.getName().equals(parentTaskType.getParentTask())) {
            taskType = parentTaskType;
            parentTaskType = algorithmHandler.findTaskByName(taskType.getParentTask());
        }

        // taskType is still the starting task when the direct parent is not a DATA loop or is its
        // own parent.
        if (taskType.getName().equals(taskName)) // no parent exists
            return null;
        else
            return taskType.getLoopStructure().getType().equals(LoopStructureTypeType.DATA) ? taskType.getName() : null;
    }

    public String getParentTaskName(String taskName) {
        TaskType taskType = algorithmHandler.findTaskByName(taskName);
        return taskType.getParentTask();
    }
}
