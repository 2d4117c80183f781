// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml;

import hopes.cic.exception.CICXMLException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.File;

/**
 * Loads one task graph file with JAXB and hands back its root, which must be of the given type.
 */
public class CICTypeLoader<T> {
    /** made on the first load, then shared by every loader */
    private static JAXBContext context;

    private final Class<T> rootType;

    public CICTypeLoader(Class<T> rootType) {
        this.rootType = rootType;
    }

    public T loadResource(String fileName) throws CICXMLException {
        Object root;
        try {
            if (context == null)
                context = JAXBContext.newInstance(ObjectFactory.class);
            root = context.createUnmarshaller().unmarshal(new File(fileName));
        } catch (JAXBException | IllegalArgumentException e) {
            // JAXB reports a missing file as an IllegalArgumentException
            throw new CICXMLException("Error : cannot read " + fileName, e);
        }
        if (root instanceof JAXBElement && rootType.isInstance(((JAXBElement<?>) root).getValue())) {
            return rootType.cast(((JAXBElement<?>) root).getValue());
        }
        throw new CICXMLException("Error : " + fileName + " is not a " + rootType.getSimpleName(), null);
    }
}
