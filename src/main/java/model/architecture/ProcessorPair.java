/*
 * Serves as a hash key for per-pair tables such as the communication equations. Order matters, so
 * (a, b) and (b, a) differ, and Pool identity decides equality.
 */
package model.architecture;

import java.util.Objects;

/**
 * Source and destination pool of a migration or a communication; pairs of the same pools are equal.
 */
public class ProcessorPair {
    private Pool src;
    private Pool dst;

    public ProcessorPair(Pool src, Pool dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProcessorPair))
            return false;
        ProcessorPair other = (ProcessorPair) obj;
        // Null pools are allowed, and two null pools match each other.
        return Objects.equals(src, other.src) && Objects.equals(dst, other.dst);
    }

    @Override
    public int hashCode() {
        return Objects.hash(src, dst);
    }

    @Override
    public String toString() {
        return src + "->" + dst;
    }
}
