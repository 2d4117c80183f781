/*
 * Builds a single-graph SADF for a deep-learning task from two inputs: a protobuf text network
 * file that lists layers and their bottom (input) layers, and an XML profile of per-layer
 * execution times. Each layer becomes one actor named "taskName_layerName", and each
 * bottom-to-layer edge becomes one channel. Every actor is given the processor from the mapping
 * handler together with its scaled profile time. makeNewSADF copies the graph type of the entry
 * already stored under the task name, so load expects that entry to exist, and it then replaces
 * that entry with the new SADF.
 */
package dorverio;

import com.google.protobuf.TextFormat;

import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.MappingTaskType;
import hopes.cic.xml.ProfileTaskType;
import hopes.cic.xml.ProfileType;
import hopes.cic.xml.handler.CICMappingXMLHandler;
import hopes.cic.xml.handler.CICProfileXMLHandler;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.Actor;
import model.app.ActorPort;
import model.app.Mode;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.app.externaltask.DLApplicationInformation;
import model.app.externaltask.ExternalTaskInformation;
import model.app.handler.SDF3ReadHandler;
import model.architecture.Tuple;

import performanceEstimation.dlApplication.network.DLApplicationNetwork;

public class DLApplicationLoader implements ExternalTaskLoader {
	/**
	 * Mapping handler used to find the processor each prefixed layer name is mapped to.
	 */
	private CICMappingXMLHandler mappingHandler;

	/**
	 * Mode name given to the graph and to every actor it creates.
	 */
	private static String DEFAULT_MODE = "Default";

	public DLApplicationLoader(CICMappingXMLHandler mappingHandler) {
		this.mappingHandler = mappingHandler;
	}

	@Override
	public void load(ExternalTaskInformation externalTaskInfo, SADFSet sadfSet) {
		// Only DLApplicationInformation is accepted; any other input fails before a file is read.
		if (!(externalTaskInfo instanceof DLApplicationInformation)) {
			throw new RuntimeException("Error : invalid externalTask input");
		}
		DLApplicationInformation information = (DLApplicationInformation) externalTaskInfo;
		SDFGraph sdf = makeNewSDFGraph(information);
		SADF sadf = makeNewSADF(sadfSet, information, sdf);
		// This replaces the entry that makeNewSADF has just read its graph type from, so the read
		// has to come first.
		sadfSet.getSadfgs().put(information.getName(), sadf);
	}

	/**
	 * Collects the prefixed layer names of the network into layerNameList and
	 * builds channelMap from each bottom layer to the layers that consume it.
	 */
	private void parseNetwork(String taskName, DLApplicationNetwork.NetParameter np, List<String> layerNameList,
			Map<String, List<String>> channelMap) {
		// The prefix makes layer names match the task names in the mapping handler and in
		// parseProfile; for example, task "net" with layer "conv1" gives "net_conv1".
		String layerNamePrefix = taskName + "_";
		for (DLApplicationNetwork.LayerParameter layerParameter : np.getLayerList()) {
			String layerName = layerParameter.getName();
			// The order of this list is the network file order, which makeActors turns into actor
			// priority.
			layerNameList.add(layerNamePrefix + layerName);

			// bottom List to construct channel map
			if (layerParameter.getBottomCount() > 0) {
				for (String bottomLayerName : layerParameter.getBottomList()) {
					// if already added, just add additional destination layer to the list.
					if (channelMap.containsKey(layerNamePrefix + bottomLayerName)) {
						// For example, layers conv2 and pool2 both naming conv1 as bottom give
						// channelMap["net_conv1"] = ["net_conv2", "net_pool2"].
						channelMap.get(layerNamePrefix + bottomLayerName).add(layerNamePrefix + layerName);
					} else {
						// create new source layer with destination for constructing channel.
						List<String> dstLayerList = new ArrayList<>();
						dstLayerList.add(layerNamePrefix + layerName);
						channelMap.put(layerNamePrefix + bottomLayerName, dstLayerList);
					}
				}
			}
		}
	}

	/**
	 * Stores the first processor of the first mapped device for each profiled layer, paired with
	 * its time; a profiled layer with no mapping, device or processor makes this throw, and
	 * makeActors expects an entry for every network layer.
	 */
	private void parseProfile(CICProfileXMLHandler profileHandler, String taskName,
			Map<String, Tuple<MappingProcessorIdType, Integer>> mappingMap) {
		String layerNamePrefix = taskName + "_";
		for (ProfileTaskType layer : profileHandler.getTaskList()) {
			String layerName = layerNamePrefix + layer.getName();
			MappingTaskType mappingTaskType = mappingHandler.getTaskMappingByTaskName(layerName);
			MappingProcessorIdType mappedProcessor = mappingTaskType.getDevice().get(0).getProcessor().get(0);
			int execTime = getLayerExecTime(mappedProcessor.getPool(), layer);
			Tuple<MappingProcessorIdType, Integer> execTimeMap = new Tuple<MappingProcessorIdType, Integer>(
					mappedProcessor, Math.max(execTime, 1));
			mappingMap.put(layerName, execTimeMap);
		}
	}

	/**
	 * The pool name picks the profile column by substring, checking "i7" before "cuda_gpu_sm20",
	 * and the value is divided by 100 with integer division and floored at 1; for example, 250
	 * gives 2 and 50 gives 0, which becomes 1.
	 */
	private int getLayerExecTime(String mappedProcessorPoolName, ProfileTaskType layer) {
		int execTime = 0;
		if (mappedProcessorPoolName.contains("i7")) {
			int cpuExecTime = getProcessorAverageExecTime(layer, "i7");
			execTime = Math.max((cpuExecTime / 100), 1);
		} else if (mappedProcessorPoolName.contains("cuda_gpu_sm20")) {
			int gpuExecTime = getProcessorAverageExecTime(layer, "cuda_gpu_sm20");
			execTime = Math.max((gpuExecTime / 100), 1);
		} else {
			throw new IllegalArgumentException("Error : unrecognizable core type " + mappedProcessorPoolName);
		}
		return execTime;
	}

	private int getProcessorAverageExecTime(ProfileTaskType layer, String processorType) {
		// Only the first mode is read; the first profile entry whose processor type contains the
		// string wins, and if none does, get() throws NoSuchElementException.
		ProfileType pt = layer.getMode().get(0).getProfile().stream()
				.filter(p -> p.getProcessorType().contains(processorType)).findFirst().get();
		// The profile value is truncated to int.
		return pt.getValue().intValue();
	}

	private DLApplicationNetwork.NetParameter readNetwork(DLApplicationInformation information) {
		DLApplicationNetwork.NetParameter.Builder netBuilder = DLApplicationNetwork.NetParameter.newBuilder();
		// The file is read as ASCII protobuf text format; any failure, whether the file is missing
		// or the text is malformed, becomes a RuntimeException without the original cause.
		try (FileInputStream networkTxtFile = new FileInputStream(information.getNetworkFile())) {
			InputStreamReader netReader = new InputStreamReader(networkTxtFile, "ASCII");
			TextFormat.merge(netReader, netBuilder);
		} catch (Exception e) {
			throw new RuntimeException("Error : cannot parse network file.");
		}
		return netBuilder.build();
	}

	private CICProfileXMLHandler readProfile(DLApplicationInformation information) {
		CICProfileXMLHandler profileHandler = new CICProfileXMLHandler();
		try {
			// Any load failure is rethrown as a RuntimeException without the original cause.
			profileHandler.loadXMLfileToHandler(information.getProfileFile());
		} catch (Exception e) {
			throw new RuntimeException("Error : unable to read profile file.");
		}
		return profileHandler;
	}

	private SDFGraph makeNewSDFGraph(DLApplicationInformation information) {
		String sdfName = information.getName();
		Map<String, List<String>> channelMap = new HashMap<>();
		Map<String, Tuple<MappingProcessorIdType, Integer>> mappingMap = new HashMap<>();
		List<String> layerNameList = new ArrayList<>();
		// Both files are read before either is parsed, so a bad profile fails even when the
		// network is valid.
		DLApplicationNetwork.NetParameter network = readNetwork(information);
		CICProfileXMLHandler profileHandler = readProfile(information);
		parseNetwork(sdfName, network, layerNameList, channelMap);
		parseProfile(profileHandler, sdfName, mappingMap);

		SDFGraph newSDF = new SDFGraph();
		newSDF.setSdfName(sdfName);
		newSDF.sdfPeriod = information.getPeriod();
		// The deadline is set equal to the period.
		newSDF.sdfDeadline = information.getPeriod();
		newSDF.sdfPrio = information.getPriority();
		newSDF.sdfMaxII = SDF3ReadHandler.DEFAULT_PERIOD;
		newSDF.setModeName(DEFAULT_MODE);
		// Actors must exist before ports and channels, because makePortsAndChannels looks actors
		// up by name.
		makeActors(newSDF, layerNameList, mappingMap, information.getPeriod());
		makePortsAndChannels(newSDF, channelMap);

		return newSDF;
	}

	private SADF makeNewSADF(SADFSet sadfSet, DLApplicationInformation information, SDFGraph sdf) {
		String taskName = information.getName();
		SADF newSADF = new SADF(taskName);
		newSADF.setExternalTask(true);
		newSADF.getGraphs().add(sdf);

		// The deadline constant becomes a latency constraint in microseconds.
		Tuple<Double, String> constraint = new Tuple<Double, String>((double) information.getDeadlineConst(), "us");
		newSADF.getLatencyConstraints().add(constraint);
		newSADF.setGraphType(sadfSet.getSadfgs().get(taskName).getGraphType());
		return newSADF;
	}

	/**
	 * The single mapped pool gets the same value as its execution time and as both the lower and
	 * upper bound, and the actor's mapped-processor list holds only this processor.
	 */
	private void setActorExecTime(MappingProcessorIdType mappedProcessor, int execTime, Actor actor) {
		actor.setExecTimeMap(mappedProcessor.getPool(), execTime);

		actor.setMappedProcessors(Arrays.asList(mappedProcessor));

		Tuple<Integer, Integer> execTimeBound = new Tuple<Integer, Integer>(execTime, execTime);
		actor.setExecTimeBound(mappedProcessor.getPool(), execTimeBound);
	}

	private void makeActors(SDFGraph newSDF, List<String> layerNameList,
			Map<String, Tuple<MappingProcessorIdType, Integer>> mappingMap, int dlAppRunPeriod) {
		for (String layerName : layerNameList) {
			Actor actor = new Actor(layerName);
			MappingProcessorIdType mappedProcessor = mappingMap.get(layerName).getX();
			int execTime = mappingMap.get(layerName).getY();

			setActorExecTime(mappedProcessor, execTime, actor);

			// Priority is the layer's position in the network file; indexOf returns the first
			// match, so duplicate names share a priority.
			actor.setActorPrio(layerNameList.indexOf(layerName));
			actor.setActorRunRate(1);
			// The period becomes a string with a "us" suffix; for example, 33 gives "33us".
			actor.setActorRunPeriod(dlAppRunPeriod + "us");
			actor.setActorDP(1);
			actor.setActorIS(false);
			// Starts false; makePortsAndChannels sets it to true for every actor that receives a
			// channel.
			actor.setDataDriven(false);
			actor.setMode(new Mode(DEFAULT_MODE));
			newSDF.getActorList().add(actor);
		}
	}

	private Tuple<String, String> makePorts(Actor srcActor, Actor dstActor) {
		// source port
		ActorPort srcActorPort = new ActorPort("out" + srcActor.getOutActorPortNum());
		srcActorPort.setPortType("out");
		srcActorPort.setPortRate(1);
		srcActor.getPortList().add(srcActorPort);
		// destination port
		ActorPort dstActorPort = new ActorPort("in" + dstActor.getInActorPortNum());
		dstActorPort.setPortType("in");
		dstActorPort.setPortRate(1);
		dstActor.getPortList().add(dstActorPort);
		return new Tuple<String, String>(srcActorPort.getPortName(), dstActorPort.getPortName());
	}

	private void makePortsAndChannels(SDFGraph newSDF, Map<String, List<String>> channelMap) {
		int channelNum = 0;
		// Channel numbers follow HashMap key iteration order, not network order, and each edge
		// gets a fresh port on both actors.
		for (String srcLayerName : channelMap.keySet()) {
			for (String dstLayerName : channelMap.get(srcLayerName)) {
				String channelName = "ch" + channelNum++;
				Actor srcActor = newSDF.findActorByName(srcLayerName);
				Actor dstActor = newSDF.findActorByName(dstLayerName);
				Tuple<String, String> portName = makePorts(srcActor, dstActor);
				String srcPortName = portName.getX();
				String dstPortName = portName.getY();
				// An actor with an incoming channel is driven by its input data.
				dstActor.setDataDriven(true);
				newSDF.makeChannel(channelName, srcLayerName, dstLayerName, srcPortName, dstPortName);
			}
		}
	}
}
