package model.app.externaltask;

/**
 * What the algorithm file tells of one external task; each kind of external task has its own.
 */
public interface ExternalTaskInformation {
}
