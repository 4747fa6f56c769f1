package com.welvinia.tokenenchant.random;

import java.util.Random;

/**
 * Static helpers that draw random numbers from common distributions.
 */
public final class Distributions {

	private static Random random;

	// whether there is a spare Gaussian for next call to gaussian()
	private static boolean hasSpare;
	/**
	 * Polar pair kept from the last gaussian() call, so its sine half can be returned next time.
	 */
	private static double radius;
	private static double theta;

	private Distributions() {
	}

	static {
		hasSpare = false;
		random = new Random();
	}

	public static void shuffle(double[] a) {
		int n = a.length;
		// length * Math.random() lies in [0, i+1), so j runs 0..i inclusive; i stops at 1 since a
		// single element needs no swap.
		for (int i = n - 1; i > 0; i--) {
			int length = i + 1;
			double random2 = length * Math.random();
			int j = (int) random2;
			double temp = a[i];
			a[i] = a[j];
			a[j] = temp;
		}
	}

	public static void shuffle(int[] a) {
		int n = a.length;
		for (int i = n - 1; i > 0; i--) {
			int j = (int) ((i + 1) * Math.random());
			int temp = a[i];
			a[i] = a[j];
			a[j] = temp;
		}
	}

	/**
	 * Holds 1..n, not 0..n-1; n = 3 gives an ordering of {1, 2, 3}.
	 */
	public static int[] permutation(int n) {
		int a[] = new int[n];
		for (int k = 0; k < n; k++) {
			a[k] = k + 1;
		}
		shuffle(a);
		return a;
	}

	// Returns a real number uniformly in [a, b).
	public static double uniform(double a, double b) {
		return a + random.nextDouble() * (b - a);
	}

	// Returns a real number uniformly in [a, b) in steps of 10^-precision of
	// the range; a negative precision counts as 0.
	public static double uniformWithPrecision(double a, double b, int precision) {
		if (precision < 0)
			precision = 0;
		// Result is a + k/m*(b-a) for k in 0..m-1; precision 1 with a=0, b=2 gives 0, 0.2, ...,
		// 1.8.
		int m = (int) Math.pow(10, precision);
		return a + ((double) (random.nextInt(m)) / m) * (b - a);
	}

	// Returns a real number drawn from a Gaussian distribution with mean 0
	// and stddev sigma.
	public static double gaussian(double sigma) {
		// use previous value
		if (hasSpare) {
			// Same radius and angle as the previous call, sine instead of cosine.
			hasSpare = false;
			return sigma * radius * Math.sin(theta);
		}

		// need to generate new values
		hasSpare = true;

		// r = sqrt( -2*ln(x) )
		radius = Math.sqrt(-2 * Math.log(1 - Math.random()));
		// theta = 2*PI*y
		theta = 2 * Math.PI * (Math.random());

		// 1 - Math.random() lies in (0, 1], so the log above never sees 0.
		return sigma * radius * Math.cos(theta);
	}

	// Returns a real number drawn from a gamma distribution with shape
	// parameter alpha, whose mean is alpha.
	public static double gamma(double alpha) {
		double a, b, u, v, w, x, y, q;

		// alpha > 1: rejection sampling
		if (alpha > 1) {
			a = Math.sqrt(2 * alpha - 1);
			for (;;) {
				// u lies in (0, 1] so v / u never divides by zero; x <= 0 is outside the support,
				// and w < -50 means acceptance is negligible.
				u = 1 - Math.random();
				v = 2 * Math.random() - 1;
				if (u * u + v * v > 1)
					continue;
				y = v / u;
				x = a * y + alpha - 1;
				if (x <= 0)
					continue;
				w = (alpha - 1) * Math.log(x / (alpha - 1)) - a * y;
				if (w < -50)
					continue;
				if (!(Math.random() > (1 + y * y) * Math.exp(w)))
					return x;
			}
		}

		// alpha <= 1: rejection sampling between a power and an exponential
		// envelope
		b = Math.E / (alpha + Math.E);
		// With chance b, x = U^(1/alpha) in [0, 1) is kept with chance e^-x; otherwise x = 1 - ln
		// U > 1 is kept with chance x^(alpha-1).
		do {
			if (Math.random() < b) {
				x = Math.pow(Math.random(), 1 / alpha);
				q = Math.exp(-x);
			} else {
				x = 1 - Math.log(Math.random());
				q = Math.pow(x, alpha - 1);
			}
		} while (Math.random() >= q);
		return x;
	}

	// Returns a real number drawn from a beta distribution, whose mean
	// is alpha/(alpha+beta).
	public static double beta(double alpha, double beta) {
		double x = gamma(alpha);
		return x / (x + gamma(beta));
	}

	// Returns a pseudo-random integer y drawn from a pseudo-Poisson
	// distribution,
	// whose expected value is lambda (shape parameter).
	public static int poisson(double lambda) {
		// Counts uniform factors until e^lambda * U falls to 1 or below, the same as multiplying
		// uniforms until below e^-lambda.
		double p = Math.exp(lambda) * Math.random();

		int i = 0;
		while (p > 1) {
			p *= Math.random();
			i++;
		}
		return i;
	}

	// Returns a random x drawn from a Weibull distribution with shape alpha
	// and scale 1.
	public static double weibull(double alpha) {
		return (Math.pow(-Math.log(1 - Math.random()), 1 / alpha));
	}

	// Returns a pseudo-random number x drawn from a pseudo-ChiSquared
	// distribution with r degrees of freedom.
	public static double chiSquare(double r) {
		return 2 * gamma(0.5 * r);
	}

	// Returns a pseudo-random number t drawn from a pseudo-Student t
	// distribution with r degrees of freedom.
	public static double studentT(double r) {
		double w = 0.0, u = 0.0, v;
		if (r <= 2) {
			return gaussian(1.0) / Math.sqrt(chiSquare(r) / r);
		} else if (r < 6) {
			boolean test = true;
			double y = 0.0;
			while (test) {
				u = Math.random();
				w = (u * u) / (r - 2);
				y = Math.log(1 - Math.random()) / (1 - r / 2);
				test = (w >= 1 || Math.exp(-w - y) > 1 - w) ? true : false;
			}
			return u / Math.sqrt((1 - 2 / r) * (1 - w));
		} else {
			int state = 0;
			for (;;)
				switch (state) {
				case 0:
					u = Math.random();
					state = 1;
					break;
				case 1:
					w = (u * u) / (r - 2);
					v = Math.log(1 - Math.random()) / (1 - r / 2);
					if (Math.exp(-w - v) > 1 - w)
						state = 0;
					else
						state = 2;
					break;
				case 2:
					return u / Math.sqrt((1 - 2 / r) * (1 - w));
				}
		}
	}

	// Returns a random x drawn from a F distribution with degrees of freedom
	// m and n.
	public static double fDistribution(double m, double n) {
		// Each chi-square divided by its own degrees of freedom, rearranged into one fraction.
		return (chiSquare(m) * n) / (chiSquare(n) * m);
	}

	// Returns a pseudo-random number x from a pseudo-logisticistic continuous
	// distribution.
	public static double logistic() {
		double u = Math.random();
		// u = 0 gives negative infinity.
		return Math.log(u / (1 - u));
	}

	// Returns the maximum of k + 1 uniform numbers in [0, 1).
	public static double maxOfUniforms(int k) {
		// U^(1/(k+1)) has CDF x^(k+1), that of a maximum of k+1 uniforms; k = 0 gives a plain
		// uniform.
		return Math.pow(Math.random(), 1.0 / (k + 1));
	}

	// Returns a random vector (x1,x2) having bivariate normal (Gaussian)
	// distribution
	// with mean 0, variance 1 and coefficient of correlation rho.
	public static double[] bivariateNormal(double rho) {
		double x = 0.0;
		double y = 0.0;
		double w = 0.0;
		double[] z = new double[2];
		boolean test = true;
		while (test) {
			x = 2 * Math.random() - 1;
			y = 2 * Math.random() - 1;
			w = x * x + y * y;
			// Keeps a point inside the unit disc and off the origin, so log(w) is finite.
			test = (w > 1 || w == 0) ? true : false;
		}
		w = -Math.log(w) / w;
		x *= Math.sqrt(w * (1 + rho));
		y *= Math.sqrt(w * (1 - rho));
		// Sum and difference of parts scaled by sqrt(1 + rho) and sqrt(1 - rho) have correlation
		// rho.
		z[0] = x + y;
		z[1] = x - y;
		return z;
	}

	// Returns a pseudo-random integer x from a pseudo-Binomial distribution
	// with mean n*p, via direct summation of Bernoulli variables.
	public static int binomial(int n, double p) {
		int x = 0;
		for (int i = 0; i < n; i++)
			if (Math.random() < p)
				x++;
		return x;
	}

	// Returns a random unit vector of dimension n with a uniformly
	// distributed direction.
	public static double[] randomDirection(int n) {
		double[] v = new double[n];
		double sum = 0.0;
		// The cube's accepted share shrinks as n grows, so larger n normalizes a Gaussian vector
		// instead.
		if (n < 5) {
			// rejection sampling from the cube for small dimensions
			do {
				sum = 0.0;
				for (int i = 0; i < n; i++) {
					v[i] = 2 * Math.random() - 1;
					sum += v[i] * v[i];
				}
			} while (sum > 1);
		} else {
			new Distributions();
			for (int i = 0; i < n; i++) {
				v[i] = gaussian(1.0);
				sum += v[i] * v[i];
			}
		}
		sum = Math.sqrt(sum);
		for (int i = 0; i < n; i++)
			v[i] /= sum;
		return v;
	}

	// Returns a pseudo-Exponentially distributed real number.
	public static double exponential(double mean) {
		return -mean * Math.log(1 - Math.random());

	}

	// Returns a pseudo-random integer x from a pseudo-Geometric distribution
	// with mean 1/p.
	public static double geometric(double p) {
		// Above 0.2 the loop averages under 5 draws; below, the inverse transform takes one draw;
		// both return at least 1.
		if (p > .2) {
			// use brute force
			int i = 1;
			while (Math.random() > p)
				i++;
			return i;
		} else {
			// use inverse transform method
			return Math.ceil(Math.log(1 - Math.random()) / Math.log(1 - p));
		}
	}

	// Returns a pseudo-Cauchy'd real number.
	public static double cauchy() {
		double x = 0.0;
		double y = 0.0;
		boolean test = true;
		while (test) {
			x = Math.random();
			y = 2 * Math.random() - 1;
			test = (x * x + y * y <= 1) ? false : true;
		}
		return y / x;
	}

	// Returns the difference of two uniform random numbers.
	public static double laplace() {
		return (Math.random() - Math.random());
	}

}
