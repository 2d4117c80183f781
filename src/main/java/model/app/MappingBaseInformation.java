/*
 * Precomputes mapping constraints from per-subgraph actor lists, an architecture and task-graph
 * loop data. It records each task's parent loop, the processor indexes each task cannot use, the
 * full task membership of every loop including nested loops, and which tasks are remappable on
 * their own or inside a loop. It also groups pools whose execution times match for every actor.
 * The constructor's steps run in a fixed order, because the loop structures and remappable lists
 * read the parent-loop map built first. Later, setNonRemappableTaskMapping removes fixed tasks
 * from the remappable lists and pins their actors.
 */
package model.app;

import hopes.cic.xml.MappingProcessorIdType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import model.architecture.GenericArch;
import model.architecture.Pool;

public class MappingBaseInformation {

    /**
     * An execution time at or above this value marks a pool as unusable for that actor.
     */
    public static final int processorUsabilityTresholdExecutionTime = 99999998;

    private GenericArch arch;
    private List<String> loopNames;
    private List<Actor> actors;
    private Map<String, String> taskParentLoopNames;
    private Map<String, List<String>> loopStructures;
    private Map<String, String> poolTagCompilations;
    private List<String> remappableSingleTasks;
    private List<String> remappableLoopTasks;
    private Map<String, List<Integer>> nonRemappableTaskMapping;
    private Map<String, List<Integer>> taskNotUsableProcessorIndexes;

    /**
     * The map keys name subgraphs, and they are also looked up as loop and parent names by the
     * steps below.
     */
    public MappingBaseInformation(Map<String, List<Actor>> actorsPerSubGraph, GenericArch arch, TaskGraphInformation taskGraphInfo) {
        this.arch = arch;
        this.loopNames = taskGraphInfo.getLoopNames();
        this.actors = actorsPerSubGraph.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Tasks without a parent loop get no entry; a duplicate actor name across subgraphs makes
        // Collectors.toMap throw IllegalStateException.
        taskParentLoopNames = actors.stream()
                .map(Actor::getActorName)
                .filter(it -> taskGraphInfo.getParentLoop(it) != null)
                .collect(Collectors.toMap(it -> it, it -> taskGraphInfo.getParentLoop(it)));
        gatherTaskNotMappableProcessorInfo(arch, actorsPerSubGraph);
        buildLoopStructures(actorsPerSubGraph);
        initializeRemappableTasks();
        gatherHomogeneousPoolTags();
    }

    /**
     * Each loop's members are appended to its parent's list, taking loops in reverse name order.
     * Example: if L2's parent is L and L's parent is R, L2 is handled first, so L gains L2's tasks
     * before L's enlarged list is added to R.
     */
    private void buildLoopStructures(Map<String, List<Actor>> actorsPerSubGraph) {
        loopStructures = actorsPerSubGraph.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().stream().map(Actor::getActorName).collect(Collectors.toList())));
        List<String> tempLoopNames = new ArrayList<>();
        tempLoopNames.addAll(loopNames);
        Collections.sort(tempLoopNames, Collections.reverseOrder());
        tempLoopNames.forEach(loop -> {
            String parentName = taskParentLoopNames.get(loop);
            if (parentName != null) {
                loopStructures.get(parentName).addAll(loopStructures.get(loop));
            }
        });
    }

    /**
     * Each actor is processed with its subgraph key as the parent name, so HashMap iteration order
     * decides which parents already have entries.
     */
    private void gatherTaskNotMappableProcessorInfo(GenericArch arch, Map<String, List<Actor>> actorsPerSubGraph) {
        taskNotUsableProcessorIndexes = new HashMap<>();
        actorsPerSubGraph.entrySet().forEach(sadfEntry -> sadfEntry.getValue().forEach(actor -> gatherTaskNotMappableProcessorInfo(actor, sadfEntry.getKey(), arch)));
    }

    /**
     * Example: an exec map {P1: 100, P2: 99999999} collects only the processor indexes of P2.
     * Actors already flagged fixed get no entry, so getNonMappableProcessors returns an empty list
     * for them.
     */
    private void gatherTaskNotMappableProcessorInfo(Actor actor, String parentName, GenericArch arch) {
        List<Integer> nonUsable = new ArrayList<>();
        actor.getExecTimeMap().entrySet().stream()
                .filter(it -> it.getValue() >= processorUsabilityTresholdExecutionTime)
                .map(Map.Entry::getKey)
                .forEach(nonMappablePoolName -> nonUsable.addAll(arch.getPoolProcessorIndexes(nonMappablePoolName)));
        if (!actor.isMappingFixed()) {
            addNotMappable(actor, nonUsable, parentName);
        }
    }

    /**
     * The task's list is stored as-is and merged into the parent's list without duplicates, but
     * only if the parent was recorded earlier.
     */
    private void addNotMappable(Actor actor, List<Integer> nonUsable, String parentName) {
        taskNotUsableProcessorIndexes.put(actor.getActorName(), nonUsable);
        List<Integer> parentList = taskNotUsableProcessorIndexes.get(parentName);
        if (parentList != null)
            nonUsable.forEach(it -> {if (!parentList.contains(it)) parentList.add(it);});
    }

    /**
     * Loop names themselves are left out; a task with a parent loop goes to the loop list and the
     * rest to the single list.
     */
    private void initializeRemappableTasks() {
        remappableLoopTasks = new ArrayList<>();
        remappableSingleTasks = new ArrayList<>();
        actors.stream()
                .map(Actor::getActorName)
                .filter(task -> !loopNames.contains(task))
                .forEach(task -> (findParentLoopName(task) != null ? remappableLoopTasks : remappableSingleTasks).add(task));
    }

    /**
     * Partitions pools into groups joined with ";" as a shared tag. Example: pools A, B, C where A
     * and C match for every actor give "A;C" to A and C and "B" to B. Each pass removes at least
     * its starter pool, so the loop ends.
     */
    private void gatherHomogeneousPoolTags() {
        poolTagCompilations = new HashMap<>();
        List<String> nonProcessedPools = arch.getPools().stream().map(Pool::getName).collect(Collectors.toList());
        while (!nonProcessedPools.isEmpty()) {
            List<String> homogeneousSet = findHomogeneousSet(nonProcessedPools, actors);
            String compilationName = String.join(";", homogeneousSet);
            homogeneousSet.forEach(it -> poolTagCompilations.put(it, compilationName));
            nonProcessedPools.removeAll(homogeneousSet);
        }
    }

    /**
     * Every candidate is compared only with the first unprocessed pool, not with the other members
     * already in the set.
     */
    private List<String> findHomogeneousSet(List<String> nonProcessedPools, List<Actor> actors) {
        List<String> homogeneousSet = new ArrayList<>();
        String starter = nonProcessedPools.get(0);
        homogeneousSet.add(starter);
        for (int i = 1; i < nonProcessedPools.size(); i++) {
            String pool = nonProcessedPools.get(i);
            if (arePoolsHomogeneous(starter, pool, actors))
                homogeneousSet.add(pool);
        }
        return homogeneousSet;
    }

    private boolean arePoolsHomogeneous(String pool1, String pool2, List<Actor> actors) {
        if (pool1.equals(pool2)) return true;
        // Objects.equals treats two missing times as equal, and an empty actor list makes every
        // pair of pools homogeneous.
        return actors.stream().allMatch(actor -> Objects.equals(actor.getExecTime(pool1), actor.getExecTime(pool2)));
    }

    public List<String> getRemappableLoopTasks() {
        return remappableLoopTasks;
    }

    public List<String> getRemappableNonDataParallelTaskList() {
        return remappableSingleTasks;
    }

    public String findParentLoopName(String actorName) {
        return taskParentLoopNames.get(actorName);
    }

    public boolean areProcessorsHomogeneous(int procIndex1, int procIndex2) {
        Pool pool1 = arch.getPoolByProcessorId(procIndex1);
        Pool pool2 = arch.getPoolByProcessorId(procIndex2);
        // Two processors count as homogeneous when their pools received the same group tag.
        return poolTagCompilations.get(pool1.getName()).equals(poolTagCompilations.get(pool2.getName()));
    }

    public List<Integer> getNonMappableProcessors(String taskName) {
        List<Integer> nonMappable = taskNotUsableProcessorIndexes.get(taskName);
        // Returns the stored list itself when present, otherwise a new empty list.
        return nonMappable != null ? nonMappable : new ArrayList<>();
    }

    /**
     * Stays null until setNonRemappableTaskMapping is called.
     */
    public Map<String, List<Integer>> getNonRemappableTaskMapping() {
        return nonRemappableTaskMapping;
    }

    /**
     * Uses the pool of the first mapped processor, so the actor needs at least one mapped
     * processor.
     */
    public void fillMappedPoolUnitName(Actor actor) {
        String firstPool = actor.getMappedProcessors().get(0).getPool();
        actor.setMappedPoolUnitName(poolTagCompilations.get(firstPool));
    }

    public List<String> getLoopTasks() {
        return loopNames;
    }

    public List<String> getLoopInnerTasks(String loop) {
        // Includes the members of nested loops, and gives null for a name that is not a loop key.
        return loopStructures.get(loop);
    }

    /**
     * Replaces any earlier map. Each fixed task gets a single processor index and leaves both
     * remappable lists, then its actor is pinned to that mapping and flagged fixed.
     */
    public void setNonRemappableTaskMapping(Map<String, MappingProcessorIdType> fixedMappings) {
        nonRemappableTaskMapping = new HashMap<>();
        fixedMappings.forEach((taskName, mapping) -> {
            nonRemappableTaskMapping.put(taskName, Collections.singletonList(arch.getProcessorIdTypeIndex(mapping)));
            remappableLoopTasks.removeIf(taskName::equals);
            remappableSingleTasks.removeIf(taskName::equals);
        });
        actors.stream()
                .filter(actor -> fixedMappings.containsKey(actor.getActorName()))
                .forEach(actor -> {
                    actor.setMappedProcessors(Collections.singletonList(fixedMappings.get(actor.getActorName())));
                    actor.setMappingIsFixed();
                });
    }
}
