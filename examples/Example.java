/*
 * Drives the library end to end and prints its results instead of asserting them. The SDF3
 * writer's output goes straight into the reader, so any mismatch between the two shows up in the
 * printed graph. The SADFSet part is built from the same inputs as SADFSetTest.exampleSet, so the
 * assertions there state what the printed values should be. The remapping runs last, so everything
 * printed before it shows the mapping the set started with.
 */
import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.TaskType;
import hopes.cic.xml.handler.CICProfileXMLHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import data_structure.Library;
import model.app.Actor;
import model.app.Channel;
import model.app.MappingBaseInformation;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.app.TaskGraphInformation;
import model.app.handler.SDF3ReadHandler;
import model.app.handler.SDF3WriteHandler;
import model.architecture.GenericArch;
import model.architecture.Pool;
import model.architecture.ProcessorPair;

import org.apache.crimson.tree.XmlDocument;

/**
 * The library's example, run from the repository root: writes mode A of the graph "app" as SDF3
 * from the task graph files in examples/input and reads it back, then builds the SADF set of the
 * converted SDF3 directory examples/sdf3 and prints what each job gives.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        TaskGraphInformation taskGraphInfo = new TaskGraphInformation("examples/input", "app", "examples/sdf3/");
        CICProfileXMLHandler profileHandler = new CICProfileXMLHandler();
        profileHandler.loadXMLfileToHandler(taskGraphInfo.getProfileXMLLocation());
        // Keeps only the tasks whose parent is app, which are its direct children. The name test
        // drops a task called app itself, which would otherwise pass if it named app as its
        // parent.
        List<TaskType> appTasks = taskGraphInfo.getAlgorithmHandler().getTaskList().stream()
                .filter(it -> it.getParentTask().equals("app") && !it.getName().equals("app")).collect(Collectors.toList());
        SDF3WriteHandler writeHandler = new SDF3WriteHandler(taskGraphInfo.getAlgorithmHandler(), taskGraphInfo.getMappingHandler(), profileHandler);
        XmlDocument document = (XmlDocument) writeHandler.makeSDF3xmlfile("app", "A", appTasks);
        // The SDF3 text goes to a temporary file, deleted when the JVM exits, because the reader
        // takes a path and not a document.
        File sdf3File = File.createTempFile("app_A", ".xml");
        sdf3File.deleteOnExit();
        // The try block closes the writer, and so flushes it, before the file is read back.
        // Reading it earlier could see a partly written file.
        try (Writer writer = new FileWriter(sdf3File)) {
            document.write(writer);
        }
        SDFGraph written = new SDF3ReadHandler().makeSDFGraph(sdf3File.getPath());
        System.out.println("== SDF3 written from the task graph files and read back");
        printGraph(written);

        // The SADFSetTest fixture uses the same loop counts and the same filter pinning, so its
        // assertions describe the set built here.
        Map<String, Integer> loopCounts = new HashMap<>(Map.of("loop1", 4, "w1", 4, "loop2", 2, "w2", 2));
        // Pins filter to local processor 1 of pool i7_b. SADFSetTest expects this to show up as
        // global processor index 3, and expects filter to drop out of the remappable single-task
        // list.
        MappingProcessorIdType fixedProcessor = new MappingProcessorIdType();
        fixedProcessor.setPool("i7_b");
        fixedProcessor.setLocalId(BigInteger.ONE);
        SADFSet sadfSet = new SADFSet("examples/input", "app", "examples/sdf3/", loopCounts, Map.of("filter", fixedProcessor));

        for (SADF sadf : sadfSet.getSadfgs().values()) {
            System.out.println("== SADF " + sadf.getName() + " (type " + sadf.getGraphType() + (sadf.isExternalTask() ? ", external" : "")
                    + "): nodes " + sadf.getNodeList() + ", sharing " + sadf.getSharingCount() + ", code size " + sadf.getCodeSize()
                    + " bytes, latency constraints " + sadf.getLatencyConstraints());
            // Each mode graph is printed and checked on its own, since modes can differ in their
            // actors and channels.
            for (SDFGraph graph : sadf.getGraphs()) {
                printGraph(graph);
                boolean consistent = graph.isConsistent();
                boolean deadlockFree = graph.isDeadlockFree();
                System.out.println("  consistent " + consistent + ", deadlock free " + deadlockFree);
            }
        }
        for (List<Library> libraries : sadfSet.getLibraries().values()) {
            for (Library library : libraries) {
                System.out.println("== library " + library.getName() + " called by " + library.getCaller() + ": " + library.getCallerActors().size() + " actors");
            }
        }

        GenericArch arch = sadfSet.getArch();
        for (Pool pool : arch.getPools()) {
            System.out.println("== pool " + pool.getName() + " (" + pool.getSubCategory() + "): processors " + arch.getPoolProcessorIndexes(pool.getName()));
        }
        System.out.println("CPU cores " + arch.getCPUCores() + ", GPU cores " + arch.getGPUCores());
        Pool cpu = arch.getPoolByName("i7_a");
        Pool gpu = arch.getPoolByName("cuda_gpu_sm20_0");
        // Pairs are ordered, so each direction is queried separately and can give a different
        // delay.
        System.out.println("migration i7_a->gpu " + Arrays.toString(arch.getMigrationDelayDetails(cpu, gpu))
                + ", gpu->i7_a " + Arrays.toString(arch.getMigrationDelayDetails(gpu, cpu))
                + ", i7_b->gpu " + Arrays.toString(arch.getMigrationDelayDetails(arch.getPoolByName("i7_b"), gpu)));
        // The pools must be the objects returned by arch, because ProcessorPair compares Pool
        // objects by identity. The calculator throws a NullPointerException for a pair it holds no
        // equation for.
        System.out.println("communication time of 100 from i7_a to gpu: " + arch.getCommCalculator().getCommTime(new ProcessorPair(cpu, gpu), 100));

        MappingBaseInformation mappingBase = sadfSet.getMappingBaseInformation();
        System.out.println("== remappable single tasks " + sadfSet.getRemappableNonDataParallelTaskList());
        System.out.println("remappable loop tasks " + mappingBase.getRemappableLoopTasks() + ", loops " + sadfSet.getMappableLoopTasks()
                + ", inner tasks of loop1 " + mappingBase.getLoopInnerTasks("loop1"));
        System.out.println("fixed mapping " + mappingBase.getNonRemappableTaskMapping());
        for (String task : Arrays.asList("filter", "w1", "loop1", "src")) {
            System.out.println("non-mappable processors of " + task + ": " + mappingBase.getNonMappableProcessors(task));
        }
        // Arguments are processor indexes. SADFSetTest expects 0 and 4 not to be homogeneous.
        System.out.println("processors 0 and 2 homogeneous " + mappingBase.areProcessorsHomogeneous(0, 2)
                + ", 0 and 4 homogeneous " + mappingBase.areProcessorsHomogeneous(0, 4));

        // SADFSetTest shows that index 1 puts src on i7_a local 1 in every mode of app. Indexes 2
        // and 3 give loop1 the pool group i7_a;i7_b.
        sadfSet.updateRemappableActorMappings(Map.of("src", Arrays.asList(1), "loop1", Arrays.asList(2, 3)));
        // Only mode A is read back here, but SADFSetTest checks that the update reaches every mode
        // graph.
        Actor loop1 = sadfSet.getSadfgs().get("app").getGraphs().get(0).findActorByName("loop1");
        Actor src = sadfSet.getSadfgs().get("app").getGraphs().get(0).findActorByName("src");
        System.out.println("== remapped: src on " + processors(src) + ", loop1 on " + processors(loop1) + " (pool group " + loop1.getMappedPoolUnitName() + ")");
    }

    /**
     * Prints one line for the graph, then one line per actor with its ports as name:type:rate, its
     * execution times and its current mapping, then one line per channel.
     */
    private static void printGraph(SDFGraph graph) {
        System.out.println("graph " + graph.getSdfName() + " mode " + graph.getModeName() + ", prio " + graph.sdfPrio + ", period " + graph.sdfPeriod);
        for (Actor actor : graph.getActorList()) {
            System.out.println("  actor " + actor + (actor.isDataDriven() ? " data driven" : " time driven") + (actor.isComposite() ? " composite" : "")
                    + ", prio " + actor.getActorPrio() + ", run period " + actor.getActorRunPeriod() + ", run rate " + actor.getActorRunRate()
                    + ", dp " + actor.getActorDP() + ", ports " + actor.getPortList().stream()
                    .map(p -> p.getPortName() + ":" + p.getPortType() + ":" + p.getPortRate()).collect(Collectors.toList())
                    + ", exec times " + actor.getExecTimeMap() + ", bounds " + actor.mappingInfo.getExecTimeBound() + ", mapped " + processors(actor));
        }
        for (Channel channel : graph.getChannelList()) {
            System.out.println("  channel " + channel.getChanName() + " " + channel + ", initial tokens " + channel.getChanInitDelay()
                    + ", token size " + channel.getChanTokenSize() + ", buffer size " + channel.getChanSize());
        }
    }

    /**
     * Formats each mapped processor as pool#localId, for example i7_a#1.
     */
    private static List<String> processors(Actor actor) {
        return actor.getMappedProcessors().stream().map(p -> p.getPool() + "#" + p.getLocalId()).collect(Collectors.toList());
    }
}
