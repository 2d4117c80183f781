package model.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One mode of an SADF. It holds the actors, and channels are reached through each actor's incoming
 * channel list.
 */
public class SDFGraph {
    private String appName;
    private String sdfName;
    private String modeName;
    public Integer sdfPeriod;
    public Integer sdfDeadline;
    public Integer sdfMaxII;
    public Integer sdfPrio;

    private List<Actor> actorList = null;
    private Map<String, Integer> loopCounts = new HashMap<>();

    /**
     * make new sdf graph
     */
    public SDFGraph() {
        actorList = new ArrayList<Actor>();
    }

    public String getModeName() {
        return modeName;
    }

    /**
     * Only actors already in actorList get the mode, each with its own Mode instance. Actors added
     * later keep their previous mode.
     */
    public void setModeName(String modeName) {
        this.modeName = modeName;
        // SDFgraph에 set된 modename을 이 그래프에 속한 actor들에게도 같이 set해준다.
        actorList.forEach(a -> a.setMode(new Mode(modeName)));
    }

    public List<Actor> getActorList() {
        return actorList;
    }

    /**
     * Collects only the incoming channels of each actor. A channel built by makeChannel is added
     * to one destination actor's source list, so it appears once. A new list is built on each
     * call.
     */
    public List<Channel> getChannelList() {
        List<Channel> channelList = new ArrayList<>();
        actorList.stream().forEach((a) -> channelList.addAll(a.getSrcChannels()));
        return channelList;
    }

    public int getSize() {
        return actorList.size();
    }

    public Map<String, Integer> getLoopCounts() {
        return loopCounts;
    }

    public void setLoopCounts(Map<String, Integer> loopCounts) {
        this.loopCounts = loopCounts;
    }

    @Override
    public String toString() {
        return sdfName;
    }

    /**
     * returns channel by exact matching the channelName
     *
     * @param channelName
     * @return channel
     */
    public Channel findChannelByName(String channelName) {
        // Rebuilds the channel list and returns the first name match. It throws rather than
        // returning null.
        for (Channel channel : getChannelList()) {
            if (channel.getChanName().equals(channelName)) {
                return channel;
            }
        }
        throw new IllegalArgumentException("Error : no channelName named " + channelName + " exists");
    }

    /**
     * return whether actor with actorName exist in the list of actors
     *
     * @param actorName
     * @return true if the actor exists
     */
    public boolean isActorExists(String actorName) {
        for (Actor actor : actorList) {
            if (actor.getActorName().equals(actorName))
                return true;
        }
        return false;
    }


    /**
     * simulate given graph, check iff it is deadlock free
     */
    public void deadLockSimulation() {

        ArrayList<Actor> firableActorList;
        int simulationIteration = 0;
        for (; ; ) {
            System.out.println("simulationIteration : " + simulationIteration);

            // simulate iff firable actor exists
            firableActorList = findFirableActorList();
            if (firableActorList.size() <= 0)
                break;

            // fire all fireable actors in current time stamp
            for (Actor actor : firableActorList) {
                actor.fire();
                System.out.println("fired : " + actor.getActorName() + ", runRate : " + actor.getRunRate());
            }

            // run simulation while fireable actor exists
            simulationIteration += 1;
        }

        return;
    }

    /**
     * returns list of actors which can be fired in the current time stamp
     *
     * @return list of firable actors
     */
    public ArrayList<Actor> findFirableActorList() {

        ArrayList<Actor> fireableActorList = new ArrayList<>();
        for (Actor actor : actorList) {
            if (actor.isFireable())
                fireableActorList.add(actor);
            else
                System.out.println("actor : " + actor.getActorName() + " is not fireable!");
        }

        return fireableActorList;
    }

    /**
     * returns actor with matching actorName
     *
     * @param actorName
     * @return
     */
    public Actor findActorByName(String actorName) {
        // Duplicate names are rejected as well as missing ones, so the returned actor is unique.
        List<Actor> actors = actorList.stream().filter(a -> a.getActorName().equals(actorName)).collect(Collectors.toList());
        if (actors.size() > 1)
            throw new IllegalArgumentException("Error : multiple actors exist of : " + actorName);
        else if (actors.isEmpty())
            throw new IllegalArgumentException("Error : no actor named " + actorName + " exists");
        else
            return actors.get(0);
    }

    /**
     * check the consistency of the sdfgraph. (do all channels have the same rate on both port?)
     *
     * @return
     */
    public Boolean isConsistent() {
        return RepetitionVector.isSDFgraphConsistent(this);
    }

    /**
     * use DeadlockSimulation to check whether the SDFGraph is deadlockFree
     *
     * @return
     */
    public boolean isDeadlockFree() {
        // reset runRates
        for (Actor actor : actorList) {
            actor.initRunRate();
        }
        // reset all Tokens
        for (Channel channel : this.getChannelList()) {
            channel.initToken();
        }

        deadLockSimulation();


        for (Actor actor : actorList) {
            if (actor.getRunRate() > 0) {
                System.out.println("deadlock 1 : " + actor.getActorName() + ", runRate : " + actor.getRunRate());
                return false;
            }
        }
        for (Channel channel : this.getChannelList()) {
            if (channel.getToken() != channel.getChanInitDelay()) {
                System.out.println("deadlock 2 : " + channel.getChanName());
                return false;
            }
        }

        return true;
    }

    /**
     * make a channel with given information
     *
     * @param channelName
     * @param srcActorName
     * @param dstActorName
     * @param channelSrcPortName
     * @param channelDstPortName
     */
    public void makeChannel(String channelName, String srcActorName, String dstActorName, String channelSrcPortName, String channelDstPortName) {

        Actor srcActor = this.findActorByName(srcActorName);
        Actor dstActor = this.findActorByName(dstActorName);
        ActorPort srcActorPort = srcActor.findPortByName(channelSrcPortName);
        ActorPort dstActorPort = dstActor.findPortByName(channelDstPortName);

        makeChannel(channelName, srcActor, dstActor, srcActorPort, dstActorPort);

    }

    /**
     * make a new channel with only srcActor, dstActor info.
     */
    public void makeChannel(Actor srcActor, Actor dstActor) {

        // Port rates are crossed. With a source run rate of 2 and a destination run rate of 3, the
        // source port rate is 3 and the destination port rate is 2, so 2×3 = 3×2 = 6 tokens per
        // iteration and the channel balances.
        String channelName = srcActor.getActorName() + "_" + dstActor.getActorName();

        ActorPort srcActorPort = this.makeSimplePort(srcActor);
        srcActorPort.setPortType("out");
        srcActorPort.setPortRate(dstActor.getActorRunRate());
        ActorPort dstActorPort = this.makeSimplePort(dstActor);
        dstActorPort.setPortType("in");
        dstActorPort.setPortRate(srcActor.getActorRunRate());

        makeChannel(channelName, srcActor, dstActor, srcActorPort, dstActorPort);

    }

    /**
     * make a new port with only actor's info
     *
     * @param actor
     */
    private ActorPort makeSimplePort(Actor actor) {
        // The name comes from the current port count; three existing ports give "port_4".
        String portName = "port_" + (actor.getPortList().size() + 1);
        ActorPort port = new ActorPort(portName);
        actor.getPortList().add(port);
        return port;
    }

    /**
     * make a new Channel with srcActor, dstActor info
     *  @param channelName
     * @param srcActor
     * @param dstActor
     * @param srcActorPort
     * @param dstActorPort
     */
    private void makeChannel(String channelName, Actor srcActor, Actor dstActor, ActorPort srcActorPort, ActorPort dstActorPort) {
        // The initial delay is always 0. The channel is registered on both endpoints, and the
        // destination is marked data driven.
        Channel channel = new Channel(channelName);
        channel.setSrcActor(srcActor);
        channel.setDstActor(dstActor);
        channel.setChanSrcPort(srcActorPort);
        channel.setChanDstPort(dstActorPort);
        channel.setChanInitDelay(0);
        srcActor.getDstChannels().add(channel);
        dstActor.getSrcChannels().add(channel);
        // set the dataDriven variable of dstActor to be true
        dstActor.setDataDriven(true);

    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSdfName() {
        return sdfName;
    }

    public void setSdfName(String sdfName) {
        this.sdfName = sdfName;
    }
}
