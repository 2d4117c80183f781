/*
 * Reads the architecture and profile files under the examples/input/app prefix into a GenericArch.
 * The first test checks its pools, processor count, CPU and GPU core indexes, migration delays and
 * communication time. The second test converts between a global processor index and a pool-local
 * processor id in both directions. It also checks the migration fallbacks and the fixed sample1
 * setup.
 */
package model.architecture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class GenericArchTest {

    @Test
    public void readsPoolsMigrationAndCommunication() {
        GenericArch arch = new GenericArch();
        arch.readFromArchitectureAndProfileXML("examples/input/app");

        assertEquals(Arrays.asList("i7_a", "i7_b", "cuda_gpu_sm20_0"),
                arch.getPools().stream().map(Pool::getName).collect(Collectors.toList()));
        assertEquals(5, arch.nrOfProcs());
        assertEquals(Arrays.asList(0, 1, 2, 3), arch.getCPUCores());
        assertEquals(Arrays.asList(4), arch.getGPUCores());

        Pool cpu = arch.getPoolByName("i7_a");
        Pool gpu = arch.getPoolByName("cuda_gpu_sm20_0");
        // Migration details depend on direction: i7_a to the GPU gives {64, 3}, while the GPU back
        // to i7_a gives {64, 1}.
        assertArrayEquals(new int[] {64, 3}, arch.getMigrationDelayDetails(cpu, gpu));
        // The communication time is a double, so it is compared with a small tolerance.
        assertEquals(70.0, arch.getCommCalculator().getCommTime(new ProcessorPair(cpu, gpu), 100), 1e-9);
    }

    @Test
    public void processorIndexesAndMigrationRules() {
        GenericArch arch = new GenericArch();
        arch.readFromArchitectureAndProfileXML("examples/input/app");

        // Global index 3 lands in i7_b with local id 1, which puts i7_a at indexes 0 and 1 and
        // i7_b at 2 and 3; getProcessorIdTypeIndex maps the id back to 3.
        assertEquals("i7_b", arch.getPoolByProcessorId(3).getName());
        MappingProcessorIdType processor = arch.getMappingProcessorIdType(3);
        assertEquals("i7_b", processor.getPool());
        assertEquals(BigInteger.ONE, processor.getLocalId());
        assertEquals(Integer.valueOf(3), arch.getProcessorIdTypeIndex(processor));

        Pool gpu = arch.getPoolByName("cuda_gpu_sm20_0");
        // a cost of 0 counts as 1; a pair without an entry gives {1,1}
        assertArrayEquals(new int[] {64, 1}, arch.getMigrationDelayDetails(gpu, arch.getPoolByName("i7_a")));
        assertArrayEquals(new int[] {1, 1}, arch.getMigrationDelayDetails(arch.getPoolByName("i7_b"), gpu));

        GenericArch sample = new GenericArch();
        sample.sample1();
        assertEquals(4, sample.nrOfProcs());
        // sample1 builds four processors, none of them typed CPU, so the lookup is expected to
        // return an empty list rather than null.
        assertTrue(sample.getCoresByType("CPU").isEmpty());
    }
}
