/*
 * Builds a fixed, in-memory catalog of twelve reviewed cube definitions, arranged as six pairs
 * (two shapes, two colours, two motions, two places, two speeds, two marker events). In each pair,
 * each cube names the other as both its contrast and its reverse. `definitions()` creates the refs
 * first and passes them to one of three shapers: `simple`, `qualified` or `event`. Each shaper
 * differs only in links, templates and ambiguity, and all of them funnel into `definition()`.
 * `definition()` stamps every entry with the same status, provenance and Russian/English primary
 * variants.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Tool-private mechanism fixtures.
 */
final class NeutralCubeFixtures {
    /**
     * Identifier handed to the catalog built by `catalog()`; every definition's provenance carries
     * its own separate source string.
     */
    static final String CATALOG_ID = "neutral.fixtures.v1";

    private NeutralCubeFixtures() {
    }

    /**
     * Wraps a freshly built definitions list, so each call yields an independent catalog with no
     * definition objects shared between calls.
     */
    static CubeCatalog catalog() {
        return new CubeCatalog(CATALOG_ID, 1, definitions());
    }

    /**
     * Returns a new mutable `ArrayList` on every call, so callers may modify it without affecting
     * later calls. The list order is the insertion order below: objects, actions, contexts,
     * qualifiers, then events.
     */
    static List<CubeDefinition> definitions() {
        // Refs are created once and reused, so a pair's cross-references point at the same `Ref`
        // instances used as the partner's id. Every ref has revision 1.
        CubeDefinition.Ref circle = ref("object.shape.circle");
        CubeDefinition.Ref square = ref("object.shape.square");
        CubeDefinition.Ref green = ref("object.color.green");
        CubeDefinition.Ref blue = ref("object.color.blue");
        CubeDefinition.Ref move = ref("action.motion.move");
        CubeDefinition.Ref stop = ref("action.motion.stop");
        CubeDefinition.Ref left = ref("context.place.left");
        CubeDefinition.Ref right = ref("context.place.right");
        CubeDefinition.Ref slow = ref("qualifier.speed.slow");
        CubeDefinition.Ref fast = ref("qualifier.speed.fast");
        CubeDefinition.Ref markerAppears = ref("event.marker.appears");
        CubeDefinition.Ref markerDisappears = ref("event.marker.disappears");

        // Each partner in a pair is added right after the other, and each side's contrast and
        // reverse lists hold exactly the opposite member.
        List<CubeDefinition> result = new ArrayList<CubeDefinition>();
        // The shape and colour cubes are all typed `OBJECT` and share one compatibility set:
        // `QUALIFIER`, `CONTEXT` and `EVENT`.
        result.add(simple(circle, CubeDefinition.Type.OBJECT,
                "круг", "circle",
                square,
                types(CubeDefinition.Type.QUALIFIER, CubeDefinition.Type.CONTEXT, CubeDefinition.Type.EVENT),
                Collections.singletonList(square)));
        result.add(simple(square, CubeDefinition.Type.OBJECT,
                "квадрат", "square",
                circle,
                types(CubeDefinition.Type.QUALIFIER, CubeDefinition.Type.CONTEXT, CubeDefinition.Type.EVENT),
                Collections.singletonList(circle)));
        result.add(simple(green, CubeDefinition.Type.OBJECT,
                "зелёный", "green",
                blue,
                types(CubeDefinition.Type.QUALIFIER, CubeDefinition.Type.CONTEXT, CubeDefinition.Type.EVENT),
                Collections.singletonList(blue)));
        result.add(simple(blue, CubeDefinition.Type.OBJECT,
                "синий", "blue",
                green,
                types(CubeDefinition.Type.QUALIFIER, CubeDefinition.Type.CONTEXT, CubeDefinition.Type.EVENT),
                Collections.singletonList(green)));
        // The motion cubes are `ACTION` and are compatible with `OBJECT`, `CONTEXT` and
        // `QUALIFIER`, but not `EVENT`.
        result.add(simple(move, CubeDefinition.Type.ACTION,
                "движется", "moves",
                stop,
                types(CubeDefinition.Type.OBJECT, CubeDefinition.Type.CONTEXT,
                        CubeDefinition.Type.QUALIFIER),
                Collections.singletonList(stop)));
        result.add(simple(stop, CubeDefinition.Type.ACTION,
                "останавливается", "stops",
                move,
                types(CubeDefinition.Type.OBJECT, CubeDefinition.Type.CONTEXT,
                        CubeDefinition.Type.QUALIFIER),
                Collections.singletonList(move)));
        // The place cubes are `CONTEXT`. The event cubes below also reference them as their `AT`
        // slot target.
        result.add(simple(left, CubeDefinition.Type.CONTEXT,
                "слева", "on the left",
                right,
                types(CubeDefinition.Type.OBJECT, CubeDefinition.Type.ACTION,
                        CubeDefinition.Type.EVENT),
                Collections.singletonList(right)));
        result.add(simple(right, CubeDefinition.Type.CONTEXT,
                "справа", "on the right",
                left,
                types(CubeDefinition.Type.OBJECT, CubeDefinition.Type.ACTION,
                        CubeDefinition.Type.EVENT),
                Collections.singletonList(left)));
        // The speed pair goes through `qualified()`, which marks each one for review because its
        // meaning depends on context.
        result.add(qualified(slow, "медленно", "slowly", fast));
        result.add(qualified(fast, "быстро", "quickly", slow));
        // The appearing marker is tied to the left place and the disappearing marker to the right
        // one. The trailing word becomes the prefix of the template ids, for example "appears.ru"
        // and "appears.en".
        result.add(event(markerAppears, "маркер появляется", "marker appears",
                markerDisappears, left, markerDisappears, "appears"));
        result.add(event(markerDisappears, "маркер исчезает", "marker disappears",
                markerAppears, right, markerAppears, "disappears"));
        return result;
    }

    /**
     * Builds a definition with a single contrast, no slot links, no templates and no ambiguity.
     * The caller supplies the type, the compatibility set and the reverse list.
     */
    private static CubeDefinition simple(
            CubeDefinition.Ref id,
            CubeDefinition.Type type,
            String ruText,
            String enText,
            CubeDefinition.Ref contrast,
            Set<CubeDefinition.Type> compatible,
            List<CubeDefinition.Ref> reverse) {
        return definition(id, type, ruText, enText, Collections.singletonList(contrast),
                Collections.<CubeDefinition.Link>emptyList(), compatible, reverse,
                Collections.<CubeDefinition.Template>emptyList(), ambiguityNone());
    }

    /**
     * The `QUALIFIER` type and its compatibility set (`OBJECT`, `ACTION`, `EVENT`) are fixed here.
     * The one contrast ref fills three roles: the contrast list, the reverse list and the
     * ambiguity's competing-ref list.
     */
    private static CubeDefinition qualified(
            CubeDefinition.Ref id,
            String ruText,
            String enText,
            CubeDefinition.Ref contrast) {
        CubeDefinition.Ambiguity ambiguity = new CubeDefinition.Ambiguity(
                CubeDefinition.AmbiguityLevel.REVIEW_REQUIRED,
                Collections.singletonList(contrast),
                CubeDefinition.AmbiguityNote.CONTEXT_DEPENDENT);
        return definition(id, CubeDefinition.Type.QUALIFIER, ruText, enText,
                Collections.singletonList(contrast), Collections.<CubeDefinition.Link>emptyList(),
                types(CubeDefinition.Type.OBJECT, CubeDefinition.Type.ACTION,
                        CubeDefinition.Type.EVENT),
                Collections.singletonList(contrast), Collections.<CubeDefinition.Template>emptyList(),
                ambiguity);
    }

    /**
     * Builds an `EVENT` definition with one required place slot and one template per language. The
     * contrast and reverse are passed separately, even though the callers above pass the same
     * partner for both.
     */
    private static CubeDefinition event(
            CubeDefinition.Ref id,
            String ruText,
            String enText,
            CubeDefinition.Ref contrast,
            CubeDefinition.Ref place,
            CubeDefinition.Ref reverse,
            String action) {
        // The single link uses the `AT` relation to the given place; the `true` flag is passed
        // straight to the `Link` constructor.
        List<CubeDefinition.Link> slots = Collections.singletonList(new CubeDefinition.Link(
                CubeDefinition.LinkRelation.AT, place, true));
        // Both language templates have the same three parts: the event's own slot, a literal
        // space, and the place slot. Only the template id suffix and the language code differ.
        List<CubeDefinition.Template> templates = Arrays.asList(
                new CubeDefinition.Template(action + ".ru", "ru", Arrays.asList(
                        CubeDefinition.TemplatePart.slot(id), CubeDefinition.TemplatePart.literal(" "),
                        CubeDefinition.TemplatePart.slot(place))),
                new CubeDefinition.Template(action + ".en", "en", Arrays.asList(
                        CubeDefinition.TemplatePart.slot(id), CubeDefinition.TemplatePart.literal(" "),
                        CubeDefinition.TemplatePart.slot(place))));
        return definition(id, CubeDefinition.Type.EVENT, ruText, enText,
                Collections.singletonList(contrast), slots,
                types(CubeDefinition.Type.OBJECT, CubeDefinition.Type.ACTION,
                        CubeDefinition.Type.CONTEXT), Collections.singletonList(reverse), templates,
                ambiguityNone());
    }

    /**
     * Common assembly point for all shapers. The status is always `REVIEWED`, the cube id and
     * revision are copied from the ref, and the text pair is expanded into two primary variants.
     */
    private static CubeDefinition definition(
            CubeDefinition.Ref id,
            CubeDefinition.Type type,
            String ruText,
            String enText,
            List<CubeDefinition.Ref> contrast,
            List<CubeDefinition.Link> slots,
            Set<CubeDefinition.Type> compatible,
            List<CubeDefinition.Ref> reverse,
            List<CubeDefinition.Template> templates,
            CubeDefinition.Ambiguity ambiguity) {
        // Every definition gets an identical provenance: the neutral-fixture source class, source
        // id, number 1 and the content-review reviewer role.
        return new CubeDefinition(
                id.cubeId, id.revision, CubeDefinition.Status.REVIEWED, type,
                variants(ruText, enText), ambiguity,
                new CubeDefinition.Provenance(
                        CubeDefinition.SourceClass.REVIEWED_NEUTRAL_FIXTURE,
                        "neutral.fixture.v1", 1,
                        CubeDefinition.ReviewerRole.CONTENT_REVIEW),
                contrast, slots, compatible, reverse, templates);
    }

    /**
     * Creates a Russian and an English `TEXT` variant, both with the `PRIMARY` role and the same
     * boolean flag set to `true`.
     */
    private static List<CubeDefinition.Variant> variants(String ruText, String enText) {
        return Arrays.asList(
                new CubeDefinition.Variant("primary.ru", "ru",
                        CubeDefinition.VariantForm.TEXT, ruText,
                        CubeDefinition.VariantRole.PRIMARY, true),
                new CubeDefinition.Variant("primary.en", "en",
                        CubeDefinition.VariantForm.TEXT, enText,
                        CubeDefinition.VariantRole.PRIMARY, true));
    }

    /**
     * Shared "no ambiguity" value: level `NONE`, no competing refs and note `NONE`. Every shaper
     * except `qualified` uses it.
     */
    private static CubeDefinition.Ambiguity ambiguityNone() {
        return new CubeDefinition.Ambiguity(CubeDefinition.AmbiguityLevel.NONE,
                Collections.<CubeDefinition.Ref>emptyList(), CubeDefinition.AmbiguityNote.NONE);
    }

    private static CubeDefinition.Ref ref(String id) {
        return new CubeDefinition.Ref(id, 1);
    }

    /**
     * `EnumSet.copyOf` on an empty non-`EnumSet` collection throws `IllegalArgumentException`, so
     * a call with no arguments falls back to `noneOf`. A call with arguments such as (`OBJECT`,
     * `ACTION`) yields a set in enum declaration order.
     */
    private static Set<CubeDefinition.Type> types(CubeDefinition.Type... values) {
        return values.length == 0 ? EnumSet.<CubeDefinition.Type>noneOf(CubeDefinition.Type.class)
                : EnumSet.copyOf(Arrays.asList(values));
    }
}
