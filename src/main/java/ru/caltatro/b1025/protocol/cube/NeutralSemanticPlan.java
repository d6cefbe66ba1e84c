/*
 * Holds an immutable, validated list of plan items, each tied to a round, cube, pair and concept
 * reference. The constructor checks the inputs and fixes a SHA-256 digest over a length-prefixed
 * canonical encoding, so every accessor returns that same checked state.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Validated two-round semantic item plan with a canonical SHA-256 digest. */
public final class NeutralSemanticPlan {
    static final String SCHEMA_ID="b1025.protocol.semantic-plan";
    static final int SCHEMA_VERSION=2;
    public String schemaId(){return SCHEMA_ID;}public int schemaVersion(){return SCHEMA_VERSION;}
    /**
     * Returns the fixed value 60, whatever items the plan holds.
     */
    public int conceptCount(){return 60;}
    public int stimulusCount(){return items.size();}private final String coreHash,seedCommitment,digest;
    private final List<String>cubeIds;private final List<Item>items;
    static final class Item{final int sequence,round;final String cubeId,pairId,conceptRef;
        Item(int s,int r,String c,String p,String k){sequence=s;round=r;cubeId=c;pairId=p;conceptRef=k;}}
    NeutralSemanticPlan(String core,String commitment,List<String>cubes,List<Item>items){
        // The core hash and seed commitment must be 64 lowercase hex characters, one to three cube
        // ids are allowed, and the item list must not be empty.
        if(core==null||!core.matches("[0-9a-f]{64}")||commitment==null||
                !commitment.matches("[0-9a-f]{64}")||
                cubes==null||cubes.isEmpty()||cubes.size()>3||items==null||items.isEmpty())
            throw new IllegalArgumentException("invalid neutral semantic plan");
        coreHash=core;seedCommitment=commitment;this.cubeIds=Collections.unmodifiableList(new ArrayList<>(cubes));
        for(int i=0;i<items.size();i++){Item item=items.get(i);
            // Each item's sequence must equal its index, so items run contiguously from 0; its
            // round must be 1 or 2 and its cubeId must be one of the listed cubes.
            if(item==null||item.sequence!=i||(item.round!=1&&item.round!=2)||
                    !cubes.contains(item.cubeId)||item.pairId==null||item.pairId.isEmpty()
                    ||item.conceptRef==null||item.conceptRef.isEmpty())
                throw new IllegalArgumentException("invalid semantic plan item");}
        // items is assigned before canonical() runs because canonical reads this field.
        this.items=Collections.unmodifiableList(new ArrayList<>(items));digest=NeutralSemanticCore.sha256(canonical());
    }
    public String coreHash(){return coreHash;}public String seedCommitment(){return seedCommitment;}public List<String>cubeIds(){return cubeIds;}
    List<Item>items(){return items;}public String digestHex(){return digest;}
    String canonical(){StringBuilder b=new StringBuilder(4096);field(b,"schema",SCHEMA_ID);field(b,"schema_version",Integer.toString(SCHEMA_VERSION));
        field(b,"core_hash",coreHash);field(b,"seed_commitment",seedCommitment);
        for(String cube:cubeIds)field(b,"cube",cube);for(Item item:items)field(b,"item",
                item.sequence+":"+item.round+":"+item.cubeId+":"+item.pairId+":"+item.conceptRef);return b.toString();}
    /**
     * The length prefix keeps values that contain '|' or ':' from shifting field boundaries; for
     * example, name "cube" with value "C0" appends "cube=2:C0|".
     */
    private static void field(StringBuilder b,String n,String v){b.append(n).append('=').append(v.length()).append(':').append(v).append('|');}
}
