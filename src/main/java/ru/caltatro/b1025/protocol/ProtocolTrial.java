/*
 * Records where a trial sits, as a block and an index within it, and which card it shows.
 */
package ru.caltatro.b1025.protocol;

public final class ProtocolTrial {
    public final int block;
    public final int indexInBlock;
    public final ProtocolCard card;

    ProtocolTrial(int block, int indexInBlock, ProtocolCard card) {
        this.block = block;
        this.indexInBlock = indexInBlock;
        this.card = card;
    }
}
