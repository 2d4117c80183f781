/*
 * Computes the SDF repetition vector with exact BigInteger fractions. solve walks each connected
 * part breadth first from its first unvisited actor, fixes that actor at 1, and gives every
 * neighbour a fraction derived from the rates through balance. Any rate mismatch or non-positive
 * rate makes the whole graph inconsistent. Each part is then scaled by the lcm of its denominators
 * and divided by the gcd of the results.
 */
package model.app;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

/**
 * Solves the balance equations of an SDF graph: on every channel, source port rate x q[source]
 * equals destination port rate x q[destination]. Each connected part is scaled to its smallest
 * positive whole numbers, and an actor with no channel fires once.
 */
public class RepetitionVector {

    public static boolean isSDFgraphConsistent(SDFGraph sdfGraph) {
        return solve(sdfGraph) != null;
    }

    public static HashMap<Actor, BigInteger> computeRepetitionVector(SDFGraph sdfGraph) {
        HashMap<Actor, BigInteger> repetitionVector = solve(sdfGraph);
        // A null from solve means there is no positive solution, for example when rates disagree
        // around a cycle.
        if (repetitionVector == null)
            throw new IllegalArgumentException("Error : inconsistent SDF graph " + sdfGraph);
        return repetitionVector;
    }

    /**
     * Null when the equations have no positive solution.
     */
    private static HashMap<Actor, BigInteger> solve(SDFGraph sdfGraph) {
        // q of each actor as a reduced fraction {numerator, denominator}
        HashMap<Actor, BigInteger[]> fractions = new HashMap<>();
        HashMap<Actor, BigInteger> repetitionVector = new HashMap<>();
        // An actor that already has a fraction was reached from an earlier part, so only unvisited
        // actors start a new part.
        for (Actor start : sdfGraph.getActorList()) {
            if (fractions.containsKey(start))
                continue;
            fractions.put(start, new BigInteger[] {BigInteger.ONE, BigInteger.ONE});
            List<Actor> component = new ArrayList<>();
            Deque<Actor> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                Actor actor = queue.poll();
                component.add(actor);
                // In getDstChannels the actor sits on the channel's source port and the neighbour
                // is the destination actor. getSrcChannels is the mirror case, so parts connect
                // regardless of channel direction.
                for (Channel channel : actor.getDstChannels()) {
                    if (!balance(fractions, queue, actor, channel.getChanSrcPort(), channel.getDstActor(), channel.getChanDstPort()))
                        return null;
                }
                for (Channel channel : actor.getSrcChannels()) {
                    if (!balance(fractions, queue, actor, channel.getChanDstPort(), channel.getSrcActor(), channel.getChanSrcPort()))
                        return null;
                }
            }
            // Example: a channel from a at rate 2 to b at rate 3 gives q[a] = 1 and q[b] = 2/3.
            // The lcm of the denominators is 3, so q[a] = 3 and q[b] = 2, and 2 x 3 = 3 x 2 holds.
            BigInteger lcm = BigInteger.ONE;
            for (Actor actor : component) {
                BigInteger denominator = fractions.get(actor)[1];
                lcm = lcm.multiply(denominator).divide(lcm.gcd(denominator));
            }
            // Starting at zero works because gcd(0, x) is x. Every q is positive, so the gcd is at
            // least 1 and the division is exact.
            BigInteger gcd = BigInteger.ZERO;
            for (Actor actor : component) {
                BigInteger[] q = fractions.get(actor);
                repetitionVector.put(actor, q[0].multiply(lcm).divide(q[1]));
                gcd = gcd.gcd(repetitionVector.get(actor));
            }
            for (Actor actor : component) {
                repetitionVector.put(actor, repetitionVector.get(actor).divide(gcd));
            }
        }
        return repetitionVector;
    }

    /**
     * Gives the neighbour q[actor] x actorRate / neighbourRate, or checks the one it has.
     */
    private static boolean balance(HashMap<Actor, BigInteger[]> fractions, Deque<Actor> queue, Actor actor, ActorPort actorPort, Actor neighbour, ActorPort neighbourPort) {
        // A zero or negative rate leaves no positive solution, so the graph is reported
        // inconsistent.
        if (actorPort.getPortRate() <= 0 || neighbourPort.getPortRate() <= 0)
            return false;
        BigInteger[] q = fractions.get(actor);
        BigInteger numerator = q[0].multiply(BigInteger.valueOf(actorPort.getPortRate()));
        BigInteger denominator = q[1].multiply(BigInteger.valueOf(neighbourPort.getPortRate()));
        // Fractions are kept reduced so that the check below can compare numerators and
        // denominators directly.
        BigInteger gcd = numerator.gcd(denominator);
        BigInteger[] neighbourQ = {numerator.divide(gcd), denominator.divide(gcd)};
        BigInteger[] known = fractions.get(neighbour);
        if (known == null) {
            fractions.put(neighbour, neighbourQ);
            queue.add(neighbour);
            return true;
        }
        // A neighbour that was already reached, including the actor itself on a self-loop, must
        // get the same fraction. A self-loop therefore needs equal port rates.
        return known[0].equals(neighbourQ[0]) && known[1].equals(neighbourQ[1]);
    }
}
