/*
 * Builds SADFs from a converted SDF3 directory in stages. parseSDF3Files reads the information
 * file into SADFs that have no graphs yet, and into Library entries. Once an SADF's graphs are
 * filled, buildNodeList, buildCodeSize and buildSharingCount derive data for it. The node list
 * must be set on the SADF before the other two run, because they read getNodeList.
 */
package builder;

import data_structure.Library;

import hopes.cic.xml.CICAlgorithmType;
import hopes.cic.xml.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.app.SADF;
import model.app.SDFGraph;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Builds the SADFs listed in the information file of a converted SDF3 directory:
 * <pre>
 * &lt;information&gt;
 *   &lt;sadf name="app" type="sdf"&gt;&lt;mode name="A" file="app_A.xml"/&gt;&lt;/sadf&gt;
 *   &lt;library name="lib" caller="app_task"/&gt;
 * &lt;/information&gt;
 * </pre>
 */
public class Builder {

    /**
     * Adds a new SADF per sadf element, with its graph type and each mode's SDF3 file path in file
     * order, and a Library per library element, keyed by library name.
     */
    public void parseSDF3Files(String inputPath, String infoFile, Map<String, SADF> sadfgs, Map<String, ArrayList<Library>> libraries) {
        Document document;
        try {
            // inputPath is joined to file names with no separator, so it must end with one, as
            // examples/sdf3/ does.
            document = new SAXBuilder().build(new File(inputPath + infoFile));
        } catch (Exception e) {
            // Any load or parse failure becomes a RuntimeException that names the path.
            throw new RuntimeException("Error : cannot load " + inputPath + infoFile);
        }
        for (Element sadfElement : document.getRootElement().getChildren("sadf")) {
            SADF sadf = new SADF(sadfElement.getAttributeValue("name"));
            sadf.setGraphType(sadfElement.getAttributeValue("type"));
            for (Element modeElement : sadfElement.getChildren("mode")) {
                // Mode paths keep file order. A repeated mode name keeps its first position but
                // takes the later file.
                sadf.getFileInfo().put(modeElement.getAttributeValue("name"), inputPath + modeElement.getAttributeValue("file"));
            }
            // A second sadf element with the same name replaces the first one in sadfgs.
            sadfgs.put(sadf.getName(), sadf);
        }
        for (Element libraryElement : document.getRootElement().getChildren("library")) {
            Library library = new Library(libraryElement.getAttributeValue("name"), libraryElement.getAttributeValue("caller"));
            // Libraries with the same name collect in one list, in file order.
            libraries.computeIfAbsent(library.getName(), it -> new ArrayList<>()).add(library);
        }
    }

    /**
     * The distinct actor names over the mode graphs, in first-seen order.
     */
    public List<String> buildNodeList(SADF sadf) {
        List<String> nodeList = new ArrayList<>();
        for (SDFGraph graph : sadf.getGraphs()) {
            // Example: mode A with src, filter, loop1 and sink, and mode B with src, loop1 and
            // sink, give src, filter, loop1, sink.
            graph.getActorList().stream().map(it -> it.getActorName()).filter(it -> !nodeList.contains(it)).forEach(nodeList::add);
        }
        return nodeList;
    }

    /**
     * The total size in bytes of the source files that the nodes' tasks name, found in inputPath.
     */
    public long buildCodeSize(String inputPath, SADF sadf, CICAlgorithmType algorithm) {
        long codeSize = 0;
        for (TaskType task : algorithm.getTask()) {
            // Only tasks that are nodes and name a file are counted. A missing file adds 0, since
            // File.length returns 0 for it.
            if (sadf.getNodeList().contains(task.getName()) && task.getFile() != null)
                codeSize += new File(inputPath + task.getFile()).length();
        }
        return codeSize;
    }

    /**
     * For each node, the number of mode graphs that hold it.
     */
    public Map<String, Integer> buildSharingCount(SADF sadf) {
        Map<String, Integer> sharingCount = new LinkedHashMap<>();
        for (String node : sadf.getNodeList()) {
            // Counts the mode graphs that hold the node: src in modes A and B gives 2, and filter,
            // in A only, gives 1.
            sharingCount.put(node, (int) sadf.getGraphs().stream().filter(graph -> graph.isActorExists(node)).count());
        }
        return sharingCount;
    }
}
