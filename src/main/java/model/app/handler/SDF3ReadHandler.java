/*
 * Builds an SDFGraph from an SDF3 XML file with JDOM. The first applicationGraph's first sdf
 * element supplies the graph attributes, actors and channels. The sdfProperties elements then add
 * per-processor execution times with their bounds, plus channel token and buffer sizes. Actors
 * must be in the graph before channels and properties are parsed, because both are resolved
 * against the graph by name. Run rates are set last from the repetition vector, and only when the
 * graph is consistent. Times without a unit attribute are taken as microseconds before
 * Util.convertValueWithUnit converts them.
 */
package model.app.handler;

import hopes.cic.xml.TimeMetricType;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Channel;
import model.app.RepetitionVector;
import model.app.SDFGraph;
import model.app.Util;
import model.architecture.Tuple;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class SDF3ReadHandler {
	public static final int DEFAULT_PRIORITY = 1;
	/**
	 * Used as the fallback for deadline and maxii as well as for period.
	 */
	public static final int DEFAULT_PERIOD =  10000000;
	public static final int DEFAULT_CHANSIZE = 1;
	public static final int DEFAULT_TOKSIZE = 1;

	public SDF3ReadHandler() {}

	/**actor 파싱하여, list형태로 리턴*/
	// <actor name="Application.Source.ExecutionSchedule.L10" type="pe0">
	private List<Actor> parseActor(List<Element> actorElementList) {
		// Each actor element goes to the Actor constructor, and document order is kept in the
		// returned list.
		return actorElementList.stream().map(Actor::new).collect(Collectors.toList());
	}

	/**channel 파싱하여, sdfGraph에 추가*/
	// <channel name="ch46" srcActor="Application.Source.ExecutionSchedule.L10" srcPort="out" dstActor="_senderSDF.Process_1.L9" dstPort="in"/>
	private void parseChannel(SDFGraph sdfGraph, List<Element> chanElementList) {
		// The constructed Channel is not kept here; the channel reaches the graph only through the
		// graph passed to its constructor.
		chanElementList.stream().forEach(channelElement -> new Channel(channelElement,sdfGraph));
	}

	/**sdfProperty에서 actorProperty 목록을 받아와서, sdf graph에 actorProperty를 추가하는 함수*/
	// <sdfProperties>
	//   <actorProperties actor="Application.lametMSFE_1.bs16_16.SetSubBand_2.L23">
	// 	  <processor type ="pe0" default="false">
	// 		  <executionTime time ="8016"/>
	// 	  </processor>
	private void parseSdfProperty(SDFGraph sdfGraph, Element sdfPropertyElement){
		// All actorProperties are handled before any channelProperties; both kinds look up their
		// target by the name attribute.
		List<Element> actorPropertiesElement = sdfPropertyElement.getChildren("actorProperties");
		for(Element actorPropertyElement:actorPropertiesElement) {
			parseActorProperty(sdfGraph,actorPropertyElement);
		}
		List<Element> channelPropertiesElement = sdfPropertyElement.getChildren("channelProperties");
		for(Element channelPropertyElement:channelPropertiesElement) {
			parseChannelProperty(sdfGraph, channelPropertyElement);
		}
	}

	// <actorProperties actor="ac17">
	// 	 <processor type="pe" default="false">
	// 		 <executionTime time="8" unit="ms">
	//           <bound type="Minimum" time="8" unit="ms"/>
	//           <bound type="Maximum" time="5" unit="us"/>
	// 		 </executionTime>
	// 	 </processor>
	// </actorProperties>
	private void parseActorProperty(SDFGraph sdfGraph, Element actorPropertyElement) {
		String actorName = actorPropertyElement.getAttributeValue("actor");
		List<Element> processorElements = actorPropertyElement.getChildren("processor");
		for(Element processorElement : processorElements){
			String type = processorElement.getAttributeValue("type");
			// 실행 시간 파싱
			List<Element> execTimeList=  processorElement.getChildren("executionTime");
			// Only the first executionTime child is read, and it must exist. Its time must be an
			// integer string, or parseInt throws NumberFormatException.
			int time = Integer.parseInt(execTimeList.get(0).getAttributeValue("time"));
			String unit = execTimeList.get(0).getAttributeValue("unit")!=null?
					execTimeList.get(0).getAttributeValue("unit"):TimeMetricType.US.toString();
			Actor actor = sdfGraph.findActorByName(actorName);

			// 실행 시간 경계(bound) 파싱
			parseActorExecTimeBoundProperty(actor, type, execTimeList.get(0).getChildren("bound"));

			actor.addExecTime(type, Util.convertValueWithUnit(time,unit));
		}
	}

	// <bound type="Minimum" time="8" unit="ms"/>
	// <bound type="Maximum" time="5" unit="us"/>
	private void parseActorExecTimeBoundProperty(Actor actor, String type, List<Element> execTimeBoundList) {
		// Both values start as null so that a bound type absent from the list stays null in the
		// tuple.
		Integer maximumTime = null;
		Integer minimumTime = null;
		for (Element boundElement : execTimeBoundList) {
			// Matching is case-sensitive; any type other than exactly Maximum or Minimum throws.
			if (boundElement.getAttribute("type").getValue().equals("Maximum")) {
				maximumTime = Integer.parseInt(boundElement.getAttributeValue("time"));
				String unit = boundElement.getAttributeValue("unit")!=null?
						boundElement.getAttributeValue("unit"):TimeMetricType.US.toString();
				maximumTime = Util.convertValueWithUnit(maximumTime,unit);
			} else if (boundElement.getAttribute("type").getValue().equals("Minimum")) {
				minimumTime = Integer.parseInt(boundElement.getAttributeValue("time"));
				String unit = boundElement.getAttributeValue("unit")!=null?
						boundElement.getAttributeValue("unit"):TimeMetricType.US.toString();
				minimumTime = Util.convertValueWithUnit(minimumTime,unit);
			}
			else {
				throw new RuntimeException("Error : invalid bound type");
			}
			// A tuple is added after every bound element, not once after the loop. With Minimum 8
			// ms then Maximum 5 us, it is added first as (min, null) and then as (min, max); how
			// addExecTimeBound treats repeats decides what remains.
			Tuple<Integer, Integer> execTimeBound = new Tuple<Integer, Integer>(minimumTime, maximumTime);
			actor.addExecTimeBound(type, execTimeBound);
		}
	}

//	< channelProperties channel = "ch7">
//	  < tokenSize sz = "32"/>
//	  < bufferSize sz = "1"/>
//	< /channelProperties>

	private void parseChannelProperty(SDFGraph sdfGraph, Element channelPropertyElement) {
		String chanName = channelPropertyElement.getAttributeValue("channel");
		// Both tokenSize and bufferSize children are required, each with an integer sz.
		int tkSize = Integer.parseInt(channelPropertyElement.getChild("tokenSize").getAttributeValue("sz"));
		int bfSize = Integer.parseInt(channelPropertyElement.getChild("bufferSize").getAttributeValue("sz"));

		sdfGraph.findChannelByName(chanName).setChanTokenSize(tkSize);
		sdfGraph.findChannelByName(chanName).setChanSize(bfSize);

	}

	/**applicationGraph>sdf 변수 파싱하여 sdfGraph에 추가*/
	// <sdf name="KeywordSpot" type="inorm" period="78235">
	private void parseSDFVariable(SDFGraph sdfGraph,Element sdfElement) {
		// Each numeric attribute below is optional and parsed as an int when present; period,
		// deadline and maxii default to DEFAULT_PERIOD, prio to DEFAULT_PRIORITY.
		sdfGraph.setSdfName(sdfElement.getAttributeValue("name"));

		if (sdfElement.getAttributeValue("period")!= null) {
			sdfGraph.sdfPeriod = Integer.parseInt(sdfElement.getAttributeValue("period"));
		} else { sdfGraph.sdfPeriod = DEFAULT_PERIOD; }

		if (sdfElement.getAttributeValue("deadline")!= null) {
			sdfGraph.sdfDeadline = Integer.parseInt(sdfElement.getAttributeValue("deadline"));
		} else { sdfGraph.sdfDeadline = DEFAULT_PERIOD; }

		if (sdfElement.getAttributeValue("maxii")!= null) {
			sdfGraph.sdfMaxII = Integer.parseInt(sdfElement.getAttributeValue("maxii"));
		} else { sdfGraph.sdfMaxII = DEFAULT_PERIOD; }

		if (sdfElement.getAttributeValue("prio")!= null) {
			sdfGraph.sdfPrio = Integer.parseInt(sdfElement.getAttributeValue("prio"));
		} else { sdfGraph.sdfPrio = DEFAULT_PRIORITY; }

	}

	/**
	 * Reads the file, fills a new graph in the order of graph attributes, actors, channels,
	 * properties and run rates, and returns it; any parse failure is rethrown as a
	 * RuntimeException that names the file.
	 */
	public SDFGraph makeSDFGraph(String filename){
		// xml parser
		//Creating the JDOM model
		System.out.println(filename);

		File input = new File(filename);
		SAXBuilder saxBuilder = new SAXBuilder();
		// external entities and DTDs are not loaded
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = null;
		try {
			document = saxBuilder.build(input);
		} catch (Exception e) {
			throw new RuntimeException("Error : cannot read SDF3 file " + filename, e);
		}

		// input sdf3xml에서 참고할 application graph
		SDFGraph sdfGraph = new SDFGraph();
		// <sdf3>
		// <applicationGraph name="Kw">
		// <sdf name="KeywordSpot" type="inorm">
		Element rootNode = document.getRootElement();
		// getChild returns only the first matching child, so further applicationGraph or sdf
		// elements are ignored.
		Element appNode = rootNode.getChild("applicationGraph");

		sdfGraph.setAppName(appNode.getAttributeValue("name"));

		Element sdfElement = appNode.getChild("sdf");
		//< sdf name = "KeywordSpot" type = "inorm" period = "78235" >
		parseSDFVariable(sdfGraph,sdfElement);
		// sdf:Actor
		List<Element> actorList  = sdfElement.getChildren("actor");
		sdfGraph.getActorList().addAll(parseActor(actorList));
		// sdf:Channel
		List<Element> chanList= sdfElement.getChildren("channel");
		parseChannel(sdfGraph, chanList);


		// sdf property
		List<Element> sdfPropertiesElement  = appNode.getChildren("sdfProperties");


		// Several sdfProperties elements are allowed and are applied in document order.
		for(Element sdfPropertyElement:sdfPropertiesElement) {
			parseSdfProperty(sdfGraph, sdfPropertyElement);
		}


		// Run rates need the complete channel set, so this must stay after channel parsing.
		calculateRunRate(sdfGraph);
		System.out.println("Parsing of "+filename+" is finished");
		return sdfGraph;
	}

	private void calculateRunRate(SDFGraph sdfGraph) {
		// An inconsistent graph returns without a repetition vector, leaving every actor's run
		// rate as it was.
		if (!sdfGraph.isConsistent()) {
			return;
		}
		HashMap<Actor, BigInteger> actorRunRateMap = RepetitionVector.computeRepetitionVector(sdfGraph);

		for (Actor actor : sdfGraph.getActorList()) {
			// Example: if A produces 2 tokens per firing on a channel and B consumes 3, the vector
			// gives A 3 firings and B 2. intValue keeps only the low 32 bits of the BigInteger.
			actor.setActorRunRate(actorRunRateMap.get(actor).intValue());
		}

	}

}
