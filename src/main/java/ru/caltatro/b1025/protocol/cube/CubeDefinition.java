/*
 * Models one immutable revision of a cube: its variants, ambiguity metadata, provenance,
 * references to other cubes and rendering templates. The constructor null-checks its inputs,
 * copies the lists into sorted unmodifiable lists, then validates rules local to this cube. These
 * include unique ids and a primary text variant for both supported locales, and each nested type
 * checks its own fields in its constructor. Other cubes are named through Ref values, whose
 * "id@revision" key drives equality, sorting and lookup. Checks that need the other cubes are done
 * by CubeCatalog.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Versioned semantic cube with variants, links and templates. */
final class CubeDefinition {
  static final String SCHEMA_ID = "b1025.protocol.cube-definition";
  static final int SCHEMA_VERSION = 1;
  /**
   * Ids start with a lowercase letter and use single '.', '_' or '-' between lowercase
   * alphanumeric runs: "river.bank-2" matches, while "a..b", "a-" and "2a" do not. Since '@' and
   * ':' never match, Ref and Link keys built from ids split unambiguously.
   */
  static final Pattern ID_PATTERN = Pattern.compile("[a-z][a-z0-9]*(?:[._-][a-z0-9]+)*");
  static final Set<String> SUPPORTED_LOCALES = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList("en", "ru")));

  final String schemaId = SCHEMA_ID;
  final int schemaVersion = SCHEMA_VERSION;
  final String cubeId;
  final int revision;
  final Status status;
  final Type type;
  final List<Variant> variants;
  final Ambiguity ambiguity;
  final Provenance provenance;
  final List<Ref> controls;
  final List<Link> links;
  final Set<Type> allowedConnectionTypes;
  final List<Ref> forbiddenConnections;
  final List<Template> templates;

  CubeDefinition(String cubeId, int revision, Status status, Type type, List<Variant> variants,
      Ambiguity ambiguity, Provenance provenance, List<Ref> controls, List<Link> links,
      Set<Type> allowedConnectionTypes, List<Ref> forbiddenConnections, List<Template> templates) {
    requireId(cubeId, "cube");
    // Revision must be at least 1 and there must be 1 to 64 variants; every list and set argument
    // is required, but all except variants may be empty.
    if (revision < 1 || status == null || type == null || ambiguity == null
        || provenance == null || variants == null || variants.isEmpty() || variants.size() > 64
        || controls == null || links == null || allowedConnectionTypes == null
        || forbiddenConnections == null || templates == null) {
      throw new IllegalArgumentException("invalid cube definition");
    }
    this.cubeId = cubeId;
    this.revision = revision;
    this.status = status;
    this.type = type;
    this.variants = immutableSortedVariants(variants);
    this.ambiguity = ambiguity;
    this.provenance = provenance;
    this.controls = immutableSortedRefs(controls);
    this.links = immutableSortedLinks(links);
    // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the empty
    // case is built with noneOf instead.
    this.allowedConnectionTypes = Collections.unmodifiableSet(allowedConnectionTypes.isEmpty()
        ? EnumSet.noneOf(Type.class) : EnumSet.copyOf(allowedConnectionTypes));
    this.forbiddenConnections = immutableSortedRefs(forbiddenConnections);
    this.templates = immutableSortedTemplates(templates);
    // Runs last because it reads the copied, sorted fields rather than the caller's lists.
    validateLocalDefinition();
  }

  /**
   * Builds a fresh Ref on each call; equality is by key, so separate instances still compare
   * equal.
   */
  Ref ref() { return new Ref(cubeId, revision); }

  /**
   * Returns the first enabled PRIMARY TEXT variant for the locale; validation leaves at most one
   * per locale, and a locale with none throws.
   */
  Variant primary(String locale) {
    for (Variant variant : variants) {
      if (variant.enabled && variant.role == VariantRole.PRIMARY
          && variant.form == VariantForm.TEXT && variant.locale.equals(locale)) return variant;
    }
    throw new IllegalArgumentException("missing primary text variant");
  }

  /**
   * Checks rules that need only this cube: unique variant ids, at most one enabled primary text
   * variant per locale, and such variants for both en and ru. Disabled, alternate, control or
   * image variants do not count toward that coverage. Links are unique by full key, so two links
   * to one target that differ only in relation or required flag both pass. Template ids must be
   * unique across locales.
   */
  private void validateLocalDefinition() {
    Set<String> variantIds = new HashSet<>();
    Set<String> primaryLocales = new HashSet<>();
    for (Variant variant : variants) {
      if (!variantIds.add(variant.variantId)) {
        throw new IllegalArgumentException("duplicate variant id");
      }
      if (variant.enabled && variant.role == VariantRole.PRIMARY
          && variant.form == VariantForm.TEXT && !primaryLocales.add(variant.locale)) {
        throw new IllegalArgumentException("duplicate primary locale");
      }
    }
    if (!primaryLocales.containsAll(SUPPORTED_LOCALES)) {
      throw new IllegalArgumentException("primary ru/en variants required");
    }
    rejectDuplicateRefs(controls, "duplicate control ref");
    rejectDuplicateRefs(forbiddenConnections, "duplicate forbidden ref");
    Set<String> linkIds = new HashSet<>();
    for (Link link : links) {
      if (!linkIds.add(link.key())) throw new IllegalArgumentException("duplicate link");
    }
    Set<String> templateIds = new HashSet<>();
    for (Template template : templates) {
      if (!templateIds.add(template.templateId)) {
        throw new IllegalArgumentException("duplicate template id");
      }
    }
  }

  /**
   * A null value, one longer than 96 chars, or one not matching ID_PATTERN throws, with kind
   * naming the field in the message.
   */
  static void requireId(String value, String kind) {
    if (value == null || value.length() > 96 || !ID_PATTERN.matcher(value).matches()) {
      throw new IllegalArgumentException("invalid " + kind + " id");
    }
  }

  private static List<Variant> immutableSortedVariants(List<Variant> input) {
    List<Variant> ordered = new ArrayList<>(input);
    if (ordered.contains(null)) throw new IllegalArgumentException("null variant");
    Collections.sort(ordered, (left, right) -> left.variantId.compareTo(right.variantId));
    return Collections.unmodifiableList(ordered);
  }

  /**
   * Uses Ref's natural order, its key string; null entries are rejected first, so they produce
   * IllegalArgumentException rather than failing inside the sort.
   */
  private static List<Ref> immutableSortedRefs(List<Ref> input) {
    List<Ref> ordered = new ArrayList<>(input);
    if (ordered.contains(null)) throw new IllegalArgumentException("null cube ref");
    Collections.sort(ordered);
    return Collections.unmodifiableList(ordered);
  }

  private static List<Link> immutableSortedLinks(List<Link> input) {
    List<Link> ordered = new ArrayList<>(input);
    if (ordered.contains(null)) throw new IllegalArgumentException("null cube link");
    Collections.sort(ordered, (left, right) -> left.key().compareTo(right.key()));
    return Collections.unmodifiableList(ordered);
  }

  private static List<Template> immutableSortedTemplates(List<Template> input) {
    List<Template> ordered = new ArrayList<>(input);
    if (ordered.contains(null)) throw new IllegalArgumentException("null cube template");
    Collections.sort(ordered, (left, right) -> left.templateId.compareTo(right.templateId));
    return Collections.unmodifiableList(ordered);
  }

  /**
   * Detects duplicates by set size, using Ref's key-based equals and hashCode; for example, [a@1,
   * a@1] gives a set of 1 against 2 entries.
   */
  private static void rejectDuplicateRefs(List<Ref> refs, String message) {
    if (new HashSet<>(refs).size() != refs.size()) throw new IllegalArgumentException(message);
  }

  enum Status { DRAFT, REVIEWED, RETIRED }
  enum Type { OBJECT, ACTION, RELATION, CONTEXT, QUALIFIER, EVENT }
  enum LinkRelation { BEFORE, AFTER, WITH, AT, HAS_QUALIFIER }
  enum SourceClass { AUTHORED_NEUTRAL, REVIEWED_NEUTRAL_FIXTURE }
  enum ReviewerRole { METHOD_REVIEW, CONTENT_REVIEW }
  enum AmbiguityLevel { NONE, LOW, REVIEW_REQUIRED }
  enum AmbiguityNote { NONE, CONTEXT_DEPENDENT, OVERLAPPING_NEUTRAL_CONCEPT }
  enum VariantRole { PRIMARY, ALTERNATE, CONTROL }
  enum VariantForm { TEXT, IMAGE_ASSET_REF }
  enum PartKind { LITERAL, SLOT }

  /**
   * Identifies one cube revision; equality, hashing and ordering all go through key(), so two Refs
   * with the same id and revision are interchangeable.
   */
  static final class Ref implements Comparable<Ref> {
    final String cubeId;
    final int revision;

    Ref(String cubeId, int revision) {
      requireId(cubeId, "cube reference");
      if (revision < 1) throw new IllegalArgumentException("invalid cube revision");
      this.cubeId = cubeId;
      this.revision = revision;
    }

    /**
     * For example, cubeId "lamp" with revision 3 gives "lamp@3".
     */
    String key() { return cubeId + "@" + revision; }
    @Override public int compareTo(Ref other) { return key().compareTo(other.key()); }
    @Override public boolean equals(Object other) {
      return other instanceof Ref && key().equals(((Ref) other).key());
    }
    @Override public int hashCode() { return key().hashCode(); }
  }

  static final class Link {
    final LinkRelation relation;
    final Ref target;
    final boolean required;

    Link(LinkRelation relation, Ref target, boolean required) {
      if (relation == null || target == null) {
        throw new IllegalArgumentException("invalid cube link");
      }
      this.relation = relation;
      this.target = target;
      this.required = required;
    }

    /**
     * A link's identity is its relation, target key and required flag together, for example
     * "AT:park@1:1".
     */
    String key() {
      return relation.name() + ":" + target.key() + ":" + (required ? 1 : 0);
    }
  }

  static final class Variant {
    final String variantId;
    final String locale;
    final VariantForm form;
    final String value;
    final VariantRole role;
    final boolean enabled;

    Variant(String variantId, String locale, VariantForm form, String value,
        VariantRole role, boolean enabled) {
      requireId(variantId, "variant");
      if (!SUPPORTED_LOCALES.contains(locale)) {
        throw new IllegalArgumentException("unsupported cube locale");
      }
      // Value must be non-blank after trimming, at most 120 chars long, and contain no '\n'.
      if (form == null || role == null || value == null || value.trim().isEmpty()
          || value.length() > 120 || value.indexOf('\n') >= 0) {
        throw new IllegalArgumentException("invalid cube variant");
      }
      // Image forms must also be a neutral path: "neutral/cards/a_1.png" passes, while
      // "cards/a.png" or "neutral/A.png" fail.
      if (form == VariantForm.IMAGE_ASSET_REF
          && !value.matches("neutral/[a-z0-9/_-]+\\.(png|webp)")) {
        throw new IllegalArgumentException("invalid neutral asset reference");
      }
      this.variantId = variantId;
      this.locale = locale;
      this.form = form;
      this.value = value;
      this.role = role;
      this.enabled = enabled;
    }
  }

  /**
   * Holds either a literal or a slot, never both: the private constructor is reached only through
   * the two factories, which set the unused field to null.
   */
  static final class TemplatePart {
    final PartKind kind;
    final String literal;
    final Ref slot;

    private TemplatePart(PartKind kind, String literal, Ref slot) {
      this.kind = kind;
      this.literal = literal;
      this.slot = slot;
    }

    static TemplatePart literal(String value) {
      // Literals are 1 to 24 chars here; the catalog narrows them further to its separator
      // lexicon.
      if (value == null || value.isEmpty() || value.length() > 24) {
        throw new IllegalArgumentException("invalid template literal");
      }
      return new TemplatePart(PartKind.LITERAL, value, null);
    }

    static TemplatePart slot(Ref ref) {
      if (ref == null) throw new IllegalArgumentException("missing template slot");
      return new TemplatePart(PartKind.SLOT, null, ref);
    }
  }

  static final class Template {
    final String templateId;
    final String locale;
    final List<TemplatePart> parts;

    /**
     * Parts keep their given order, unlike the sorted lists in CubeDefinition, because they are
     * rendered in sequence; 1 to 16 parts are allowed.
     */
    Template(String templateId, String locale, List<TemplatePart> parts) {
      requireId(templateId, "template");
      if (!SUPPORTED_LOCALES.contains(locale) || parts == null || parts.isEmpty()
          || parts.size() > 16) {
        throw new IllegalArgumentException("invalid cube template");
      }
      this.templateId = templateId;
      this.locale = locale;
      this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }
  }

  static final class Provenance {
    final SourceClass sourceClass;
    final String sourceId;
    final int reviewRevision;
    final ReviewerRole reviewerRole;

    Provenance(SourceClass sourceClass, String sourceId, int reviewRevision,
        ReviewerRole reviewerRole) {
      if (sourceClass == null || reviewerRole == null) {
        throw new IllegalArgumentException("invalid cube provenance");
      }
      // Source id follows the same id rule as cube ids, and reviewRevision must be at least 1.
      requireId(sourceId, "source");
      if (reviewRevision < 1) throw new IllegalArgumentException("invalid review revision");
      this.sourceClass = sourceClass;
      this.sourceId = sourceId;
      this.reviewRevision = reviewRevision;
      this.reviewerRole = reviewerRole;
    }
  }

  static final class Ambiguity {
    final AmbiguityLevel level;
    final List<Ref> competingRefs;
    final AmbiguityNote note;

    Ambiguity(AmbiguityLevel level, List<Ref> competingRefs, AmbiguityNote note) {
      if (level == null || competingRefs == null || note == null) {
        throw new IllegalArgumentException("invalid ambiguity metadata");
      }
      // REVIEW_REQUIRED must name at least one competing cube; the other levels may list none.
      if (level == AmbiguityLevel.REVIEW_REQUIRED && competingRefs.isEmpty()) {
        throw new IllegalArgumentException("review ambiguity needs competing refs");
      }
      this.level = level;
      this.competingRefs = immutableSortedRefs(competingRefs);
      this.note = note;
    }
  }
}
