/*
 * Stand-in for the ProgressConsumer of the maker's client framework, which no registry serves.
 */
package br.mp.mpf.pgr.util.progress;

public interface ProgressConsumer {

    void init(int minValue, int maxValue, int startValue);

    void step(int amount);
}
