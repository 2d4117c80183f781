/*
 * Lists the suffixes of the generated files. Base name app with the ALGORITHM suffix gives
 * app_algorithm.xml.
 */
package model.app;

/**
 * The task graph files generated for one base file name, each named base name + suffix.
 */
public enum CICXMLGenFile {
    ALGORITHM("_algorithm.xml"),
    ARCHITECTURE("_architecture.xml"),
    MAPPING("_mapping.xml"),
    CONFIGURATION("_configuration.xml"),
    PROFILE("_profile.xml");

    private final String fileSuffix;

    CICXMLGenFile(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }
}
