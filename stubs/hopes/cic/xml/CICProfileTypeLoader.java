// Stand-in for the task graph XML model, written from the project's calls.
package hopes.cic.xml;

public class CICProfileTypeLoader extends CICTypeLoader<CICProfileType> {
    public CICProfileTypeLoader() {
        super(CICProfileType.class);
    }
}
