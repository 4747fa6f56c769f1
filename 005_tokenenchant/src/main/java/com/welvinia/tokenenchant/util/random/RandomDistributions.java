/*
 * Static samplers for common probability distributions. Most use Math.random; only uniformRounded
 * uses the shared Random. The composite samplers are built on the basic ones: beta and chiSquare
 * draw from gamma, fisherF from chiSquare, studentT from gaussian and chiSquare, and onSphere from
 * gaussian. gaussian keeps its last radius and angle in static fields, so every other call returns
 * the sine half of the previous pair. Many methods also read the static trace array: while it is
 * null, as the static block leaves it, they take their normal sampling path, and when it is
 * non-null they branch or exit early.
 */
package com.welvinia.tokenenchant.util.random;

import com.welvinia.tokenenchant.remap.CacheHolder;

import java.util.Random;

public final class RandomDistributions
{
    /**
     * Only uniformRounded draws from this generator.
     */
    private static Random random = new Random();
    /**
     * When true, radius and angle hold a Box–Muller pair whose sine half has not yet been
     * returned.
     */
    private static boolean hasSpare = false;
    private static double radius;
    private static double angle;
    private static CacheHolder[] trace;
    
    private RandomDistributions() {
    }
    
    /**
     * Fisher–Yates shuffle from the last index down, swapping slot i with a random index in 0..i.
     * A non-null trace stops it after the first swap, and arrays of length 0 or 1 are left
     * unchanged.
     */
    public static void shuffle(final double[] array) {
        final CacheHolder[] trace = getTrace();
        for (int i = array.length - 1; i > 0; --i) {
            // (i + 1) * Math.random() lies in [0, i + 1), so the cast yields 0..i; for example, i
            // = 3 picks 0, 1, 2 or 3.
            final int n = (int)((i + 1) * Math.random());
            final double n2 = array[i];
            array[i] = array[n];
            array[n] = n2;
            if (trace != null) {
                break;
            }
        }
    }
    
    public static void shuffle(final int[] array) {
        final int length = array.length;
        final CacheHolder[] trace = getTrace();
        for (int i = length - 1; i > 0; --i) {
            final int n = (int)((i + 1) * Math.random());
            final int n2 = array[i];
            array[i] = array[n];
            array[n] = n2;
            if (trace != null) {
                break;
            }
        }
    }
    
    /**
     * Fills the values 1..n, not 0..n-1, and then shuffles them, so n = 3 gives some ordering of
     * 1, 2, 3. With a non-null trace it returns after writing only the first slot.
     */
    public static int[] permutation(final int n) {
        final CacheHolder[] trace = getTrace();
        final int[] array = new int[n];
        for (int i = 0; i < n; ++i) {
            array[i] = i + 1;
            if (trace != null) {
                return array;
            }
        }
        shuffle(array);
        return array;
    }
    
    /**
     * With one decimal digit, the result is one of ten evenly spaced points n + k/10·(n2 − n) for
     * k = 0..9.
     */
    public static double uniform(final double n, final double n2) {
        return uniformRounded(n, n2, 1);
    }
    
    /**
     * n3 is the number of decimal digits: nextInt(10^n3)/10^n3 is a fraction in [0, 1) that is
     * then scaled into [n, n2). For example, n = 0, n2 = 5 and n3 = 2 with a draw of 37 give
     * 0.37·5 = 1.85. A negative n3 becomes 0, so pow is 1 and the result is always n.
     */
    public static double uniformRounded(final double n, final double n2, final int n3) {
        final CacheHolder[] trace = getTrace();
        int pow = n3;
        if (trace == null) {
            if (n3 < 0) {
                pow = 0;
            }
            pow = (int)Math.pow(10.0, pow);
        }
        return n + (double)random.nextInt(pow) / pow * (n2 - n);
    }
    
    /**
     * Box–Muller transform scaled by n as the standard deviation. A fresh call draws radius
     * sqrt(−2 ln U) and angle 2πV, stores them and returns the cosine half; the next call returns
     * the sine half and clears hasSpare.
     */
    public static double gaussian(final double n) {
        final CacheHolder[] trace = getTrace();
        boolean spare = hasSpare;
        if (trace == null) {
            if (spare) {
                hasSpare = false;
                return n * radius * Math.sin(angle);
            }
            spare = true;
        }
        hasSpare = spare;
        // 1 − Math.random() lies in (0, 1], so the logarithm stays finite.
        radius = Math.sqrt(-2.0 * Math.log(1.0 - Math.random()));
        angle = 6.283185307179586 * Math.random();
        return n * radius * Math.cos(angle);
    }
    
    /**
     * A shape n > 1 uses rejection from a proposal centred at n − 1 and scaled by sqrt(2n − 1). A
     * shape n ≤ 1 leaves accepted false and enters the second loop, where threshold = e/(e + n)
     * chooses between two proposals.
     */
    public static double gamma(final double n) {
        final CacheHolder[] trace = getTrace();
        double result = 0.0;
        double threshold;
        boolean accepted;
        if (trace != null) {
            threshold = n / 1.0;
            accepted = false;
        }
        else if (n > 1.0) {
            threshold = Math.sqrt(2.0 * n - 1.0);
            while (true) {
                final double u = 1.0 - Math.random();
                final double v = 2.0 * Math.random() - 1.0;
                // Keeps only points inside the unit half-disk (u > 0), so v/u is the tangent of a
                // uniform angle.
                if (u * u + v * v > 1.0) {
                    continue;
                }
                final double ratio = v / u;
                result = threshold * ratio + n - 1.0;
                // A gamma variate must be positive, so proposals at or below zero are redrawn.
                if (result <= 0.0) {
                    continue;
                }
                final double exponent = (n - 1.0) * Math.log(result / (n - 1.0)) - threshold * ratio;
                // exp(−50) is about 1.9e-22, so such proposals are dropped as practically never
                // accepted, without calling exp.
                if (exponent < -50.0) {
                    continue;
                }
                if (!(Math.random() > (1.0 + ratio * ratio) * Math.exp(exponent))) {
                    break;
                }
            }
            accepted = true;
        }
        else {
            threshold = 2.718281828459045 / (n + 2.718281828459045);
            accepted = false;
        }
        // Once a proposal is accepted the result is returned; if CacheHolder.isStale() reports
        // true, it first installs a four-slot trace, which moves the other methods onto their
        // trace paths.
        while (true) {
            double bound;
            if (accepted) {
                if (trace == null) {
                    if (CacheHolder.isStale()) {
                        setTrace(new CacheHolder[4]);
                    }
                    return result;
                }
                result = 1.0 - Math.log(Math.random());
                bound = Math.pow(result, n - 1.0);
            }
            else if (Math.random() < threshold) {
                result = Math.pow(Math.random(), 1.0 / n);
                bound = Math.exp(-result);
                if (trace != null) {
                    result = 1.0 - Math.log(Math.random());
                    bound = Math.pow(result, n - 1.0);
                }
            }
            else {
                result = 1.0 - Math.log(Math.random());
                bound = Math.pow(result, n - 1.0);
            }
            accepted = !(Math.random() >= bound);
        }
    }
    
    /**
     * Beta variate as X/(X + Y), where X and Y are gamma draws with the two shapes; the parameters
     * are reused to hold the draws.
     */
    public static double beta(double gamma, double n) {
        gamma = gamma(gamma);
        n = gamma(n);
        return gamma / (gamma + n);
    }
    
    /**
     * Starts from e^λ·U and keeps multiplying by uniforms, counting factors until the product is ≤
     * 1. This is the same as counting until a product of uniforms falls below e^−λ. For λ = 0 the
     * start is already ≤ 1, so it returns 0.
     */
    public static int poisson(double random) {
        final CacheHolder[] trace = getTrace();
        int n = 0;
        random = Math.exp(random) * Math.random();
        while (random > 1.0) {
            random *= Math.random();
            ++n;
            if (trace != null) {
                break;
            }
        }
        return n;
    }
    
    /**
     * Inverse-CDF draw with scale 1 and shape n.
     */
    public static double weibull(final double n) {
        return Math.pow(-Math.log(1.0 - Math.random()), 1.0 / n);
    }
    
    /**
     * A chi-square with n degrees of freedom is twice a gamma of shape n/2.
     */
    public static double chiSquare(final double n) {
        return 2.0 * gamma(0.5 * n);
    }
    
    /**
     * For n ≤ 2 (no trace) it returns Z / sqrt(χ²/n). Otherwise it draws x = U, sets n4 = x²/(n −
     * 2), accepts when exp(−n4 − ln(1 − U')/(1 − n/2)) ≤ 1 − n4, and returns x / sqrt((1 − 2/n)(1
     * − n4)). For n < 6 the do-while does this rejection; for larger n the switch does it, with
     * state 0 drawing x, state 1 testing and state 2 returning.
     */
    public static double studentT(final double n) {
        final CacheHolder[] trace = getTrace();
        double n3 = 0.0;
        double random = 0.0;
        double n4 = 0.0;
        final boolean small;
        if (trace == null) {
            if (n <= 2.0) {
                return gaussian(1.0) / Math.sqrt(chiSquare(n) / n);
            }
            small = n < 6.0;
        }
        else {
            small = n < 2.0;
        }
        int n2;
        if (small) {
            double n5;
            do {
                random = Math.random();
                n4 = random * random / (n - 2.0);
                n5 = Math.log(1.0 - Math.random()) / (1.0 - 0.5 * n);
            } while (n4 >= 1.0 || Math.exp(-n4 - n5) > 1.0 - n4);
            n2 = 2;
        }
        else {
            n2 = 0;
        }
        while (true) {
            double value;
            switch (n2) {
                case 0: {
                    n3 = Math.random();
                    n2 = 1;
                    continue;
                }
                case 1: {
                    random = n3;
                    n4 = random * random / (n - 2.0);
                    value = Math.exp(-n4 - Math.log(1.0 - Math.random()) / (1.0 - 0.5 * n));
                    break;
                }
                default: {
                    value = random / Math.sqrt((1.0 - 2.0 / n) * (1.0 - n4));
                    if (trace == null) {
                        return value;
                    }
                    break;
                }
            }
            // A failed test sends the switch back to state 0 for a new draw, and a passed test
            // moves it to state 2.
            if (value > 1.0 - n4) {
                n2 = 0;
            }
            else {
                n2 = 2;
            }
        }
    }
    
    /**
     * (χ²(n)/n) / (χ²(n2)/n2), rearranged to use a single division.
     */
    public static double fisherF(final double n, final double n2) {
        return n2 * chiSquare(n) / (n * chiSquare(n2));
    }
    
    /**
     * Inverse CDF of the standard logistic; a draw of exactly 0 gives −Infinity.
     */
    public static double logistic() {
        final double random = Math.random();
        return Math.log(random / (1.0 - random));
    }
    
    /**
     * U^(1/(n+1)) has density (n+1)x^n on [0, 1]; for n = 1 it is sqrt(U), with density 2x.
     */
    public static double powerSample(final int n) {
        return Math.pow(Math.random(), 1.0 / (n + 1));
    }
    
    /**
     * Polar method: with s = x² + y² in the unit disk, x·sqrt(−ln s/s) and y·sqrt(−ln s/s) are
     * independent normals of variance 1/2. Scaling them by sqrt(1 + ρ) and sqrt(1 − ρ) and
     * returning their sum and difference gives two standard normals with correlation ρ = n. A
     * value of s = 0 skips the inner loop and redraws.
     */
    public static double[] bivariateNormal(final double n) {
        final CacheHolder[] trace = getTrace();
        final double[] array = new double[2];
        while (true) {
            double n2 = 2.0 * Math.random() - 1.0;
            final double n3 = 2.0 * Math.random() - 1.0;
            double n4 = n2 * n2 + n3 * n3;
            if (n4 > 1.0) {
                continue;
            }
            double n5 = n4;
            while (n5 != 0.0) {
                n4 = -Math.log(n4) / n4;
                n2 = Math.sqrt((1.0 + n) * n4) * n2;
                n5 = Math.sqrt((1.0 - n) * n4) * n3;
                if (trace == null) {
                    array[0] = n2 + n5;
                    array[1] = n2 - n5;
                    if (trace == null) {
                        return array;
                    }
                    CacheHolder.setValid(CacheHolder.isValid());
                    return array;
                }
            }
        }
    }
    
    /**
     * Counts how many of n uniforms fall strictly below p, so n ≤ 0 gives 0. With a non-null trace
     * it returns the first comparison result of −1, 0 or 1 instead of a count.
     */
    public static int binomial(final int n, final double n2) {
        int n3 = 0;
        final CacheHolder[] trace = getTrace();
        for (int i = 0; i < n; ++i) {
            final double sample = Math.random();
            final int cmp = sample < n2 ? -1 : (sample == n2 ? 0 : 1);
            if (trace != null) {
                return cmp;
            }
            if (Integer.signum(cmp) < 0) {
                ++n3;
            }
            if (trace != null) {
                break;
            }
        }
        return n3;
    }
    
    /**
     * Returns a uniform direction in n dimensions. For n ≥ 5 it normalizes n Gaussian draws; for
     * smaller n it samples the cube [−1, 1)^n, redraws until the point lies inside the unit ball,
     * and then normalizes.
     */
    public static double[] onSphere(final int n) {
        final double[] array = new double[n];
        final CacheHolder[] trace = getTrace();
        double n3 = 0.0;
        if (trace == null && n >= 5) {
            new RandomDistributions();
            for (int i = 0; i < n; ++i) {
                array[i] = gaussian(1.0);
                n3 += array[i] * array[i];
            }
        }
        else {
            // with a trace set nothing is sampled
            int start = trace != null ? n : 0;
            while (true) {
                for (int i = start; i < n; ++i) {
                    array[i] = 2.0 * Math.random() - 1.0;
                    n3 += array[i] * array[i];
                }
                if (!(n3 > 1.0)) {
                    break;
                }
                start = 0;
                n3 = 0.0;
            }
        }
        n3 = Math.sqrt(n3);
        for (int i = 0; i < n; ++i) {
            if (trace != null) {
                return array;
            }
            array[i] /= n3;
        }
        return array;
    }
    
    /**
     * Exponential with mean n; 1 − U lies in (0, 1], so the logarithm is finite.
     */
    public static double exponential(final double n) {
        return n * -Math.log(1.0 - Math.random());
    }
    
    /**
     * Counts trials up to and including the first success with probability n. For n > 0.2 it
     * counts Bernoulli trials directly, expecting at most 5. Smaller n uses inversion: for n = 0.1
     * and U = 0.5, ln 0.5 / ln 0.9 ≈ 6.58, which rounds up to 7. With a trace set it returns
     * ceil(n / 0.2).
     */
    public static double geometric(final double n) {
        final CacheHolder[] trace = getTrace();
        double n2 = n;
        double n3 = 0.2;
        if (trace == null) {
            if (n > 0.2) {
                int count = 1;
                while (Math.random() > n) {
                    ++count;
                }
                return count;
            }
            n2 = Math.log(1.0 - Math.random());
            n3 = Math.log(1.0 - n);
        }
        return Math.ceil(n2 / n3);
    }
    
    /**
     * Returns y/x for a point uniform in the right unit half-disk, which is the tangent of a
     * uniform angle; the outer loop redraws points that fall outside the disk.
     */
    public static double cauchy() {
        final CacheHolder[] trace = getTrace();
        while (true) {
            final double n = Math.random();
            final double n2 = 2.0 * Math.random() - 1.0;
            while (n * n + n2 * n2 <= 1.0) {
                if (trace == null) {
                    return n2 / n;
                }
            }
        }
    }
    
    /**
     * U1 − U2 has a triangular density on (−1, 1) that peaks at 0.
     */
    public static double laplace() {
        final double random = Math.random();
        final double random2 = Math.random();
        return random - random2;
    }
    
    /**
     * Every method that reads trace changes its path once this is non-null, and gamma can set it
     * itself.
     */
    public static void setTrace(final CacheHolder[] trace) {
        RandomDistributions.trace = trace;
    }
    
    public static CacheHolder[] getTrace() {
        return RandomDistributions.trace;
    }
    
    static {
        setTrace(null);
    }
}
