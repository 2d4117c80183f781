/*
 * Checks the SDF model in three ways: it reads an SDF3 file into an SDFGraph, builds small graphs
 * by hand, and converts times to microseconds. The file test covers actors, ports, channels,
 * per-processor execution times and bounds, and run rates. The hand-built graphs test consistency,
 * deadlock freedom and the repetition vector. The helpers addActor and cycle put actors and ports
 * straight into the graph's lists, so makeChannel can only be called once the actors and ports it
 * names exist. cycle also writes the computed repetition vector back as run rates before
 * isDeadlockFree reads them.
 */
package model.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.handler.SDF3ReadHandler;

import org.junit.Test;

public class SDFGraphTest {

    @Test
    public void readsSDF3File() {
        SDFGraph graph = new SDF3ReadHandler().makeSDFGraph("examples/sdf3/app_A.xml");

        assertEquals("app", graph.getSdfName());
        assertEquals(Integer.valueOf(1), graph.sdfPrio);
        assertEquals(Arrays.asList("src", "filter", "loop1", "sink"),
                graph.getActorList().stream().map(Actor::getActorName).collect(Collectors.toList()));
        Actor src = graph.findActorByName("src");
        Actor filter = graph.findActorByName("filter");
        assertTrue(src.isTimeDriven());
        // The period keeps its unit as text, while the execution times below come back as integers
        // in microseconds (2 ms reads as 2000).
        assertEquals("100000us", src.getActorRunPeriod());
        assertEquals("out", src.findPortByName("out").getPortType());
        assertEquals(2, src.findPortByName("out").getPortRate());
        assertEquals(Integer.valueOf(2), filter.getActorDP());
        assertTrue(graph.findActorByName("loop1").isComposite());
        assertTrue(graph.findActorByName("sink").getActorIS());

        // executionTime 2 ms and 800 us, bounds 1500 us and 3 ms
        assertEquals(Integer.valueOf(2000), src.getExecTime("i7_a"));
        assertEquals(Integer.valueOf(800), src.getExecTime("cuda_gpu_sm20_0"));
        // The bound is a pair per processor type, with x holding 1500 and y holding 3000, both in
        // microseconds.
        assertEquals(Integer.valueOf(1500), src.mappingInfo.getExecTimeBound().get("i7_a").getX());
        assertEquals(Integer.valueOf(3000), src.mappingInfo.getExecTimeBound().get("i7_a").getY());

        Channel channel = graph.findChannelByName("ch2");
        // A channel prints as its source and destination actor names joined by an arrow, so ch2
        // runs from loop1 to sink.
        assertEquals("loop1->sink", channel.toString());
        assertEquals(Integer.valueOf(1), channel.getChanInitDelay());
        assertEquals(Integer.valueOf(4), channel.getChanTokenSize());
        assertEquals(Integer.valueOf(8), channel.getChanSize());

        // rates 2:3 on src -> filter
        assertEquals(Integer.valueOf(3), src.getActorRunRate());
        // The rates balance: src fires 3 times producing 2 tokens each (6 tokens), and filter
        // fires 2 times consuming 3 each (6 tokens).
        assertEquals(Integer.valueOf(2), filter.getActorRunRate());
        assertEquals(Integer.valueOf(2), graph.findActorByName("sink").getActorRunRate());
    }

    @Test
    public void consistencyAndDeadlock() {
        SDFGraph unbalanced = new SDFGraph();
        // Channel c1 (1 out, 1 in) needs a and b to fire equally often, while c2 (2 out, 1 in)
        // needs b to fire twice per firing of a. No positive counts meet both, so the graph must
        // be inconsistent.
        Actor a = addActor(unbalanced, "a", "o1:out:1", "o2:out:2");
        addActor(unbalanced, "b", "i1:in:1", "i2:in:1");
        unbalanced.makeChannel("c1", "a", "b", "o1", "i1");
        unbalanced.makeChannel("c2", "a", "b", "o2", "i2");
        assertFalse(unbalanced.isConsistent());

        // With one initial token on b -> a, a fires first and then b, which returns the token.
        // With none, each actor waits on the other forever.
        assertTrue(cycle(1).isDeadlockFree());
        assertFalse(cycle(0).isDeadlockFree());

        SDFGraph made = new SDFGraph();
        Actor src = addActor(made, "src");
        Actor dst = addActor(made, "dst");
        src.setActorRunRate(2);
        dst.setActorRunRate(3);
        // The actor-only overload of makeChannel is expected to give dst an input port and src
        // none. The resulting vector returns the run rates 2 and 3 set beforehand, so the port
        // rates it picks must balance 2 firings of src against 3 of dst.
        made.makeChannel(src, dst);
        assertTrue(made.isConsistent());
        assertTrue(dst.hasInputActorPort());
        assertFalse(src.hasInputActorPort());
        assertFalse(src.hasExitExport());
        Map<Actor, BigInteger> expected = new HashMap<>(Map.of(src, BigInteger.valueOf(2), dst, BigInteger.valueOf(3)));
        assertEquals(expected, RepetitionVector.computeRepetitionVector(made));
    }

    @Test
    public void repetitionVectorAndUnitRules() {
        SDFGraph graph = new SDFGraph();
        // An actor on no channel is expected to fire once per iteration.
        Actor alone = addActor(graph, "alone");
        Actor a = addActor(graph, "a", "o:out:4");
        Actor b = addActor(graph, "b", "i:in:6");
        graph.makeChannel("c", "a", "b", "o", "i");
        Map<Actor, BigInteger> vector = RepetitionVector.computeRepetitionVector(graph);
        assertEquals(BigInteger.ONE, vector.get(alone));
        // With 4 tokens out and 6 in, the smallest counts with 4·qa = 6·qb are qa = 3 and qb = 2,
        // which move 12 tokens each way.
        assertEquals(BigInteger.valueOf(3), vector.get(a));
        assertEquals(BigInteger.valueOf(2), vector.get(b));

        // The rate is changed in place on the graph already built. A production rate of 0 makes
        // 0·qa = 6·qb impossible with positive counts, so the consistency check must fail.
        a.findPortByName("o").setPortRate(0);
        assertFalse(graph.isConsistent());

        // Results are in microseconds, and unit names match regardless of case (US and NS upper
        // case, ms and s lower): 2 s becomes 2000000 and 3000 ns becomes 3.
        assertEquals(5, Util.convertValueWithUnit(5, "US"));
        assertEquals(5000, Util.convertValueWithUnit(5, "ms"));
        assertEquals(2000000, Util.convertValueWithUnit(2, "s"));
        assertEquals(3, Util.convertValueWithUnit(3000, "NS"));
    }

    /** a -> b, b -> a with the given initial tokens on b -> a, all rates 1 */
    private static SDFGraph cycle(int initialTokens) {
        SDFGraph graph = new SDFGraph();
        addActor(graph, "a", "in:in:1", "out:out:1");
        addActor(graph, "b", "in:in:1", "out:out:1");
        graph.makeChannel("ab", "a", "b", "out", "in");
        graph.makeChannel("ba", "b", "a", "out", "in");
        graph.findChannelByName("ba").setChanInitDelay(initialTokens);
        // isDeadlockFree reads each actor's run rate, so the repetition vector is copied into the
        // actors first; with every port rate 1, both actors get 1.
        RepetitionVector.computeRepetitionVector(graph).forEach((actor, rate) -> actor.setActorRunRate(rate.intValue()));
        return graph;
    }

    /** ports as name:type:rate */
    private static Actor addActor(SDFGraph graph, String name, String... ports) {
        Actor actor = new Actor(name);
        for (String port : ports) {
            // Each spec needs all three colon-separated parts: a missing part throws
            // ArrayIndexOutOfBoundsException and a rate that is not a number throws
            // NumberFormatException.
            String[] parts = port.split(":");
            ActorPort actorPort = new ActorPort(parts[0]);
            actorPort.setPortType(parts[1]);
            actorPort.setPortRate(Integer.parseInt(parts[2]));
            actor.getPortList().add(actorPort);
        }
        // The actor and its ports go straight into the graph's live lists with no check for
        // duplicate names; makeChannel and findPortByName later find them by name.
        graph.getActorList().add(actor);
        return actor;
    }
}
