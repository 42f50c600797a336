/*
 * Provides static numeric helpers built from basic arithmetic: arc tangent, arcsine, arccosine,
 * natural log and exponential from series and rational approximations, rounding, squared-distance
 * checks, string-to-number parsing and a stable merge sort driven by an IComparator. atan2, asin
 * and acos are built on atan, which folds a positive argument into a small range in msatan before
 * applying the rational formula in mxatan. log splits off a power of two and sums a series in
 * logInt. exp multiplies by Math.E once per whole unit and sums a series in expInt for the
 * fraction. All members are static and hold no state beyond constants.
 */
package fendelor.util;

public class MathUtil { 
  
  /**
   * Ranges shorter than this are sorted in place in dest by insertion sort instead of being split
   * further.
   */
  private static final int INSERTIONSORT_THRESHOLD = 7;
  
  /**
   * Half of pi; atan of a very large argument approaches it.
   */
  static final double PIO2 = 1.5707963267948966;
  static final double nan = 0.0 / 0.0;
  
  /**
   * Coefficients of the numerator (p) and denominator (q) polynomials used by mxatan, both
   * evaluated in the square of the argument.
   */
  static final double p0 = 896.7859740366387;
  static final double p1 = 1780.406316433197;
  static final double p2 = 1153.029351540485;
  static final double p3 = 268.42548195503974;
  static final double p4 = 16.15364129822302;
  static final double q0 = 896.7859740366387;
  static final double q1 = 2079.33497444541;
  static final double q2 = 1666.7838148816338;
  static final double q3 = 536.2653740312153;
  static final double q4 = 58.95697050844462;

  // rational approximation of atan for the reduced argument range
  private static double mxatan(double arg) {
    // Computes arg * P(argsq) / Q(argsq) with both polynomials in Horner form, where Q has a
    // leading coefficient of one; it is only fed the reduced arguments from msatan.
    double argsq = arg * arg;
    double value = ((((p4 * argsq + p3) * argsq
		       + p2) * argsq + p1) * argsq + p0); 
    value /= ((((((argsq + q4) * argsq + q3) * argsq
		 + q2) * argsq + q1) * argsq + q0));
    return value * arg;
  }
  
  /**
   * Bounds that split a positive argument into three ranges in msatan.
   */
  static final double sq2m1 = 0.41421356237309503;
  static final double sq2p1 = 2.414213562373095;
  
  /**
   * Expects a non-negative argument. Small values go straight to mxatan, large ones use atan(x) =
   * pi/2 - atan(1/x), and the middle range uses atan(x) = pi/4 + atan((x-1)/(x+1)), so mxatan sees
   * a value of small magnitude. Example: arg 1 gives pi/4 + mxatan(0) = pi/4.
   */
  private static double msatan(double arg) { 
    return (arg < sq2m1
	    ? mxatan(arg)
	    : arg > sq2p1 
	    ? PIO2 - mxatan(1 / arg)
	    : PIO2 / 2 + mxatan((arg - 1) / (arg + 1)));
  }
  
  public static double atan(double arg) {
    // Uses atan(-x) = -atan(x) so msatan only sees non-negative values; zero and NaN take the
    // second branch.
    return (arg > 0) ? msatan(arg) :  -msatan(-arg);
  }
 	
  public static double atan2(double y, double x) {
    double result;
    
    // True when x is zero or too small to change y, where y / x would blow up; the answer is then
    // +pi/2 or -pi/2 by the sign of y, and both zero gives pi/2.
    if ((y + x) == y) {
      result = (y >= 0) ? PIO2 : -PIO2;
    } else {
      result = atan(y / x); // NaN if both infinite 
      
      // atan returns values within [-pi/2, pi/2], so for a negative x the result is shifted by pi
      // into the left half-plane. Example: y = 1, x = -1 gives atan(-1) = -pi/4, plus pi is 3pi/4;
      // y = -1, x = -1 gives pi/4, minus pi is -3pi/4.
      if (x < 0) {
	if (result <= 0) {
	  result += Math.PI; 
	} else {
	  result -= Math.PI; 
	}
      }
    }
    
    return result;
  }
  
  public static double asin(double arg) {
    // Works on the absolute value and restores the sign at the end, since asin is odd.
    int sign = 0;
    if (arg < 0) {
      arg = -arg;
      sign ++;
    }
    double temp;
    
    // Arguments outside [-1, 1] give NaN.
    if (arg > 1) {
      temp = Double.NaN;
    } else {
      double temp1 = Math.sqrt(1 - arg * arg);
      // Near 1 the cosine term temp1 goes to zero, so the complement pi/2 - atan(temp1 / arg) is
      // used instead of dividing by it. Example: arg = 1 gives temp1 = 0 and pi/2 - atan(0) =
      // pi/2.
      if (arg > 0.7) {
	temp = PIO2 - atan(temp1 / arg);
      } else {
	temp = atan(arg / temp1);
      }
      if (sign > 0) {
	temp = -temp;
      }
    }
    return temp;
  }

  static public double acos(double arg) {
    // Uses acos(x) = pi/2 - asin(x), with NaN outside [-1, 1].
    return
      arg > 1 || arg < -1
      ? Double.NaN
      : Math.PI / 2 - asin(arg);
  }
       
  public static int toInt(double v) {
    // Rounds halves upward: 2.5 has floor 2 and remainder 0.5, giving 3; -2.5 has floor -3 and
    // remainder 0.5, giving -2.
    double i = Math.floor(v);
    if (v - i >= 0.5) {
      return (int) Math.ceil(v);
    } else {
      return (int) i;
    }
  }
  
  public static int absInt(int v) {
    return v < 0 ? v * -1 : v;
  }
 
  public static int calcDis(int x1, int y1, int x2, int y2) {
    // Returns the squared distance, not the distance, capped at 2000000000 so it fits an int.
    // Example: (0,0) and (3,4) give 25.
    long xq = x1 - x2;
    long yq = y1 - y2;
    long ret = xq * xq + yq * yq;
    if (ret > 2000000000) {
      return 2000000000;
    }
    return (int) ret;
  }
  
  /**
   * check distance, return true if distance is not greater than maxDis
   * 
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param maxDis
   * @return boolean
   */
  public static boolean checkLowerDis(int x1, int y1, int x2, int y2, int maxDis) {
    // Compares squares to avoid a square root. Example: maxDis 5 against (0,0) and (3,4) gives 25
    // >= 25, so true.
    return (maxDis * maxDis) >= calcDis(x1, y1, x2, y2);
  }
  
  public static void transferEntries(VectorNS src, VectorNS dst) {
    // Copies only the first size() slots of the array from getAllElements, adding each to dst with
    // addElement in index order.
    int limit = src.size();
    Object[] o = src.getAllElements();
    for (int i = 0; i < limit; i++) {
      dst.addElement(o[i]);
    }
  }
  
  public static double parseDouble(String a) {
    // Splits at the first '.', parses the whole and fraction digits with Integer.parseInt, and
    // keeps at most nine fraction digits. l starts as the fraction length plus one for the dot and
    // ends as the count of digits kept. Example: "3.25" gives p = 1, l = 3, intPart 3, fraction
    // "25", l = 2, pw = 100, result 3.25; "1.05" gives 1 + 5/100.
    int p = a.indexOf('.');
    double result;
    if (p < 0) {
      result = Integer.parseInt(a);
    } else {
      int l = a.length() - p;
      String s = a.substring(0, p);
      double intPart = Integer.parseInt(s);
      if (l > 9) {
	s = a.substring(p + 1, p + 10);
	l = 9;
      } else {
	s = a.substring(p + 1);
	l--;
      }
      double fracPart = Integer.parseInt(s);
      int pw = 1;
      for (; l > 0; l--) {
	pw *= 10;
      }
      
      // the sign check also covers values like "-0.5"
      result = (intPart < 0 || a.charAt(0) == '-') 
	? intPart - (fracPart / pw)
	: intPart + (fracPart / pw);
    }
    
    return result;
  }
  
  public static float parseFloat(String a) {
    // Same steps as parseDouble, carried out in float arithmetic.
    int p = a.indexOf('.');
    float f;
    if (p < 0) {
      f = Integer.parseInt(a);
    } else {
      int l = a.length() - p;
      String s = a.substring(0, p);
      float intPart = Integer.parseInt(s);
      if (l > 9) {
	s = a.substring(p + 1, p + 10);
	l = 9;
      } else {
	s = a.substring(p + 1);
	l--;
      }
      float fracPart = Integer.parseInt(s);
      int pw = 1;
      for (; l > 0; l--) {
	pw *= 10;
      }
      
      // the sign check also covers values like "-0.5"
      f = (intPart < 0 || a.charAt(0) == '-') 
	? intPart - (fracPart / pw)
	: intPart + (fracPart / pw);
    }
    
    return f;
  }
  
  /**
   * Sorts all of src into dest; dest must be a separate array at least as long as src. The copy
   * gives both arrays the same elements, which the recursive sort needs because it swaps their
   * roles at each level; src is left as scratch.
   */
  public static void mergeSort(Object[] src,
		               Object[] dest,
			       IComparator comparator) {
    System.arraycopy(src, 0, dest, 0, src.length);
    mergeSort(src, dest, 0, src.length, 0, comparator);
  }
  
  /**
   * Sorts only the range from start to the end, leaving the first start elements in their original
   * order. A start past the end is clamped to the last index, so only a one-element range is
   * sorted and nothing moves.
   */
  public static void mergeSort(Object[] src,
		               Object[] dest,
		               int start,
			       IComparator comparator) {
    System.arraycopy(src, 0, dest, 0, src.length);
    if (start >= src.length) {
      start = src.length - 1;
    }
    for (int i = 0; i < start; i++) {
      dest[i] = src[i];
    }
    mergeSort(src, dest, start, src.length, 0, comparator);
  }

  /**
   * Sorts dest[low, high) using src as scratch; on entry both must hold the same elements in that
   * range. Each half is sorted by a call with the arrays swapped, which leaves the sorted halves
   * in src, then they are merged back into dest. off is zero from both public callers, so the
   * shifted indices equal the unshifted ones.
   */
  private static void mergeSort(Object[] src,
		                Object[] dest,
		                int low,
		                int high,
		                int off,
                                IComparator comparator) {
    int length = high - low;
    // Insertion sort on smallest arrays
    if (length < INSERTIONSORT_THRESHOLD) {
      for (int i=low; i<high; i++)
	for (int j=i; j>low && (comparator.compare(dest[j-1], dest[j])>0); j--)
	  swap(dest, j, j-1);
      return;
    }

    // Recursively sort halves of dest into src
    int destLow  = low;
    int destHigh = high;
    low  += off;
    high += off;
    int mid = (low + high) >>> 1;
    mergeSort(dest, src, low, mid, -off, comparator);
    mergeSort(dest, src, mid, high, -off, comparator);

    // Merge sorted halves (now in src) into dest
    for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
      // Takes from the left half on ties (<= 0), so equal elements keep their order; once one half
      // runs out the other is copied.
      if (q >= high || p < mid && (comparator.compare(src[p], src[q])) <= 0) {
        dest[i] = src[p++];
      } else {
	dest[i] = src[q++];
      }
    }
  }

  /**
   * Swaps x[a] with x[b].
   */
  private static void swap(Object[] x, int a, int b) {
    Object t = x[a];
    x[a] = x[b];
    x[b] = t;
  }
  
  public static double log(double x) {
    // Splits x into pm = 2^m and x / pm, which lies in [1, 2); the first term accounts for pm.
    // log(10) uses m = 3, pm = 8 and logInt(1.25). For 0 < x < 1, where the series would stray,
    // the result is -log(1 / x).
    if (x > 0 && x < 1) {
      return -log(1 / x);
    }
    int m = findBiggestBitSet((long) x);
    long pm = 1L << m;
    return m * 2 * 0.346573590279973 + logInt(x / pm);
  }
  
  /**
   * Returns the index of the highest set bit of a positive x by shifting right until it reaches
   * zero: 8 shifts to 4, 2, 1, 0 and returns 3. Values above 2000000000 get up to 64 shifts
   * instead of 32.
   */
  private static int findBiggestBitSet(long x) {
    int limit = 32;
    int i = 0;
    if (x > 2000000000) {
      limit = 64;
    }
    for (; i < limit; i++) {
      x >>= 1L;
      if (x == 0) {
        return i;
      }
    }
    return 1;
  }
  
  // series expansion of ln(x) using (x - 1) / (x + 1)
  private static double logInt(double x) {
    // Sums 2 * (z + z^3/3 + z^5/5 + ...) with z = (x-1)/(x+1): the first term plus eight more odd
    // powers up to z^17. For x in [1, 2), z lies in [0, 1/3), where the terms shrink fast.
    double xq = (x - 1.0) / (1.0 + x);
    double px = xq;

    double ret = xq * 2.0;
    for (int k = 0; k < 8; k++) {
      px *= (xq * xq);
      ret += (2.0 / (2.0 * (k + 1) + 1.0) * px);
    }
    return ret;
  }

  public static double exp(double x) {
    boolean invert = false;

    // Negative input uses exp(-x) = 1 / exp(x).
    if (x < 0) {
      x *= -1;
      invert = true;
    }
    
    // Larger x requests more series terms; expInt runs ten times this count.
    int glieder_count = 10; 
    if (x > 1000) {
      glieder_count = 21;
    } else if (x > 100) {
      glieder_count = 18;
    } else if (x > 10) {
      glieder_count = 15;
    }
  
    double ret = 1.0;
    // Splits x into its whole part, handled by multiplying by e that many times, and a fraction in
    // [0, 1) for the series. Example: x = 2.5 gives e * e * expInt(0.5, 10).
    int exp = (int) x;
    for (int i = 0; i < exp; i++) {
      ret *= Math.E;
    }

    return invert 
      ? 1 / (ret * expInt(x - exp, glieder_count))
      : ret * expInt(x - exp, glieder_count);
  }
  
  public static double expInt(double x, int glieder_count) {
    double px = 1.0;
    double nf = 1.0;
    double ret = 0.0;
    // Adds x^n / n! for n from 0 up to glieder_count * 10 - 1, keeping the running power px and
    // factorial nf; at n = 0 the multiply is skipped so 0! stays 1.
    for (int n = 0; n < glieder_count * 10; n++) {
      if (n != 0) {
        nf *= n;
      }
      ret += px / nf;
      px *= x;
    }
    
    return ret;
  }
}
