/*
 * Checks that TaskGraphInformation loads the app task graph from examples/input together with its
 * SDF3 folder. It expects one external deep-learning task with its network and profile paths,
 * period, priority and deadline, the list of loop names, and each task's enclosing loop. A second
 * test expects the constructor to throw a RuntimeException with a fixed message when the named
 * task graph's files do not exist.
 */
package model.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import model.app.externaltask.DLApplicationInformation;
import model.app.externaltask.ExternalTaskInformation;

import org.junit.Test;

public class TaskGraphInformationTest {

    @Test
    public void loadsExternalTasksLoopsAndParentLoops() {
        TaskGraphInformation info = new TaskGraphInformation("examples/input", "app", "examples/sdf3/",
                Map.of("w1", 4, "w2", 2, "src", 1));

        List<ExternalTaskInformation> externalTasks = info.getExternalTaskInfoList();
        assertEquals(1, externalTasks.size());
        DLApplicationInformation dlnet = (DLApplicationInformation) externalTasks.get(0);
        assertEquals("dlnet", dlnet.getName());
        // The network and profile file names are expected to be joined onto the input folder with
        // a slash.
        assertEquals("examples/input/dlnet.prototxt", dlnet.getNetworkFile());
        assertEquals("examples/input/dlnet_profile.xml", dlnet.getProfileFile());
        assertEquals(50000, dlnet.getPeriod());
        assertEquals(3, dlnet.getPriority());
        assertEquals(40000, dlnet.getDeadlineConst());

        assertEquals(Arrays.asList("loop1", "loop2"), info.getLoopNames());
        assertEquals("loop1", info.getParentLoop("w1"));
        // under two nested data loops, the outermost
        assertEquals("loop1", info.getParentLoop("w2"));
        // A task outside every loop gives null rather than an empty name.
        assertNull(info.getParentLoop("src"));
    }

    @Test
    public void missingFileIsAnError() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new TaskGraphInformation("examples/input", "missing", "examples/sdf3/"));
        assertEquals("Error : cannot load XML files.", e.getMessage());
    }
}
