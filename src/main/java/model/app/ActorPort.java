/*
 * Port data comes from an SDF3 port element or from the setters. RepetitionVector reads the rate
 * and needs it to be positive for the graph to be consistent.
 */
package model.app;

import org.jdom2.Element;

/**
 * Port of an actor: its name, its type ("in" or "out") and the tokens it moves in one firing.
 */
public class ActorPort {
    private String portName;
    private String portType;
    private int portRate;

    /**
     * Leaves the type null and the rate 0 until the setters run. A rate of 0 makes
     * RepetitionVector report the graph as inconsistent.
     */
    public ActorPort(String portName) {
        this.portName = portName;
    }

    /**
     * Reads a {@code <port name="p" type="in" rate="2"/>} element.
     */
    public ActorPort(Element portElement) {
        this(portElement.getAttributeValue("name"));
        portType = portElement.getAttributeValue("type");
        portRate = Integer.parseInt(portElement.getAttributeValue("rate"));
    }

    public String getPortName() {
        return portName;
    }

    public String getPortType() {
        return portType;
    }

    public void setPortType(String portType) {
        this.portType = portType;
    }

    public int getPortRate() {
        return portRate;
    }

    public void setPortRate(int portRate) {
        this.portRate = portRate;
    }
}
