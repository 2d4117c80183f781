/*
 * Tests DLApplicationLoader through SADFSet. The first test checks the dlnet SADF built from the
 * example files. The second uses a bare set to check that the mapped pool chooses which profiled
 * times are used, and which inputs raise errors. Each layer becomes an actor named dlnet_ plus the
 * layer name.
 */
package dorverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hopes.cic.xml.handler.CICMappingXMLHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Channel;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SADFSetTest;
import model.app.SDFGraph;
import model.app.externaltask.DLApplicationInformation;

import org.junit.Test;

public class DLApplicationLoaderTest {

    /**
     * Layer names in actor order. mappedTo writes one mapping entry for each of them.
     */
    private static final List<String> LAYERS = Arrays.asList("data", "conv_a", "conv_b", "concat");

    @Test
    public void loadsNetworkAsExternalSADF() {
        SADF dlnet = SADFSetTest.exampleSet().getSadfgs().get("dlnet");

        assertTrue(dlnet.isExternalTask());
        assertEquals("dnn", dlnet.getGraphType());
        assertEquals(Double.valueOf(40000), dlnet.getLatencyConstraints().get(0).getX());
        assertEquals("us", dlnet.getLatencyConstraints().get(0).getY());
        SDFGraph graph = dlnet.getGraphs().get(0);
        assertEquals(Arrays.asList("dlnet_data", "dlnet_conv_a", "dlnet_conv_b", "dlnet_concat"),
                graph.getActorList().stream().map(Actor::getActorName).collect(Collectors.toList()));
        // 50, 1200, 900 and 250 us on the GPU, divided by 100 and at least 1
        assertEquals(Arrays.asList(1, 12, 9, 2), graph.getActorList().stream()
                .map(it -> it.getExecTime("cuda_gpu_sm20_0")).collect(Collectors.toList()));

        List<Channel> channels = graph.getChannelList();
        assertEquals(4, channels.size());
        // Duplicate port names on one actor would make its ports indistinguishable by name, so
        // each list is checked for repeats.
        for (Actor actor : graph.getActorList()) {
            List<String> portNames = actor.getPortList().stream().map(it -> it.getPortName()).collect(Collectors.toList());
            assertEquals(portNames.size(), portNames.stream().distinct().count());
        }
        // the branch and the join each use both of their ports
        assertEquals(2, graph.findActorByName("dlnet_data").getDstChannels().stream().map(Channel::getChanSrcPort).distinct().count());
        assertEquals(2, graph.findActorByName("dlnet_concat").getSrcChannels().stream().map(Channel::getChanDstPort).distinct().count());
        assertTrue(graph.isConsistent());
    }

    @Test
    public void poolRulesAndErrors() throws Exception {
        // Holds only an empty dlnet SADF and empty libraries, so the loader is the only thing that
        // fills it.
        SADFSet sadfSet = new SADFSet();
        HashMap<String, SADF> sadfgs = new HashMap<>(Map.of("dlnet", new SADF("dlnet")));
        sadfSet.init(sadfgs, new HashMap<>(), null);
        DLApplicationInformation network = information("examples/input/dlnet.prototxt");

        // Mapping every layer to i7_a makes the loader use the CPU profile times, which are then
        // read back under the i7_a key.
        new DLApplicationLoader(mappedTo("i7_a")).load(network, sadfSet);
        // 250, 4000, 3000 and 600 us on the CPU, divided by 100
        assertEquals(Arrays.asList(2, 40, 30, 6), sadfSet.getSadfgs().get("dlnet").getGraphs().get(0).getActorList().stream()
                .map(it -> it.getExecTime("i7_a")).collect(Collectors.toList()));

        // A pool outside the recognised core types fails. Only the start of the message is
        // checked.
        RuntimeException pool = assertThrows(RuntimeException.class, () -> new DLApplicationLoader(mappedTo("arm_0")).load(network, sadfSet));
        assertTrue(pool.getMessage().startsWith("Error : unrecognizable core type"));

        // A short binary file stands where the network description would be. The loader must
        // reject it with exactly this message.
        File binary = File.createTempFile("network", ".bin");
        binary.deleteOnExit();
        Files.write(binary.toPath(), new byte[] {8, 1, 0x12, 0});
        RuntimeException parse = assertThrows(RuntimeException.class,
                () -> new DLApplicationLoader(mappedTo("i7_a")).load(information(binary.getPath()), sadfSet));
        assertEquals("Error : cannot parse network file.", parse.getMessage());
    }

    private static DLApplicationInformation information(String networkFile) {
        // Every case uses the same dlnet name and example profile; only the network file varies.
        return new DLApplicationInformation("dlnet", networkFile, "examples/input/dlnet_profile.xml", 50000, 3, 40000);
    }

    /** a mapping file that puts every layer on the first processor of the pool */
    private static CICMappingXMLHandler mappedTo(String pool) throws Exception {
        // Task names carry the dlnet_ prefix so they match the actor names. The file is temporary
        // and removed when the JVM exits.
        File file = File.createTempFile("mapping", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<CIC_Mapping>" + LAYERS.stream()
                .map(it -> "<task name=\"dlnet_" + it + "\"><device name=\"d\"><processor pool=\"" + pool + "\" localId=\"0\"/></device></task>")
                .collect(Collectors.joining()) + "</CIC_Mapping>");
        CICMappingXMLHandler handler = new CICMappingXMLHandler();
        handler.loadXMLfileToHandler(file.getPath());
        return handler;
    }
}
