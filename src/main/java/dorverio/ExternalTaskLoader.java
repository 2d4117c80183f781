/*
 * Implementations take the task's information and put their result into the given SADFSet instead
 * of returning it.
 */
package dorverio;

import model.app.SADFSet;
import model.app.externaltask.ExternalTaskInformation;

/**
 * Turns one external task of the algorithm file into the SADF that stands for it in the set.
 */
public interface ExternalTaskLoader {
    void load(ExternalTaskInformation externalTaskInfo, SADFSet sadfSet);
}
