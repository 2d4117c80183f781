/*
 * Holds one deep-learning external task. It is filled once through the constructor and read
 * through the getters.
 */
package model.app.externaltask;

/**
 * A deep-learning network run as an external task: its network and layer profile files, used as
 * given, and the period, priority and deadline of its mode task.
 */
public class DLApplicationInformation implements ExternalTaskInformation {
    private String name;
    private String networkFile;
    private String profileFile;
    private int period;
    private int priority;
    private int deadlineConst;

    /**
     * Nothing is checked. The test builds one with period 50000, priority 3 and deadline 40000.
     */
    public DLApplicationInformation(String name, String networkFile, String profileFile, int period, int priority, int deadlineConst) {
        this.name = name;
        this.networkFile = networkFile;
        this.profileFile = profileFile;
        this.period = period;
        this.priority = priority;
        this.deadlineConst = deadlineConst;
    }

    public String getName() {
        return name;
    }

    public String getNetworkFile() {
        return networkFile;
    }

    public String getProfileFile() {
        return profileFile;
    }

    public int getPeriod() {
        return period;
    }

    public int getPriority() {
        return priority;
    }

    public int getDeadlineConst() {
        return deadlineConst;
    }
}
