// Stand-in for the sign-in library's WelcomeImagePhoto: sign-in services are not rebuilt here.
package com.solrotix.onboarding.espnonboarding;

public class WelcomeImagePhoto {
}
