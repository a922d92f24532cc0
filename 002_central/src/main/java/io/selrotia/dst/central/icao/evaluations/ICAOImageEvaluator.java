/*
 * Grades one stored score against a low and a high threshold into BAD, INTERMEDIATE or GOOD;
 * subclasses only choose which score is stored.
 */
package io.selrotia.dst.central.icao.evaluations;

import io.selrotia.dst.commons.dto.kafka.EvaluationResult;

public abstract class ICAOImageEvaluator {
    protected final int lowThreshold;
    protected final int highThreshold;
    protected final int value;
    public ICAOImageEvaluator(int lowThreshold, int highThreshold, int value) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.value = value;
    }

    public EvaluationResult evaluate() {
        // Both bounds fall in the middle band: with thresholds 40 and 70, 39 is BAD, 40 and 70 are
        // INTERMEDIATE, and 71 is GOOD.
        if (this.value < lowThreshold) {
            return new EvaluationResult(EvaluationResult.Quality.BAD, value);
        }
        else if (this.value <= highThreshold) {
            return new EvaluationResult(EvaluationResult.Quality.INTERMEDIATE, value);
        }
        return new EvaluationResult(EvaluationResult.Quality.GOOD, value);
    }

}
