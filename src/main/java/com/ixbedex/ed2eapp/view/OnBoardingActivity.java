/*
 * Declares a class with no fields, methods or supertype beyond Object.
 */
package com.ixbedex.ed2eapp.view;

public class OnBoardingActivity {
}
