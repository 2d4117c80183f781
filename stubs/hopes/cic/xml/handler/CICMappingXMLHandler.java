// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml.handler;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.CICMappingType;
import hopes.cic.xml.CICTypeLoader;
import hopes.cic.xml.MappingTaskType;

public class CICMappingXMLHandler {
    private CICMappingType mapping;

    public void loadXMLfileToHandler(String fileName) throws CICXMLException {
        mapping = new CICTypeLoader<>(CICMappingType.class).loadResource(fileName);
    }

    /**
     * Null when the task is not mapped.
     */
    public MappingTaskType getTaskMappingByTaskName(String taskName) {
        return mapping.getTask().stream().filter(it -> it.getName().equals(taskName)).findFirst().orElse(null);
    }
}
