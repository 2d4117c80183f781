/*
 * Evaluates a quadratic cost model in double arithmetic. The result is not converted by unit, so
 * it is in whatever unit the profile gave.
 */
package model.architecture.communication;

import hopes.cic.xml.TimeMetricType;

/**
 * Communication time of a data size: secondPowerCoef x size^2 + firstPowerCoef x size + constant,
 * in unit.
 */
public class CommunicationEquation {
    private Double secondPowerCoef;
    private Double firstPowerCoef;
    private Double constant;
    private TimeMetricType unit;

    public CommunicationEquation(Double secondPowerCoef, Double firstPowerCoef, Double constant, TimeMetricType unit) {
        this.secondPowerCoef = secondPowerCoef;
        this.firstPowerCoef = firstPowerCoef;
        this.constant = constant;
        this.unit = unit;
    }

    public double getCommTime(double dataSize) {
        // Example: coefficients 0, 2 and 5 with size 100 give 2 x 100 + 5 = 205. A null
        // coefficient throws on unboxing.
        return secondPowerCoef * dataSize * dataSize + firstPowerCoef * dataSize + constant;
    }
}
