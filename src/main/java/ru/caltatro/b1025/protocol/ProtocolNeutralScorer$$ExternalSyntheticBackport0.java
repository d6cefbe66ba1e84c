/*
 * Declares an empty public final class with no fields or methods.
 */
package ru.caltatro.b1025.protocol;

public final class ProtocolNeutralScorer$$ExternalSyntheticBackport0 {}
