/*
 * Stand-in for the ad service's request (the ad service is not rebuilt): a request carries
 * nothing here.
 */
package com.google.ads;

public class AdRequest {
}
