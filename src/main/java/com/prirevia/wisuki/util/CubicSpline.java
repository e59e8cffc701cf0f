/*
 * Builds a natural cubic spline through evenly spaced samples and evaluates it between
 * neighbouring points.
 */
package com.prirevia.wisuki.util;

public class CubicSpline {
	private double[] y;
	private double[] y2;

	public CubicSpline(double y[])
	{
	    // calculate y''-table
	    this.y = y;
	    y2 = new double[y.length];
	    double[] u = new double[y.length];
	                
	    // Forward sweep of a tridiagonal system with 4 on its diagonal. The end second derivatives
	    // stay 0.
	    for (int i = 1; i < y.length - 1; i++)
	    {
	        y2[i] = -1d / (y2[i - 1] + 4);
	        u[i] = (6d * (y[i + 1] - 2d * y[i] + y[i - 1]) - u[i - 1]) / (y2[i - 1] + 4);
	    }
	                
	    for (int i = y.length - 2; i >= 0; i--)
	    {
	        y2[i] = y2[i] * y2[i + 1] + u[i];
	    }
	}

	/**
	 * x is the fraction from idx to idx + 1: x = 0 gives y[idx], x = 1 gives y[idx + 1]. An idx
	 * without a next point gives the last sample.
	 */
	public double interpolate(int idx, double x) {

	    try {
	        double result = y[idx + 1] * x;
	        result -= (x - 1) * x * ((x - 2) * y2[idx] - (x + 1) * y2[idx + 1]) / 6d;
	        result += y[idx];
	        result -= y[idx] * x;
	        return result;
	    }
	    catch (IndexOutOfBoundsException e)
	    {
	        return y[y.length - 1];
	    }
	}
}
