// Stand-in for an AppLovin MAX reward: handed to onUserRewarded; the code reads nothing of it.
package com.applovin.mediation;

public class MaxReward {
}
