/*
 * Declares an empty class with no members, state or behavior.
 */
package app.mitenix.secure

class PomoshAndroidInternetProofResultExternalSyntheticBackport0
