// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml.handler;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.BoundType;
import hopes.cic.xml.CICProfileType;
import hopes.cic.xml.CICProfileTypeLoader;
import hopes.cic.xml.ProfileExecutionBoundType;
import hopes.cic.xml.ProfileTaskModeType;
import hopes.cic.xml.ProfileTaskType;
import hopes.cic.xml.ProfileType;
import hopes.cic.xml.TimeMetricType;

import java.math.BigInteger;
import java.util.List;

public class CICProfileXMLHandler {
    private CICProfileType profile;

    public void loadXMLfileToHandler(String fileName) throws CICXMLException {
        profile = new CICProfileTypeLoader().loadResource(fileName);
    }

    public List<ProfileTaskType> getTaskList() {
        return profile.getTask();
    }

    /**
     * Null when the task has no profile.
     */
    public ProfileTaskType findTaskByName(String taskName) {
        return profile.getTask().stream().filter(it -> it.getName().equals(taskName)).findFirst().orElse(null);
    }

    public ProfileTaskModeType getProfileTaskModeTypeByModeName(ProfileTaskType task, String modeName) {
        return task.getMode().stream().filter(it -> it.getName().equals(modeName)).findFirst().orElse(null);
    }

    /**
     * The profile's own bound of that type; else one made from the profile's time, or 1 ms when
     * there is no profile.
     */
    public ProfileExecutionBoundType getOrMakeExecutionBound(ProfileType profileType, BoundType boundType) {
        if (profileType != null) {
            for (ProfileExecutionBoundType bound : profileType.getBound()) {
                if (bound.getType() == boundType)
                    return bound;
            }
        }
        ProfileExecutionBoundType bound = new ProfileExecutionBoundType();
        bound.setType(boundType);
        bound.setValue(profileType != null ? profileType.getValue() : BigInteger.ONE);
        bound.setUnit(profileType != null ? profileType.getUnit() : TimeMetricType.MS);
        return bound;
    }
}
