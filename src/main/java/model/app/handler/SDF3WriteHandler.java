/*
 * Turns the CIC model of one graph in one mode into an SDF3 DOM document, using the algorithm,
 * mapping and profile handlers given at construction. makeSDF3xmlfile first keeps the tasks that
 * have a port rate for the mode and that are either mapped or loop tasks. It writes an actor
 * element with ports for each kept task, plus an actorProperties entry when the task has no loop
 * structure. It then writes a channel and its channelProperties for each algorithm channel whose
 * source and destination ports both belong to kept tasks and carry a usable rate. Channels are
 * named ch0, ch1 and so on from a counter shared across that loop, and the properties reuse those
 * names. Execution data comes from the profile handler; a task without a profile gets a
 * placeholder processor.
 */
package model.app.handler;

import hopes.cic.xml.BoundType;
import hopes.cic.xml.ChannelPortType;
import hopes.cic.xml.ChannelType;
import hopes.cic.xml.MappingDeviceType;
import hopes.cic.xml.MappingTaskType;
import hopes.cic.xml.ModeTaskType;
import hopes.cic.xml.PortDirectionType;
import hopes.cic.xml.ProfileExecutionBoundType;
import hopes.cic.xml.ProfileTaskModeType;
import hopes.cic.xml.ProfileTaskType;
import hopes.cic.xml.ProfileType;
import hopes.cic.xml.TaskPortType;
import hopes.cic.xml.TaskRateType;
import hopes.cic.xml.TaskType;
import hopes.cic.xml.YesNoType;
import hopes.cic.xml.handler.CICAlgorithmXMLHandler;
import hopes.cic.xml.handler.CICMappingXMLHandler;
import hopes.cic.xml.handler.CICProfileXMLHandler;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDF3WriteHandler {

    /**
     * The three handlers are used only for lookups while the document is built.
     */
    CICAlgorithmXMLHandler algorithmHandler;
    CICMappingXMLHandler mappingHandler;
    CICProfileXMLHandler profileHandler;

    public SDF3WriteHandler(CICAlgorithmXMLHandler algorithmHandler, CICMappingXMLHandler mappingHandler, CICProfileXMLHandler profileHandler) {

        this.algorithmHandler = algorithmHandler;
        this.mappingHandler = mappingHandler;
        this.profileHandler = profileHandler;
    }

    public Document makeSDF3xmlfile(String graphName, String modeName, List<TaskType> taskSet) {


        Document document = new XmlDocument();

        //document tree 만들기
        Element root = document.createElement("sdf3");
        root.setAttribute("type", "sdf");
        root.setAttribute("version", "1.0");
        // The namespace declarations are written as plain attributes on the root element.
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xsi:noNamespaceSchemaLocation", "http://www.es.ele.tue.nl/sdf3/xsd/sdf3-sdf.xsd");
        document.appendChild(root);

        Element app = document.createElement("applicationGraph");
        app.setAttribute("name", graphName + "_" + modeName);
        root.appendChild(app);

        Element sdf = document.createElement("sdf");
        sdf.setAttribute("name", graphName);
        sdf.setAttribute("type", modeName);

        // The priority comes from the first mode task found for the graph name; when there is
        // none, prio is left off.
        ModeTaskType modeTask = algorithmHandler.findModeTaskTypeByTaskNameFirst(graphName);
        if(modeTask != null){
            sdf.setAttribute("prio", modeTask.getPriority().toString());
        }
        app.appendChild(sdf);

        // sdfProperties is appended to applicationGraph after sdf, so it follows sdf in the
        // output.
        Element sdfProperties = document.createElement("sdfProperties");
        app.appendChild(sdfProperties);

        // keep tasks that have ports in this mode and are mapped or are loop tasks
        taskSet = taskSet.stream().filter(it -> !createPortElementsForTask(document, it, modeName).isEmpty())
                .filter(it -> mappingHandler.getTaskMappingByTaskName(it.getName()) != null || it.getTaskType().equals("Loop")).collect(Collectors.toList());
        // taskSet now holds only the filtered tasks, so the channel check below matches only
        // channels between kept tasks.
        for (TaskType t : taskSet) {
            Element actor = createActorElementFromTask(document, t);
            List<Element> portElements = createPortElementsForTask(document, t, modeName);

            portElements.forEach(p -> actor.appendChild(p));
            sdf.appendChild(actor);
            // Tasks with a loop structure get an actor element but no actorProperties entry.
            if(t.getLoopStructure() == null) {
                sdfProperties.appendChild(createActorPropertiesElements(document, t.getName(), modeName));
            }
        }


        List<ChannelType> channels;
        // With no channels in the algorithm, the document holds actors and their properties only.
        if (algorithmHandler.getChannels() != null) {
            //채널 만들기
            AtomicInteger channelId = new AtomicInteger(0);
            // The counter is created once before the loop and advances only for channels that pass
            // the check, so the names stay gapless.
            channels = algorithmHandler.getChannels().getChannel();
            for (ChannelType c : channels) {
                if (channelPortsAreValid(taskSet, c, modeName)) {
                    Element channel = createChannelElement(document, c, channelId);
                    // The name is read back from the new channel element so that the properties
                    // entry refers to the same chN.
                    Element channelProperty = createChannelPropertiesElements(document, c, channel.getAttribute("name"));
                    sdf.appendChild(channel);
                    sdfProperties.appendChild(channelProperty);
                }
            }
        }
        return document;
    }


//    channelProperties:
//    < channelProperties channel = "ch7">
//          < tokenSize sz = "32"/>
//          < bufferSize sz = "1"/>
//    < /channelProperties>

    private Element createChannelPropertiesElements(Document document, ChannelType channelType, String channelName) {
        Element channelProperties = document.createElement("channelProperties");
        channelProperties.setAttribute("channel", channelName);

        Element tokenSize = document.createElement("tokenSize");
        // Example: a sampleSize of 32 and a size of 1 become tokenSize sz="32" and bufferSize
        // sz="1", each converted with intValue.
        tokenSize.setAttribute("sz",Integer.toString(channelType.getSampleSize().intValue()));
        channelProperties.appendChild(tokenSize);

        Element bufferSize = document.createElement("bufferSize");
        bufferSize.setAttribute("sz", Integer.toString(channelType.getSize().intValue()));
        channelProperties.appendChild(bufferSize);

        return channelProperties;
    }

    private List<Element> createPortElementsForTask(Document document, TaskType task, String modeName) {
        // Ports with no rate entries are skipped, and a null result from createActorPortElement,
        // meaning no rate for the mode, is dropped.
        return task.getPort().stream().filter(p -> p.getRate().size() > 0).map(p -> createActorPortElement(document, modeName, p)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Element createActorElementFromTask(Document document, TaskType task) {
        Element actor = document.createElement("actor");
        actor.setAttribute("name", task.getName());
        // The task's run condition is written as the actor type.
        actor.setAttribute("type", task.getRunCondition().toString());

        List<ModeTaskType> modeTaskList = algorithmHandler.findModeTaskTypeListByTaskNameInFirstIndex(task.getName());

        // Each mode task overwrites the same three attributes, so when there are several, the last
        // one's priority and period are the values left.
        modeTaskList.forEach(mt -> {actor.setAttribute("prio", mt.getPriority().toString());
                                    actor.setAttribute("runPeriod", mt.getPeriod().getValue().toString());
                                    actor.setAttribute("runPeriodUnit", mt.getPeriod().getMetric().toString().toLowerCase());});

        MappingTaskType taskMapping = mappingHandler.getTaskMappingByTaskName(task.getName());
        // Composite loop actors get no dp attribute even when mapped.
        if (task.getTaskType().equals("Loop") && !task.getHasSubGraph().equals(YesNoType.NO.toString())){
            actor.setAttribute("composite", YesNoType.YES.toString()); }
        else if (taskMapping != null) {

            // A mapped non-composite actor takes dp from its task mapping. Only the first device is
            // used, and dp is written only when it has more than one processor.
            MappingDeviceType mappingDevice = taskMapping.getDevice().get(0);

            // Example: a first device with 4 processors gives dp="4"; with 1 processor the
            // attribute is left off.
            if (mappingDevice.getProcessor().size() > 1) {
                actor.setAttribute("dp", String.valueOf(mappingDevice.getProcessor().size()));
            }
        }

        if(task.getHasInternalStates().equals(YesNoType.YES)){
            actor.setAttribute("intState","true");
        } else { actor.setAttribute("intState","false"); }
        return actor;
    }

    private Element createActorPortElement(Document document, String modeName, TaskPortType taskPort) {
        for (TaskRateType r : taskPort.getRate()) {
            // Rates for other modes are skipped, except "Default" in any letter case, and so are
            // zero rates. Only the first match becomes a port; null means none, and the caller drops
            // it.
            if ((!r.getMode().equals(modeName) && !r.getMode().equalsIgnoreCase("Default")) || r.getRate().intValue() == 0) continue;
            Element port = document.createElement("port");
            port.setAttribute("name", taskPort.getName());
            // Any direction other than INPUT is written as out.
            port.setAttribute("type", taskPort.getDirection().equals(PortDirectionType.INPUT) ? "in" : "out");
            port.setAttribute("rate", r.getRate().toString());
            return port;
        }
        return null;
    }

    private Element createChannelElement(Document document, ChannelType channelType, AtomicInteger channelId) {
        Element channel = document.createElement("channel");
        // getAndIncrement returns the value before incrementing, so the first channel is ch0.
        channel.setAttribute("name", "ch" + channelId.getAndIncrement());
        // Only the first source and the first destination endpoint of the channel are written.
        channel.setAttribute("srcActor", channelType.getSrc().get(0).getTask());
        channel.setAttribute("srcPort", channelType.getSrc().get(0).getPort());
        channel.setAttribute("dstActor", channelType.getDst().get(0).getTask());
        channel.setAttribute("dstPort", channelType.getDst().get(0).getPort());
        // initialTokens is taken from the channel's initial data size.
        channel.setAttribute("initialTokens", channelType.getInitialDataSize().toString());

        return channel;
    }

    private boolean channelPortsAreValid(List<TaskType> taskSet, ChannelType channel, String modeName) {
        TaskPortType srcPort = findTaskPortFromChannel(taskSet, channel, true);
        TaskPortType dstPort = findTaskPortFromChannel(taskSet, channel, false);
        // Both endpoints must resolve to ports of kept tasks and pass the rate test.
        return isValidTaskPort(srcPort, modeName) && isValidTaskPort(dstPort, modeName);
    }

    //rate가 있으면서 0이 아닌 값을 갖는 isValidTaskPort 함수
    private boolean isValidTaskPort(TaskPortType taskPort, String modeName) {
        // The && binds tighter than ||, so a port is valid if its rate for this mode is nonzero,
        // or if a rate for "default" in any letter case is positive. Example: mode A with rate 0
        // plus Default with rate 2 is valid.
        return (taskPort != null && taskPort.getRate().stream().anyMatch(r -> r.getMode().equals(modeName) && !r.getRate().equals(BigInteger.valueOf(0)) || r.getMode().equalsIgnoreCase("default") && r.getRate().signum() == 1));
    }

    private TaskPortType findTaskPortFromChannel(List<TaskType> taskSet, ChannelType channel, boolean lookingForSource) {
        // As in createChannelElement, only the first endpoint on each side is checked.
        ChannelPortType channelPort = lookingForSource ? channel.getSrc().get(0) : channel.getDst().get(0);
        // Null here means the endpoint task was filtered out, and isValidTaskPort then rejects the
        // channel.
        TaskType taskType = taskSet.stream().filter(it -> it.getName().equals(channelPort.getTask())).findFirst().orElse(null);

        if (taskType == null) return null;

        return taskType.getPort().stream().filter(it -> it.getName().equals(channelPort.getPort())).findFirst().orElse(null);
    }

    private Element createActorPropertiesElements(Document document, String taskName, String modeName) {

        ProfileTaskType profileTask = profileHandler.findTaskByName(taskName);
        Element actorProperties = document.createElement("actorProperties");

        // A task without a profile still gets an entry under its own name, with a single
        // placeholder processor.
        if (profileTask == null) {
            actorProperties.setAttribute("actor", taskName);
            fillPropertiesElement(document, actorProperties, null);
        } else {
            // One processor element is added for each profile of the task in this mode.
            ProfileTaskModeType profileModeType = profileHandler.getProfileTaskModeTypeByModeName(profileTask, modeName);
            actorProperties.setAttribute("actor", profileTask.getName());

            for (ProfileType profile : profileModeType.getProfile()) {
                fillPropertiesElement(document, actorProperties, profile);
            }

        }

        return actorProperties;
    }

    //executionTime만 저장되어 있음
    private void fillPropertiesElement(Document document, Element actorProperties, ProfileType profile) {
        Element processor = document.createElement("processor");
        Element executionTime = document.createElement("executionTime");
        Element minExecutionTime = document.createElement("bound");
        Element maxExecutionTime = document.createElement("bound");

        // Without a profile the processor type is "virtual" and the time is 1 ms.
        processor.setAttribute("type", profile != null ? profile.getProcessorType() : "virtual");
        // Every processor element written here is marked default="true".
        processor.setAttribute("default", "true");
        executionTime.setAttribute("time", profile != null ? profile.getValue().toString() : "1");
        executionTime.setAttribute("unit", profile != null ? profile.getUnit().toString() : "ms");

        // The bound objects come from the profile handler even when profile is null. Minimum is
        // appended before Maximum, matching the bound pairs the read handler parses.
        ProfileExecutionBoundType minExecutionBound = profileHandler.getOrMakeExecutionBound(profile, BoundType.MINIMUM);
        ProfileExecutionBoundType maxExecutionBound = profileHandler.getOrMakeExecutionBound(profile, BoundType.MAXIMUM);
        minExecutionTime.setAttribute("type", minExecutionBound.getType().value());
        minExecutionTime.setAttribute("time", minExecutionBound.getValue().toString());
        minExecutionTime.setAttribute("unit", minExecutionBound.getUnit().value());

        maxExecutionTime.setAttribute("type", maxExecutionBound.getType().value());
        maxExecutionTime.setAttribute("time", maxExecutionBound.getValue().toString());
        maxExecutionTime.setAttribute("unit", maxExecutionBound.getUnit().value());

        executionTime.appendChild(minExecutionTime);
        executionTime.appendChild(maxExecutionTime);
        processor.appendChild(executionTime);
        actorProperties.appendChild(processor);

    }


}
