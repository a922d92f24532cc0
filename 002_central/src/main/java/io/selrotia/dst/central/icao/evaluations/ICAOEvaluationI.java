/*
 * Wraps each facial or image quality score in its own evaluator type, so that every score is
 * graded by the shared threshold logic of ICAOImageEvaluator. Each nested class only forwards its
 * constructor arguments. Seven of them pass the score unchanged. The other fifteen pass
 * MAXIMUM_EVALUATION_VALUE minus the score, so for those a higher raw score yields a lower graded
 * value. The thresholds are never inverted, so for the inverting classes they must be chosen on
 * the inverted scale.
 */
package io.selrotia.dst.central.icao.evaluations;

public interface ICAOEvaluationI {
    // ICAO Standard - Facial Features
    public static int MINIMUM_EVALUATION_VALUE = 0;
    /**
     * This is the pivot for inversion: a raw score of 30 is stored as 100 - 30 = 70.
     */
    public static int MAXIMUM_EVALUATION_VALUE = 100;

    // Eyes open
    public static class EyesOpenEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        /**
         * The raw score goes to the base class as it is, so a higher score is graded higher.
         */
        public EyesOpenEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    // Mouth open / no-teeth show
    public static class MouthOpenEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        /**
         * Thresholds are compared with the inverted score. Raw 80 becomes 20, and with thresholds
         * 30 and 60 that is below 30, so evaluate() returns BAD with value 20.
         */
        public MouthOpenEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Looking at camera or horizontal / vertical positioning
    public static class LookingAwayEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        /**
         * Same inversion as MouthOpenEvaluator: a raw score of 0 becomes 100 and is graded GOOD
         * whenever highThreshold is below 100.
         */
        public LookingAwayEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Background uniformity
    public static class BackgroundUniformityEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public BackgroundUniformityEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    // Grayscale Density
    public static class GrayscaleDensityEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public GrayscaleDensityEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    // Saturation
    public static class SaturationEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public SaturationEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    // Sharpness
    public static class SharpnessEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public SharpnessEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    public static class ContrastEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        /**
         * Passes the raw score through unchanged, like the other non-inverting evaluators.
         */
        public ContrastEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    // Resolution
    public static class ResolutionEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public ResolutionEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, value);
        }
    }

    // Motion blur
    public static class MotionBlurEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public MotionBlurEvaluator(int lowThreshold, int highThreshold, int value) {
            // The EvaluationResult carries the inverted value, not the raw score, so consumers see
            // 100 minus the measured value.
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Over-exposure effect
    public static class OverExposureEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public OverExposureEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Under-exposure effect
    public static class UnderExposureEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public UnderExposureEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Pixelation effect
    public static class PixelationEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public PixelationEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Occlusions
    public static class OcclusionEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public OcclusionEvaluator(int lowThreshold, int highThreshold, int value) {
            // A raw score above 100 turns negative after inversion and falls below any
            // non-negative lowThreshold, giving BAD.
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Face darkness
    public static class FaceDarknessEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public FaceDarknessEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Washed out
    public static class WashedOutEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public WashedOutEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Skin reflections / Pixelated / posterization
    public static class SkinReflectionEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public SkinReflectionEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Glasses Reflection
    public static class GlassesReflectionEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public GlassesReflectionEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Dark glasses
    public static class DarkGlassesEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public DarkGlassesEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Heavy-frame glasses
    public static class HeavyFrameGlassesEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public HeavyFrameGlassesEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Head-Coverings without covering face
    public static class HeadCoveringEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public HeadCoveringEvaluator(int lowThreshold, int highThreshold, int value) {
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }

    // Smile
    public static class SmileEvaluator extends ICAOImageEvaluator implements ICAOEvaluationI {
        public SmileEvaluator(int lowThreshold, int highThreshold, int value) {
            // Raw 100 becomes 0. That is BAD for any positive lowThreshold, and INTERMEDIATE when
            // lowThreshold is 0 and highThreshold is at least 0.
            super(lowThreshold, highThreshold, MAXIMUM_EVALUATION_VALUE - value);
        }
    }
}
