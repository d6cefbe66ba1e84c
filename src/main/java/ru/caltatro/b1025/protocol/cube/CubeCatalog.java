/*
 * Holds one revision of a cube catalog. The constructor copies the definitions, sorts them by Ref
 * key and checks them as a whole. It enforces cross-cube rules such as existing targets, no self
 * references, allowed target types and template slots backed by links. Lookups use an index keyed
 * by Ref key, and resolveRuntime also demands REVIEWED status. canonical builds a fixed-order,
 * length-prefixed text that digestHex hashes, so equal content gives the same digest whatever the
 * input order.
 */
package ru.caltatro.b1025.protocol.cube;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Immutable, hash-verifiable collection with enforced cube and template semantics. */
final class CubeCatalog {
  static final String SCHEMA_ID = "b1025.protocol.cube-catalog";
  static final int SCHEMA_VERSION = 1;
  /**
   * Only these three separator strings may appear as template literals; any other literal fails
   * catalog validation, even though TemplatePart accepts up to 24 characters.
   */
  private static final Set<String> LITERAL_LEXICON = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(" ", " / ", " → ")));

  private final String catalogId;
  private final int revision;
  private final List<CubeDefinition> definitions;
  private final Map<String, CubeDefinition> byRef;

  CubeCatalog(String catalogId, int revision, List<CubeDefinition> definitions) {
    CubeDefinition.requireId(catalogId, "catalog");
    // Accepts 1 to 256 definitions and a revision of at least 1; a null or empty list is rejected
    // before any sorting.
    if (revision < 1 || definitions == null || definitions.isEmpty() || definitions.size() > 256) {
      throw new IllegalArgumentException("invalid cube catalog");
    }
    this.catalogId = catalogId;
    this.revision = revision;
    List<CubeDefinition> ordered = new ArrayList<>(definitions);
    if (ordered.contains(null)) throw new IllegalArgumentException("null cube definition");
    // Sorting by key fixes both the canonical order and the digest; keys compare as strings, so
    // "x@10" sorts before "x@2".
    Collections.sort(ordered,
        (left, right) -> left.ref().key().compareTo(right.ref().key()));
    this.definitions = Collections.unmodifiableList(ordered);
    // validateAndIndex throws on any broken rule, so a constructed catalog has passed every
    // cross-cube check.
    this.byRef = validateAndIndex(ordered);
  }

  List<CubeDefinition> definitions() { return definitions; }

  /**
   * Resolves by the exact key including revision, whatever the status; a ref to a different
   * revision of a present cube counts as unknown.
   */
  CubeDefinition resolve(CubeDefinition.Ref ref) {
    CubeDefinition definition = byRef.get(ref.key());
    if (definition == null) throw new IllegalArgumentException("unknown cube reference");
    return definition;
  }

  CubeDefinition resolveRuntime(CubeDefinition.Ref ref) {
    CubeDefinition definition = resolve(ref);
    if (definition.status != CubeDefinition.Status.REVIEWED) {
      throw new IllegalStateException("cube is not runtime-reviewed");
    }
    return definition;
  }

  String canonical() {
    StringBuilder builder = new StringBuilder(16 * 1024);
    field(builder, "schema", SCHEMA_ID);
    field(builder, "schema_version", Integer.toString(SCHEMA_VERSION));
    field(builder, "catalog_id", catalogId);
    field(builder, "catalog_revision", Integer.toString(revision));
    for (CubeDefinition definition : definitions) appendCube(builder, definition);
    return builder.toString();
  }

  /**
   * Returns the SHA-256 of the UTF-8 canonical text as 64 lowercase hex characters.
   */
  String digestHex() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(canonical().getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder(64);
      // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff" rather
      // than a sign-extended value; Locale.ROOT keeps the formatting locale-independent.
      for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return builder.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 unavailable", error);
    }
  }

  /**
   * Builds the key index and rejects a cube id seen twice, so a catalog can hold only one revision
   * per cube id. Reference checks run in a second pass because a definition may point at one
   * sorted after it.
   */
  private Map<String, CubeDefinition> validateAndIndex(List<CubeDefinition> definitions) {
    Map<String, CubeDefinition> map = new HashMap<>();
    Set<String> ids = new HashSet<>();
    for (CubeDefinition definition : definitions) {
      if (!ids.add(definition.cubeId) || map.put(definition.ref().key(), definition) != null) {
        throw new IllegalArgumentException("duplicate cube identity");
      }
    }
    for (CubeDefinition definition : definitions) validateReferences(definition, map);
    return Collections.unmodifiableMap(map);
  }

  /**
   * Checks one definition against the full index: controls, competing refs, forbidden refs and
   * link targets must all resolve and must not name the definition itself.
   */
  private void validateReferences(CubeDefinition definition, Map<String, CubeDefinition> map) {
    for (CubeDefinition.Ref ref : definition.controls) {
      requireExistingOther(definition, ref, map, "control");
    }
    for (CubeDefinition.Ref ref : definition.ambiguity.competingRefs) {
      requireExistingOther(definition, ref, map, "ambiguity");
    }
    Set<CubeDefinition.Ref> forbidden = new HashSet<>(definition.forbiddenConnections);
    for (CubeDefinition.Ref ref : forbidden) requireExistingOther(definition, ref, map, "forbidden");
    Map<String, CubeDefinition.Link> linkTargets = new HashMap<>();
    for (CubeDefinition.Link link : definition.links) {
      CubeDefinition target = requireExistingOther(definition, link.target, map, "link");
      // A link to a forbidden target fails even when its target type is allowed.
      if (forbidden.contains(link.target)) {
        throw new IllegalArgumentException("forbidden connection overrides allowed link");
      }
      if (!definition.allowedConnectionTypes.contains(target.type)) {
        throw new IllegalArgumentException("disallowed cube type connection");
      }
      validateRelation(link.relation, target.type);
      // Recorded so that template slots below can require an explicit link to their cube.
      linkTargets.put(link.target.key(), link);
    }
    for (CubeDefinition.Template template : definition.templates) {
      Set<String> usedSlots = new HashSet<>();
      for (CubeDefinition.TemplatePart part : template.parts) {
        if (part.kind == CubeDefinition.PartKind.LITERAL) {
          if (!LITERAL_LEXICON.contains(part.literal)) {
            throw new IllegalArgumentException("template literal outside lexicon");
          }
          continue;
        }
        CubeDefinition target = resolveFrom(map, part.slot);
        // A slot may name the owning cube itself or one of its link targets; any other cube fails
        // here, even if it resolves.
        if (!part.slot.equals(definition.ref()) && !linkTargets.containsKey(part.slot.key())) {
          throw new IllegalArgumentException("template slot lacks explicit link");
        }
        // Each cube may fill at most one slot per template, though it may reappear in other
        // templates.
        if (!usedSlots.add(part.slot.key())) {
          throw new IllegalArgumentException("template slot reused");
        }
        // Called only for its exception: the slotted cube must have an enabled PRIMARY TEXT
        // variant in the template's locale.
        target.primary(template.locale);
      }
    }
  }

  private static CubeDefinition requireExistingOther(CubeDefinition owner,
      CubeDefinition.Ref ref, Map<String, CubeDefinition> map, String kind) {
    CubeDefinition target = resolveFrom(map, ref);
    if (owner.ref().equals(ref)) throw new IllegalArgumentException("self " + kind + " reference");
    return target;
  }

  private static CubeDefinition resolveFrom(Map<String, CubeDefinition> map,
      CubeDefinition.Ref ref) {
    CubeDefinition definition = map.get(ref.key());
    if (definition == null) throw new IllegalArgumentException("unresolved cube reference");
    return definition;
  }

  /**
   * Ties link relation to target type: AT needs CONTEXT, HAS_QUALIFIER needs QUALIFIER, and BEFORE
   * and AFTER need EVENT or CONTEXT; WITH accepts any type.
   */
  private static void validateRelation(CubeDefinition.LinkRelation relation,
      CubeDefinition.Type targetType) {
    if (relation == CubeDefinition.LinkRelation.AT
        && targetType != CubeDefinition.Type.CONTEXT) {
      throw new IllegalArgumentException("AT requires context target");
    }
    if (relation == CubeDefinition.LinkRelation.HAS_QUALIFIER
        && targetType != CubeDefinition.Type.QUALIFIER) {
      throw new IllegalArgumentException("HAS_QUALIFIER requires qualifier target");
    }
    if ((relation == CubeDefinition.LinkRelation.BEFORE
        || relation == CubeDefinition.LinkRelation.AFTER)
        && targetType != CubeDefinition.Type.EVENT
        && targetType != CubeDefinition.Type.CONTEXT) {
      throw new IllegalArgumentException("temporal link requires event or context");
    }
  }

  /**
   * Emits one cube's fields in a fixed order. List fields arrive already sorted by CubeDefinition,
   * while template parts keep their authored order because that order is the rendered text.
   */
  private static void appendCube(StringBuilder builder, CubeDefinition cube) {
    field(builder, "cube", cube.ref().key());
    field(builder, "status", cube.status.name());
    field(builder, "type", cube.type.name());
    for (CubeDefinition.Variant variant : cube.variants) {
      field(builder, "variant", variant.variantId);
      field(builder, "variant_locale", variant.locale);
      field(builder, "variant_form", variant.form.name());
      field(builder, "variant_value", variant.value);
      field(builder, "variant_role", variant.role.name());
      field(builder, "variant_enabled", variant.enabled ? "1" : "0");
    }
    field(builder, "ambiguity", cube.ambiguity.level.name());
    field(builder, "ambiguity_note", cube.ambiguity.note.name());
    for (CubeDefinition.Ref ref : cube.ambiguity.competingRefs) {
      field(builder, "competes", ref.key());
    }
    field(builder, "source_class", cube.provenance.sourceClass.name());
    field(builder, "source_id", cube.provenance.sourceId);
    field(builder, "review_revision", Integer.toString(cube.provenance.reviewRevision));
    field(builder, "reviewer_role", cube.provenance.reviewerRole.name());
    for (CubeDefinition.Ref ref : cube.controls) field(builder, "control", ref.key());
    // Walking the enum in declaration order makes the output independent of the set's iteration
    // order.
    for (CubeDefinition.Type type : CubeDefinition.Type.values()) {
      if (cube.allowedConnectionTypes.contains(type)) field(builder, "allows", type.name());
    }
    for (CubeDefinition.Ref ref : cube.forbiddenConnections) {
      field(builder, "forbids", ref.key());
    }
    for (CubeDefinition.Link link : cube.links) {
      field(builder, "link", link.key());
    }
    for (CubeDefinition.Template template : cube.templates) {
      field(builder, "template", template.templateId);
      field(builder, "template_locale", template.locale);
      for (CubeDefinition.TemplatePart part : template.parts) {
        field(builder, part.kind == CubeDefinition.PartKind.LITERAL ? "literal" : "slot",
            part.kind == CubeDefinition.PartKind.LITERAL ? part.literal : part.slot.key());
      }
    }
  }

  /**
   * Writes name=length:value|, where length is the value's UTF-16 char count, not its byte count.
   * For example, field("type","EVENT") gives "type=5:EVENT|". The prefix keeps field boundaries
   * unambiguous even when a value contains '|' or '='.
   */
  private static void field(StringBuilder builder, String name, String value) {
    builder.append(name).append('=').append(value.length()).append(':')
        .append(value).append('|');
  }
}
