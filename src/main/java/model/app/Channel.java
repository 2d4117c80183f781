/*
 * Represents a directed edge between two actors, with the ports at each end, an initial token
 * count and a live token counter for simulation. The XML constructor resolves both actors through
 * the containing SDFGraph, then their ports, and then registers the channel with both actors.
 * initToken resets the counter to the initial delay, and Actor.fire and Actor.isFireable then move
 * and test tokens against the port rates. Equality and hashing depend only on the two endpoint
 * actors, while ordering uses the channel name.
 */
package model.app;

import org.jdom2.Element;

/**
 * Comparable<Object> casts its argument, so comparing with anything but a Channel throws
 * ClassCastException.
 */
public class Channel implements Comparable<Object>{

    private String chanName;
    private int chanSize = 1;
    private ActorPort chanSrcPort;
    private ActorPort chanDstPort;
    private Integer chanInitDelay;
    private int chanTokenSize = 1;
    private Actor srcActor;
    private Actor dstActor;
    /**
     * Current tokens on the edge, changed by Actor.fire through setToken and reset by initToken.
     */
    public int token = 0;

    /**
     * chanInitDelay is an Integer unboxed here, so it must be set by the XML constructor or
     * setChanInitDelay before this is called.
     */
    public void initToken() {
        this.token = chanInitDelay;
    }

    /**
     * Example: 2 tokens against a destination port rate of 3 gives false.
     */
    public boolean isFireable() {
        return token >= chanDstPort.getPortRate();
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public Channel(String name) {
        this.chanName = name;
    }

    /**
     * Ports are resolved before registration, so an unknown port name throws
     * IllegalArgumentException before the channel is added to either actor.
     */
    public Channel(Element chanElement, SDFGraph containingGraph) {
        this(chanElement.getAttributeValue("name"));
        srcActor = containingGraph.findActorByName(chanElement.getAttributeValue("srcActor"));
        dstActor = containingGraph.findActorByName(chanElement.getAttributeValue("dstActor"));
        chanSrcPort = srcActor.findPortByName(chanElement.getAttributeValue("srcPort"));
        chanDstPort = dstActor.findPortByName(chanElement.getAttributeValue("dstPort"));
        // The source actor records this channel as outgoing and the destination actor records it
        // as incoming, which is what Actor.fire and Actor.isFireable iterate.
        srcActor.getDstChannels().add(this);
        dstActor.getSrcChannels().add(this);
        String initialTokens = chanElement.getAttributeValue("initialTokens");
        // A missing initialTokens attribute means the channel starts empty.
        chanInitDelay = (initialTokens == null ? 0 : Integer.parseInt(initialTokens));
    }

    public Actor getSrcActor() {
        return srcActor;
    }

    public void setSrcActor(Actor srcActor) {
        this.srcActor = srcActor;
    }

    public Actor getDstActor() {
        return dstActor;
    }

    public void setDstActor(Actor dstActor) {
        this.dstActor = dstActor;
    }

    // getter & setter
    public String getChanName() {
        return chanName;
    }

    /**
     * Gives "A -> B" with spaces, while toString gives "A->B".
     */
    public String getChannelConnectionName() {
        return srcActor.getActorName() + " -> " + dstActor.getActorName();
    }

    public void setChanName(String chanName) {
        this.chanName = chanName;
    }

    public Integer getChanSize() {
        return chanSize;
    }

    public void setChanSize(Integer chanSize) {
        this.chanSize = chanSize;
    }

    public ActorPort getChanSrcPort() {
        return chanSrcPort;
    }

    public void setChanSrcPort(ActorPort chanSrcPort) {
        this.chanSrcPort = chanSrcPort;
    }

    public ActorPort getChanDstPort() {
        return chanDstPort;
    }

    public void setChanDstPort(ActorPort chanDstPort) {
        this.chanDstPort = chanDstPort;
    }

    public Integer getChanInitDelay() {
        return chanInitDelay;
    }

    public void setChanInitDelay(Integer chanInitDelay) {
        this.chanInitDelay = chanInitDelay;
    }

    public Integer getChanTokenSize() {
        return chanTokenSize;
    }

    public void setChanTokenSize(Integer chanTokenSize) {
        this.chanTokenSize = chanTokenSize;
    }

    @Override
    public String toString() {
        return getSrcActor() + "->" + getDstActor();
    }

	@Override
	public int compareTo(Object o) {
		// Ordering uses only chanName, independent of equals, which compares endpoints.
		return this.chanName.compareTo(((Channel) o).chanName);
	}

    @Override
    public int hashCode() {
        // Combines the two endpoint actors' hashes, with null counting as 0; the name and ports
        // are not included.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dstActor == null) ? 0 : dstActor.hashCode());
        result = prime * result + ((srcActor == null) ? 0 : srcActor.hashCode());
        return result;
    }

    /**
     * Endpoints are matched by actor name, so two channels between the same pair of actors compare
     * equal even when their names or ports differ.
     */
    @Override
    public boolean equals(Object obj) {
        System.out.println("equals!");
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Channel other = (Channel) obj;
        if (dstActor == null) {
            if (other.dstActor != null) {
                return false;
            }
        } else if (other.dstActor == null || !dstActor.getActorName().equals(other.dstActor.getActorName()))
            return false;
        if (srcActor == null) {
            if (other.srcActor != null) {
                return false;
            }
        } else if (other.srcActor == null || !srcActor.getActorName().equals(other.srcActor.getActorName()))
            return false;
        return true;
    }
}
