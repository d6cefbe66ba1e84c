/*
 * Defines the concept core that every plan is compiled from: three cubes, C0 visual, C1 motion and
 * space, and C2 everyday objects. Each cube has ten rows, and each row becomes two concepts
 * sharing one pair id. core() passes the cubes to NeutralSemanticCore, whose constructor validates
 * them. The canonical text hashes these strings, so editing any id, label or row changes the
 * digest carried by every compiled plan.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class NeutralSemanticFixtures {

    private NeutralSemanticFixtures() {
    }

    /**
     * Builds a new core on every call. The resulting cube order follows SemanticCube's ordering,
     * applied by the core, not the order of this list.
     */
    static NeutralSemanticCore core() {
        return new NeutralSemanticCore(Arrays.asList(
                cube("C0", "c0.visual", SemanticConcept.Domain.VISUAL, new String[][]{
                        row("shape.round", "visual.circle", "круг", "circle", "visual.square", "квадрат", "square"),
                        row("shape.angular", "visual.triangle", "треугольник", "triangle", "visual.star", "звезда", "star"),
                        row("shape.path", "visual.line", "линия", "line", "visual.wave", "волна", "wave"),
                        row("shape.mark", "visual.dot", "точка", "dot", "visual.cross", "крест", "cross"),
                        row("shape.frame", "visual.oval", "овал", "oval", "visual.rectangle", "прямоугольник", "rectangle"),
                        row("color.cool", "visual.green", "зелёный", "green", "visual.blue", "синий", "blue"),
                        row("color.warm", "visual.red", "красный", "red", "visual.yellow", "жёлтый", "yellow"),
                        row("tone.base", "visual.white", "белый", "white", "visual.black", "чёрный", "black"),
                        row("tone.level", "visual.light", "светлый", "light", "visual.dark", "тёмный", "dark"),
                        row("size.level", "visual.large", "большой", "large", "visual.small", "маленький", "small")
                }),
                cube("C1", "c1.motion-space", SemanticConcept.Domain.MOTION_SPACE, new String[][]{
                        row("axis.horizontal", "motion.left", "слева", "left", "motion.right", "справа", "right"),
                        row("axis.vertical", "motion.up", "сверху", "up", "motion.down", "снизу", "down"),
                        row("distance.level", "motion.near", "близко", "near", "motion.far", "далеко", "far"),
                        row("depth.position", "motion.front", "впереди", "front", "motion.back", "позади", "back"),
                        row("boundary.cross", "motion.enter", "входит", "enters", "motion.exit", "выходит", "exits"),
                        row("process.switch", "motion.start", "начинается", "starts", "motion.stop", "останавливается", "stops"),
                        row("height.change", "motion.rise", "поднимается", "rises", "motion.fall", "опускается", "falls"),
                        row("state.access", "motion.open", "открывается", "opens", "motion.close", "закрывается", "closes"),
                        row("visibility.change", "motion.appear", "появляется", "appears", "motion.disappear", "исчезает", "disappears"),
                        row("speed.level", "motion.fast", "быстро", "fast", "motion.slow", "медленно", "slow")
                }),
                cube("C2", "c2.everyday", SemanticConcept.Domain.EVERYDAY_OBJECT, new String[][]{
                        row("tableware.vessel", "everyday.cup", "чашка", "cup", "everyday.plate", "тарелка", "plate"),
                        row("furniture.base", "everyday.table", "стол", "table", "everyday.chair", "стул", "chair"),
                        row("paper.reading", "everyday.book", "книга", "book", "everyday.notebook", "тетрадь", "notebook"),
                        row("writing.tools", "everyday.pencil", "карандаш", "pencil", "everyday.eraser", "ластик", "eraser"),
                        row("access.items", "everyday.key", "ключ", "key", "everyday.lock", "замок", "lock"),
                        row("room.opening", "everyday.window", "окно", "window", "everyday.door", "дверь", "door"),
                        row("room.device", "everyday.lamp", "лампа", "lamp", "everyday.clock", "часы", "clock"),
                        row("tableware.tool", "everyday.spoon", "ложка", "spoon", "everyday.fork", "вилка", "fork"),
                        row("storage.item", "everyday.bag", "сумка", "bag", "everyday.box", "коробка", "box"),
                        row("textile.item", "everyday.towel", "полотенце", "towel", "everyday.pillow", "подушка", "pillow")
                })
        ));
    }

    /**
     * Turns each row into two concepts with the same cubeId, pair id row[0], domain and a trailing
     * constant 1. For example, the shape.round row gives visual.circle and visual.square, both in
     * pair shape.round. Ten rows give 20 concepts, which is the initial capacity.
     */
    private static SemanticCube cube(
            String displayId, String cubeId, SemanticConcept.Domain domain, String[][] rows) {
        List<SemanticConcept> concepts = new ArrayList<>(20);
        for (String[] row : rows) {
            // row() always produces seven entries. This check covers arrays written out by hand.
            if (row.length != 7) {
                throw new IllegalArgumentException("invalid fixture row");
            }
            // Indexes 1 to 3 hold the first concept's id, Russian label and English label.
            concepts.add(new SemanticConcept(
                    row[1], cubeId, row[0], row[2], row[3], domain, 1));
            // Indexes 4 to 6 hold the second concept's id, Russian label and English label.
            concepts.add(new SemanticConcept(
                    row[4], cubeId, row[0], row[5], row[6], domain, 1));
        }
        return new SemanticCube(displayId, cubeId, 1, domain, concepts);
    }

    /**
     * Parameters are positional and cube() reads them by index. Swapping two arguments silently
     * swaps labels or ids and changes the digest.
     */
    private static String[] row(
            String pairId, String firstId, String russian, String english,
            String secondId, String russianTwo, String englishTwo) {
        return new String[]{pairId, firstId, russian, english, secondId, russianTwo, englishTwo};
    }
}
