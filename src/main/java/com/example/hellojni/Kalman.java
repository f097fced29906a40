/*
 * One-dimensional Kalman filter that assumes a constant state. init sets the noise terms, error
 * covariance and starting estimate, and each update blends one measurement into the estimate.
 */
package com.example.hellojni;

public class Kalman {
	public void init(double q, double r, double p, double initial_value) {
		state_q = q; // process noise covariance - q
		state_r = r; // measurement noise covariance
		state_p = p; // estimation error covariance
		state_x = initial_value;
		initialized = true;
	}
	
	/**
	 * With q 1/16, r 2 and p 1.38, p1 is 1.4425 and the gain is about 0.419. The estimate moves
	 * about 42% toward the measurement, and p drops to about 0.838.
	 */
	public void update(double in) {
		double state_p1 = state_p+state_q;
		state_k = state_p1/(state_p1 + state_r);
		state_x += state_k * (in - state_x); // corrected state estimate
		state_p = (1 - state_k) * state_p1; // updated error covariance
	}
	
   double state_q;
   double state_r;
   double state_p;
   double state_k;
   double state_x;
   boolean initialized = false;
}
