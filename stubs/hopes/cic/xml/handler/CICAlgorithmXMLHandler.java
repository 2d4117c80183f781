// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml.handler;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.CICAlgorithmType;
import hopes.cic.xml.CICTypeLoader;
import hopes.cic.xml.ChannelListType;
import hopes.cic.xml.ExternalTaskType;
import hopes.cic.xml.ModeTaskType;
import hopes.cic.xml.TaskType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CICAlgorithmXMLHandler {
    private CICAlgorithmType algorithm;

    public void loadXMLfileToHandler(String fileName) throws CICXMLException {
        algorithm = new CICTypeLoader<>(CICAlgorithmType.class).loadResource(fileName);
    }

    public CICAlgorithmType getAlgorithm() {
        return algorithm;
    }

    public List<TaskType> getTaskList() {
        return algorithm.getTask();
    }

    public List<ExternalTaskType> getExternalTaskList() {
        return algorithm.getExternalTask();
    }

    /**
     * Null when the file has no channels.
     */
    public ChannelListType getChannels() {
        return algorithm.getChannels();
    }

    public TaskType findTaskByName(String taskName) {
        return algorithm.getTask().stream().filter(it -> it.getName().equals(taskName)).findFirst().orElse(null);
    }

    public ModeTaskType findModeTaskTypeByTaskName(String taskName) {
        return findModeTaskTypeByTaskNameFirst(taskName);
    }

    /**
     * The first mode task of that name over all modes, null when none.
     */
    public ModeTaskType findModeTaskTypeByTaskNameFirst(String taskName) {
        return algorithm.getMode().stream().flatMap(mode -> mode.getTask().stream())
                .filter(it -> it.getName().equals(taskName)).findFirst().orElse(null);
    }

    /**
     * The mode tasks of that name in the first mode.
     */
    public List<ModeTaskType> findModeTaskTypeListByTaskNameInFirstIndex(String taskName) {
        if (algorithm.getMode().isEmpty())
            return new ArrayList<>();
        return algorithm.getMode().get(0).getTask().stream().filter(it -> it.getName().equals(taskName)).collect(Collectors.toList());
    }
}
