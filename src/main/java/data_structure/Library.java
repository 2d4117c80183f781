/*
 * Holds a library name and its caller task. After setupLibraryInfo it also holds every actor,
 * across all SADF mode graphs, that carries the caller's name; until then that list is empty.
 */
package data_structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.app.Actor;
import model.app.SADF;
import model.app.SDFGraph;

/**
 * A library task and the task that calls it. setupLibraryInfo finds the caller's actors.
 */
public class Library {
    private String name;
    private String caller;
    private List<Actor> callerActors = new ArrayList<>();

    public Library(String name, String caller) {
        this.name = name;
        this.caller = caller;
    }

    public String getName() {
        return name;
    }

    public String getCaller() {
        return caller;
    }

    public List<Actor> getCallerActors() {
        return callerActors;
    }

    /**
     * Keeps every actor named after the caller, over every mode graph of every SADF.
     */
    public void setupLibraryInfo(Map<String, SADF> sadfgs) {
        // Starts a new list so that a repeated call adds no duplicates. One actor is kept per mode
        // graph that holds the caller.
        callerActors = new ArrayList<>();
        for (SADF sadf : sadfgs.values()) {
            for (SDFGraph graph : sadf.getGraphs()) {
                if (graph.isActorExists(caller))
                    callerActors.add(graph.findActorByName(caller));
            }
        }
    }
}
