/*
 * Exports mode B of the app task graph as an SDF3 XML document and checks the actor, port, channel
 * and property elements it holds. It then writes the document to a temporary file and reads it
 * back with SDF3ReadHandler. This confirms that priorities, periods, execution times and bounds,
 * channel delays and sizes, and run rates survive the round trip. Last, it marks loop1 as having
 * no subgraph and builds the document again to check that loop1 is then written without a
 * composite attribute. The write handler is given the algorithm and mapping handlers and a profile
 * handler loaded beforehand.
 */
package model.app.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hopes.cic.xml.TaskType;
import hopes.cic.xml.handler.CICProfileXMLHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import model.app.Actor;
import model.app.SDFGraph;
import model.app.TaskGraphInformation;

import org.apache.crimson.tree.XmlDocument;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDF3WriteHandlerTest {

    @Test
    public void writesTaskGraphThatReadsBack() throws Exception {
        TaskGraphInformation info = new TaskGraphInformation("examples/input", "app", "examples/sdf3/");
        CICProfileXMLHandler profileHandler = new CICProfileXMLHandler();
        profileHandler.loadXMLfileToHandler(info.getProfileXMLLocation());
        // Only tasks whose parent is app are exported, so more deeply nested tasks stay out, and
        // the name check keeps app itself out of the list.
        List<TaskType> tasks = info.getAlgorithmHandler().getTaskList().stream()
                .filter(it -> it.getParentTask().equals("app") && !it.getName().equals("app")).collect(Collectors.toList());

        Document document = new SDF3WriteHandler(info.getAlgorithmHandler(), info.getMappingHandler(), profileHandler)
                .makeSDF3xmlfile("app", "B", tasks);

        // filter has no port in mode B, and the channels of mode A are left out
        assertEquals(Arrays.asList("src", "loop1", "sink"), attributes(document, "actor", "name"));
        assertEquals(Arrays.asList("out", "inB", "out", "in"), attributes(document, "port", "name"));
        assertEquals(Arrays.asList("ch0", "ch1"), attributes(document, "channel", "name"));
        assertEquals(Arrays.asList("src", "sink"), attributes(document, "actorProperties", "actor"));
        // A virtual processor type is written alongside the three architecture pools; sink's
        // execution time on it is read back later.
        assertEquals(Arrays.asList("i7_a", "i7_b", "cuda_gpu_sm20_0", "virtual"), attributes(document, "processor", "type"));
        assertEquals(Arrays.asList("ch0", "ch1"), attributes(document, "channelProperties", "channel"));

        File file = File.createTempFile("app_B", ".xml");
        file.deleteOnExit();
        // Writing goes through Crimson's XmlDocument, so the cast holds only while makeSDF3xmlfile
        // builds a Crimson document; any other DOM implementation would throw ClassCastException.
        try (Writer writer = new FileWriter(file)) {
            ((XmlDocument) document).write(writer);
        }
        SDFGraph graph = new SDF3ReadHandler().makeSDFGraph(file.getPath());
        assertEquals(Arrays.asList("src", "loop1", "sink"), graph.getActorList().stream().map(Actor::getActorName).collect(Collectors.toList()));
        // Only the two channels of mode B come back, each printed as source->destination inside
        // the list's brackets.
        assertEquals("[src->loop1, loop1->sink]", graph.getChannelList().toString());
        Actor src = graph.findActorByName("src");
        assertEquals(Integer.valueOf(2), src.getActorPrio());
        assertEquals("100000us", src.getActorRunPeriod());
        // Execution times and bounds read back in microseconds.
        assertEquals(Integer.valueOf(1000), src.getExecTime("i7_a"));
        assertEquals(Integer.valueOf(400), src.mappingInfo.getExecTimeBound().get("cuda_gpu_sm20_0").getY());
        assertTrue(graph.findActorByName("loop1").isComposite());
        assertEquals(Integer.valueOf(1000), graph.findActorByName("sink").getExecTime("virtual"));
        assertEquals(Integer.valueOf(1), graph.findChannelByName("ch1").getChanInitDelay());
        assertEquals(Integer.valueOf(8), graph.findChannelByName("ch1").getChanSize());
        assertEquals(Integer.valueOf(2), graph.findActorByName("sink").getActorRunRate());

        // loop1 has no mapping; without a subgraph it is written as a plain actor
        tasks.get(2).setHasSubGraph("NO");
        // Index 2 of the filtered list is taken to be loop1, following the algorithm file's task
        // order. In the rebuilt document, item(1) is the second actor element, which is loop1
        // because filter is not written in mode B.
        Element loop = (Element) new SDF3WriteHandler(info.getAlgorithmHandler(), info.getMappingHandler(), profileHandler)
                .makeSDF3xmlfile("app", "B", tasks).getElementsByTagName("actor").item(1);
        // DOM getAttribute returns an empty string for an absent attribute, so "" means composite
        // was not written at all.
        assertEquals(Arrays.asList("loop1", ""), Arrays.asList(loop.getAttribute("name"), loop.getAttribute("composite")));
    }

    /**
     * Collects one attribute from every element with the tag, in document order; an element
     * lacking the attribute contributes an empty string.
     */
    private static List<String> attributes(Document document, String tag, String attribute) {
        NodeList nodes = document.getElementsByTagName(tag);
        return IntStream.range(0, nodes.getLength()).mapToObj(i -> ((Element) nodes.item(i)).getAttribute(attribute)).collect(Collectors.toList());
    }
}
