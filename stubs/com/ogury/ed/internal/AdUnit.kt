// Stand-in for the Ogury SDK's internal AdUnit: a plain class the overlay holder keeps.
package com.ogury.ed.internal

class AdUnit
