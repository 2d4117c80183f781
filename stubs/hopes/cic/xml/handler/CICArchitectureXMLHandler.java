// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml.handler;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.CICArchitectureType;
import hopes.cic.xml.CICArchitectureTypeLoader;

public class CICArchitectureXMLHandler {
    private CICArchitectureType architecture;

    public void loadXMLfileToHandler(String fileName) throws CICXMLException {
        architecture = new CICArchitectureTypeLoader().loadResource(fileName);
    }
}
