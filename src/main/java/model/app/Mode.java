/*
 * Wraps a single mode name given at construction.
 */
package model.app;

/**
 * The mode of an SADF that an actor belongs to.
 */
public class Mode {
    private String modeName;

    public Mode(String modeName) {
        this.modeName = modeName;
    }
}
