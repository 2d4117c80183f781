/*
 * Maps ordered pool pairs to equations. A pair is found only through the same Pool objects, since
 * pools compare by identity.
 */
package model.architecture.communication;

import java.util.HashMap;
import java.util.Map;

import model.architecture.ProcessorPair;

/**
 * The communication equation of each pool pair, from the profile's comm entries.
 */
public class CommunicationCalculator {
    private Map<ProcessorPair, CommunicationEquation> commEquations = new HashMap<>();

    /**
     * A repeated pair replaces the earlier equation.
     */
    public void addCommEquation(ProcessorPair pair, CommunicationEquation equation) {
        commEquations.put(pair, equation);
    }

    /**
     * The time to send dataSize from the pair's source pool to its destination pool, in the unit
     * of the pair's equation.
     */
    public double getCommTime(ProcessorPair pair, double dataSize) {
        // For a pair with no equation, get returns null and this line throws a
        // NullPointerException.
        return commEquations.get(pair).getCommTime(dataSize);
    }
}
