/*
 * Pools compare by identity, since equals is not overridden, and print as their name. poolSize
 * counts processors and grows by one per incrementPoolSize call.
 */
package model.architecture;

/**
 * A group of identical processors: an architecture element of a processor type, or a pool made by
 * GenericArch.addPool, which has no subcategory.
 */
public class Pool {
    private String name;
    private String type;
    private String subCategory;
    private int poolSize;
    private boolean DP;

    public Pool(String name, String type, String subCategory, int poolSize) {
        this.name = name;
        this.type = type;
        this.subCategory = subCategory;
        this.poolSize = poolSize;
    }

    /**
     * Starts with an empty subcategory and size 0, so the caller adds processors one at a time
     * through incrementPoolSize.
     */
    public Pool(String name, String type, boolean DP) {
        this(name, type, "", 0);
        this.DP = DP;
    }

    public String getName() {
        return name;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void incrementPoolSize() {
        poolSize++;
    }

    public String getSubCategory() {
        return subCategory;
    }

    @Override
    public String toString() {
        return name;
    }
}
