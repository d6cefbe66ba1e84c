/*
 * Turns one template of a REVIEWED root cube into a single line: a locale-specific hypothesis
 * prefix followed by the template parts. Literals are copied, and each slot is replaced by that
 * cube's primary text in the same locale.
 */
package ru.caltatro.b1025.protocol.cube;

/** Renders a runtime-reviewed cube template as a hypothesis line. */
final class CubeRenderer {
  private CubeRenderer() {}

  static String render(CubeCatalog catalog, CubeDefinition.Ref root, String templateId,
      String locale) {
    if (catalog == null || root == null || templateId == null || locale == null) {
      throw new IllegalArgumentException("missing renderer input");
    }
    // The root must be REVIEWED; each slotted cube is checked again below.
    CubeDefinition definition = catalog.resolveRuntime(root);
    CubeDefinition.Template template = null;
    for (CubeDefinition.Template candidate : definition.templates) {
      if (candidate.templateId.equals(templateId) && candidate.locale.equals(locale)) {
        template = candidate;
        break;
      }
    }
    if (template == null) throw new IllegalArgumentException("unknown cube template");
    // Only en or ru templates can match above, so locale here is one of them and selects its
    // prefix.
    StringBuilder builder = new StringBuilder(locale.equals("ru")
        ? "ГИПОТЕЗА: " : "HYPOTHESIS: ");
    for (CubeDefinition.TemplatePart part : template.parts) {
      if (part.kind == CubeDefinition.PartKind.LITERAL) {
        builder.append(part.literal);
      } else {
        // A slot cube that is not REVIEWED throws midway, so no partial line is returned.
        builder.append(catalog.resolveRuntime(part.slot).primary(locale).value);
      }
    }
    return builder.toString();
  }
}
