// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml.handler;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.CICConfigurationType;
import hopes.cic.xml.CICTypeLoader;

public class CICConfigurationXMLHandler {
    private CICConfigurationType configuration;

    public void loadXMLfileToHandler(String fileName) throws CICXMLException {
        configuration = new CICTypeLoader<>(CICConfigurationType.class).loadResource(fileName);
    }
}
