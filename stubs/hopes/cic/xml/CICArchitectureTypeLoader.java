// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml;

public class CICArchitectureTypeLoader extends CICTypeLoader<CICArchitectureType> {
    public CICArchitectureTypeLoader() {
        super(CICArchitectureType.class);
    }
}
