/*
 * Models a platform as an ordered list of processor pools, each adding poolSize processors to one
 * global index space: a processor's global index is the summed sizes of earlier pools plus its
 * local id. Pools come from architecture XML, where only elements whose type has category
 * "processor" count, or from addPool and addProc. Profile XML adds migration details and
 * communication equations keyed by ProcessorPair, and resolves pool names with getPoolByName,
 * which yields null for pools not yet added. For that reason the architecture is read before the
 * profile. Conversions between global indices and MappingProcessorIdType rely on getPoolOffset, so
 * reordering or resizing pools renumbers processors.
 */
package model.architecture;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.ArchitectureDeviceType;
import hopes.cic.xml.ArchitectureElementListType;
import hopes.cic.xml.ArchitectureElementType;
import hopes.cic.xml.ArchitectureElementTypeListType;
import hopes.cic.xml.ArchitectureElementTypeType;
import hopes.cic.xml.CICArchitectureType;
import hopes.cic.xml.CICArchitectureTypeLoader;
import hopes.cic.xml.CICProfileType;
import hopes.cic.xml.CICProfileTypeLoader;
import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.ProfileCommType;
import hopes.cic.xml.ProfileMigrationType;
import hopes.cic.xml.TimeMetricType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import model.architecture.communication.CommunicationCalculator;
import model.architecture.communication.CommunicationEquation;

public class GenericArch {
	
	private List<Pool> pools = new ArrayList<Pool>();
	
	/**
	 * getDelay reads this and gives 0 for a pair with no entry.
	 */
	public Map<ProcessorPair, Integer> migrationDelay = new HashMap<ProcessorPair, Integer>();
	public Map<ProcessorPair, Double> migrationPower = new HashMap<ProcessorPair, Double>();
	
	private CommunicationCalculator commCalculator = new CommunicationCalculator();
	
	public Map<String, Double[]> compPower = new HashMap<String, Double[]>();
	
	/**
	 * Each value is {size, cost}, each at least 1, from parseMigration; getMigrationDelayDetails
	 * gives {1, 1} for a pair with no entry.
	 */
	public HashMap<ProcessorPair, int[]> detailMigrationDelay = new HashMap<ProcessorPair, int[]>();

	
	/**
	 * This function will parse and add to pools all processor elements from
	 * {xml-design-file}_architecture.xml.
	 */
	public void parseArchitectureElement(CICArchitectureType archi) {
		// get all architecture elements
		ArchitectureElementListType elementList = new ArchitectureElementListType();
		// Elements from all devices are flattened in device order, and that order fixes pool order
		// and so global processor numbering.
		for (ArchitectureDeviceType device : archi.getDevices().getDevice()) {
			elementList.getElement().addAll(device.getElements().getElement());
		}
		List<ArchitectureElementType> elements = elementList.getElement();
		// find processor in element list
		for (ArchitectureElementType elem : elements) {
			String type = elem.getType();
			boolean found = false;
			ArchitectureElementTypeListType elementTypeList = archi.getElementTypes();
			for (ArchitectureElementTypeType elementType : elementTypeList.getElementType()) {
				String elementName = elementType.getName();
				// An element is a processor only if an element type with the same name has
				// category value "processor".
				if (type.equals(elementName) && elementType.getCategory().value().equals("processor")) {
					found = true;
					break;
				}
			}
			if (found) {
				int poolSize = elem.getPoolSize().intValue();
				// The subcategory comes from the first element type with that name; getCoresByType
				// later filters on it, for example "CPU" or "GPU".
				String subCategory = archi.getElementTypes().getElementType().stream()
					.filter(e->e.getName().equals(type)).findFirst().get()
					.getSubcategory();
				Pool pool = new Pool(elem.getName(), type, subCategory, poolSize);
				pools.add(pool);
			}
		}
	}
	
	public void parseMigration(CICProfileType profile) {
		for (ProfileMigrationType pct : profile.getMigration()) {
			Pool  src = getPoolByName(pct.getSrc());
			Pool  dst = getPoolByName(pct.getDst());
			int[] size_unit = new int[2];
			// Zero or negative size and cost are raised to 1; src or dst is null when the pool
			// name is unknown.
			size_unit[0] = Math.max(pct.getSize().intValue(), 1);
			size_unit[1] = Math.max(pct.getCost().intValue(), 1);
			detailMigrationDelay.put(new ProcessorPair(src, dst), size_unit);
			System.out.println("detailMigrationDelay : " + detailMigrationDelay);
		}
	}
	
	public void parseCommunication(CICProfileType profile) {
		for (ProfileCommType pct : profile.getComm()) {
			Pool src = getPoolByName(pct.getSrc());
			Pool dst = getPoolByName(pct.getDst());
			// Coefficients are stored as text and parsed as doubles; text that is not a number
			// throws NumberFormatException.
			Double secondPowerCoef = Double.parseDouble(pct.getSecondPowerCoef());
			Double firstPowerCoef  = Double.parseDouble(pct.getFirstPowerCoef());
			Double constant        = Double.parseDouble(pct.getConstant());
			TimeMetricType unit = pct.getTimeunit();
			CommunicationEquation commEq = new CommunicationEquation(secondPowerCoef, firstPowerCoef, constant, unit);
			commCalculator.addCommEquation(new ProcessorPair(src, dst), commEq);
		}
	}
	
	public void readFromArchitectureAndProfileXML(String xmlname) {
		// The architecture must load first, since profile parsing looks pools up by name.
		readFromArchitectureXML(xmlname+"_architecture.xml");
		readFromProfileXML(xmlname+"_profile.xml");
	}
	
	public void readFromArchitectureXML(String fileName){
		CICArchitectureTypeLoader archiLoader = new CICArchitectureTypeLoader();
		CICArchitectureType archi=null;
		try {
			archi = archiLoader.loadResource(fileName);
		} catch (CICXMLException e) {
			throw new RuntimeException("Error : cannot load architecture.xml");
		}

		parseArchitectureElement(archi);
	}

	public void readFromProfileXML(String fileName) {
		CICProfileTypeLoader profileLoader = new CICProfileTypeLoader();
		CICProfileType profile = null;
		try {
			profile = profileLoader.loadResource(fileName);
		} catch (CICXMLException e) {
			throw new RuntimeException("Error : cannot load profile.xml");
		}

		parseMigration(profile);
		parseCommunication(profile);
	}

	// proc idx => pool
	public Pool getPoolByProcessorId(int procIdx) {
		// Keeps every pool whose offset is not above the index and returns the last one; with
		// sizes 2 and 2 (offsets 0 and 2), index 3 gives the second pool and index 1 the first,
		// while a negative index gives null.
		return pools.stream()
				.filter(pool -> getPoolOffset(pool) <= procIdx)
				.reduce((first, second) -> second)
				.orElse(null);
	}
	
	/**
	 * P0 = {cpu0, cpu1}
	 * P1 = {cpu0, cpu1}
	 */
	public void sample1() {
		// 2 pools
		// 2 processors in P0
		// 2 processors in P1
		addPool("P0", "p1", true); // P0 : 0,1
		// addProc indexes the pools list, so each pool must be added before its processors.
		addPool("P1", "p1", true); // P1 : 2,3
		addProc(0);
		addProc(0);
		addProc(1);
		addProc(1);
	}
	
	public void addPool(String name, String type, boolean DP) {
		pools.add(new Pool(name, type, DP));
	}

	public void addProc(int poolIdx) {
		// poolIdx must be a valid list position, or get throws IndexOutOfBoundsException.
		pools.get(poolIdx).incrementPoolSize();
	}

	public int getPoolOffset(Pool pool) {
		// Sums the sizes of pools before this one; for sizes [2, 3, 1], the third pool's offset is
		// 5. A pool not in the list gives indexOf -1 and subList throws.
		return pools.subList(0, pools.indexOf(pool)).stream().mapToInt(Pool::getPoolSize).sum();
	}

	public int nrOfPools() {
		return pools.size();
	}

	public int nrOfProcs() {
		return pools.stream().mapToInt(Pool::getPoolSize).sum();
	}

	public Pool getPool(int index) {
		return pools.get(index);
	}

	public List<Pool> getPools() {
		return pools;
	}

	/**
	 * Returns offset to offset + size - 1; the name must match a pool.
	 */
	public List<Integer> getPoolProcessorIndexes(String poolName) {
		Pool pool = pools.stream().filter(it -> it.getName().equals(poolName)).findFirst().orElse(null);
		int firstPoolProc = getPoolOffset(pool);
		return IntStream.range(firstPoolProc, firstPoolProc + pool.getPoolSize())
				.boxed().collect(Collectors.toList());
	}
	
	/**
	 * Global indices of every pool with the given subcategory, in pool order; for sizes [2, 3]
	 * where only the second is GPU, "GPU" gives [2, 3, 4].
	 */
	public List<Integer> getCoresByType(String type){
		List<Integer> cores = new ArrayList<Integer>();
		List<Pool> pools = this.pools.stream().filter(p->p.getSubCategory().equals(type)).collect(Collectors.toList());
		
		for(Pool pool: pools) {
			for(int i=0;i<pool.getPoolSize();i++) {
				cores.add(getPoolOffset(pool)+i);
			}
		}
		return cores;
	}
	
	public List<Integer> getCPUCores(){
		return getCoresByType("CPU");
	}
	
	public List<Integer> getGPUCores(){
		return getCoresByType("GPU");
	}
	
	public List<String> getUsedProcessorCategories() {
		// Distinct subcategories; their order comes from a set, so it is not defined.
		return new ArrayList<String>(pools.stream().map(p->p.getSubCategory()).collect(Collectors.toSet()));
	}
	
	public Pool getPoolByName(String name) {
		return pools.stream().filter(pool->pool.getName().equals(name)).findFirst().orElse(null);
	}

	public CommunicationCalculator getCommCalculator() {
		return commCalculator;
	}

	public void setCommCalculator(CommunicationCalculator commCalculator) {
		this.commCalculator = commCalculator;
	}
	
	public int getDelay(Pool src, Pool dst) {
		return Optional.ofNullable(migrationDelay.get(new ProcessorPair(src, dst))).orElse(0);
	}
	
	public int[] getMigrationDelayDetails(Pool src, Pool dst) {
		return Optional.ofNullable(detailMigrationDelay.get(new ProcessorPair(src, dst))).orElse(new int[] {1,1});
	}
	
	public int getPoolSizeOfProcessorType(String procCategoryName) {
		// Total processor count over pools whose subcategory matches; 0 when none do.
		return pools.stream().filter(p->p.getSubCategory().equals(procCategoryName)).mapToInt(p->p.getPoolSize()).sum();
	}
	
	public MappingProcessorIdType getMappingProcessorIdType(int processorId) {
		Pool pool = getPoolByProcessorId(processorId);
		String poolName = pool.getName();
		// For example, in sample1 index 3 gives pool P1 with local id 1.
		int localId = processorId-getPoolOffset(pool);
		
		MappingProcessorIdType processor = new MappingProcessorIdType();
		processor.setPool(poolName);
		processor.setLocalId(BigInteger.valueOf(localId));
		return processor;
	}
	
	public Integer getProcessorIdTypeIndex(MappingProcessorIdType processorIdType) {
		String poolName = processorIdType.getPool();
		// Local id plus pool offset; intValueExact throws ArithmeticException if the local id does
		// not fit in an int.
		int processorIndex = processorIdType.getLocalId().intValueExact() + getPoolOffset(getPoolByName(poolName));
		return processorIndex;
	}
	
	/**
	 * Lists every processor in global index order with local ids 0 to size - 1 per pool, so a
	 * processor's position in the list equals its global index.
	 */
	public List<MappingProcessorIdType> getMappableProcessors(){
		List<MappingProcessorIdType> mappingProcessors = new ArrayList<>();
		getPools().forEach(pool->{
			for(int i=0;i<pool.getPoolSize();i++) {
				MappingProcessorIdType processor = new MappingProcessorIdType();
				processor.setPool(pool.getName());
				processor.setLocalId(BigInteger.valueOf(i));
				mappingProcessors.add(processor);
			}
		});
		return mappingProcessors;
	}
}
