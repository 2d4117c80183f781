/*
 * Tests SADFSet on the example files. exampleSet builds the shared fixture, with the same loop
 * counts and filter pinning as the example program. The first test checks what Builder, Library
 * and the mapping setup derive. The second checks processor constraints and remapping.
 */
package model.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hopes.cic.xml.MappingProcessorIdType;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class SADFSetTest {

    public static SADFSet exampleSet() {
        MappingProcessorIdType fixed = new MappingProcessorIdType();
        fixed.setPool("i7_b");
        fixed.setLocalId(BigInteger.ONE);
        return new SADFSet("examples/input", "app", "examples/sdf3/",
                new HashMap<>(Map.of("loop1", 4, "w1", 4, "loop2", 2, "w2", 2)), Map.of("filter", fixed));
    }

    /**
     * Checks the state before any remapping: SADF order, modes, node data, library callers and the
     * fixed mapping.
     */
    @Test
    public void buildsSADFsLibrariesAndMappingBase() {
        SADFSet sadfSet = exampleSet();

        // The key order is asserted, so the set must keep its SADFs in a stable order: app, dlnet,
        // loop1, loop2.
        assertEquals(Arrays.asList("app", "dlnet", "loop1", "loop2"), Arrays.asList(sadfSet.getSadfgs().keySet().toArray()));
        SADF app = sadfSet.getSadfgs().get("app");
        assertEquals("sdf", app.getGraphType());
        assertEquals(Arrays.asList("A", "B"), app.getGraphs().stream().map(SDFGraph::getModeName).collect(Collectors.toList()));
        SDFGraph modeB = app.getGraphs().get(1);
        // Mode B leaves out filter, so its channels run from src straight to loop1.
        assertEquals("[src->loop1, loop1->sink]", modeB.getChannelList().toString());
        assertEquals(Integer.valueOf(1), modeB.findActorByName("src").getActorRunRate());
        assertEquals(Arrays.asList("src", "filter", "loop1", "sink"), app.getNodeList());
        // filter is in mode A only; the other nodes are in both modes.
        assertEquals(Map.of("src", 2, "filter", 1, "loop1", 2, "sink", 2), app.getSharingCount());
        // Only the src, filter and sink sources are summed. The loop1 SADF is checked separately
        // against w1.c.
        long sources = Arrays.asList("src.c", "filter.c", "sink.c").stream().mapToLong(it -> new File("examples/sdf3/" + it).length()).sum();
        assertEquals(sources, app.getCodeSize());
        assertEquals(new File("examples/sdf3/w1.c").length(), sadfSet.getSadfgs().get("loop1").getCodeSize());

        // The codec library is called by sink, so it gets one caller actor from each mode graph of
        // app, in mode order.
        assertEquals(Arrays.asList(app.getGraphs().get(0).findActorByName("sink"), modeB.findActorByName("sink")),
                sadfSet.getLibraries().get("codec").get(0).getCallerActors());

        MappingBaseInformation mappingBase = sadfSet.getMappingBaseInformation();
        List<String> single = sadfSet.getRemappableNonDataParallelTaskList();
        assertTrue(single.containsAll(Arrays.asList("src", "sink", "dlnet_data")));
        assertFalse(single.contains("filter"));
        assertFalse(single.contains("loop1"));
        assertEquals(Arrays.asList("w1", "w2"), mappingBase.getRemappableLoopTasks().stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("w1", "loop2", "w2"), mappingBase.getLoopInnerTasks("loop1"));
        // filter's pinning to i7_b local 1 shows up as global processor index 3.
        assertEquals(Map.of("filter", Arrays.asList(3)), mappingBase.getNonRemappableTaskMapping());
        assertTrue(app.getGraphs().get(0).findActorByName("filter").isMappingFixed());
    }

    /**
     * Checks exclusions based on the threshold, processor homogeneity, and that remapping updates
     * every mode graph.
     */
    @Test
    public void mappingConstraintRules() {
        SADFSet sadfSet = exampleSet();
        MappingBaseInformation mappingBase = sadfSet.getMappingBaseInformation();

        // 99999999 us on the GPU pool (processor 4) is at or above the threshold
        assertEquals(Arrays.asList(4), mappingBase.getNonMappableProcessors("w1"));
        // No time for src reaches the threshold on any pool, so no processor is excluded.
        assertEquals(Arrays.asList(), mappingBase.getNonMappableProcessors("src"));
        // merged into the entry of loop1, the actor whose subgraph holds w1
        assertEquals(Arrays.asList(4), mappingBase.getNonMappableProcessors("loop1"));
        assertTrue(mappingBase.areProcessorsHomogeneous(1, 2));
        assertFalse(mappingBase.areProcessorsHomogeneous(0, 4));

        // One map remaps single tasks, a loop task and a dlnet layer together.
        sadfSet.updateRemappableActorMappings(Map.of("src", Arrays.asList(1), "loop1", Arrays.asList(2, 3), "dlnet_data", Arrays.asList(0)));
        // Every mode graph of app is checked, because the update must reach each copy of an actor.
        for (SDFGraph graph : sadfSet.getSadfgs().get("app").getGraphs()) {
            MappingProcessorIdType processor = graph.findActorByName("src").getMappedProcessors().get(0);
            assertEquals("i7_a", processor.getPool());
            assertEquals(BigInteger.ONE, processor.getLocalId());
            assertEquals("i7_a;i7_b", graph.findActorByName("loop1").getMappedPoolUnitName());
        }
        Actor layer = sadfSet.getSadfgs().get("dlnet").getGraphs().get(0).findActorByName("dlnet_data");
        assertEquals("cuda_gpu_sm20_0", layer.getMappedProcessors().get(0).getPool());

        // sink is in both modes of app: every copy leaves the remappable list
        mappingBase.setNonRemappableTaskMapping(Map.of("sink", layer.getMappedProcessors().get(0)));
        assertFalse(sadfSet.getRemappableNonDataParallelTaskList().contains("sink"));
    }
}
