/*
 * Five card kinds; each per-card metrics record carries one of them.
 */
package ru.caltatro.b1025.protocol;

public enum ProtocolCard { CIRCLE, SQUARE, TRIANGLE, STAR, WAVE }
