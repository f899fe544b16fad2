package gl.render;

/**
 * A render handler that draws a list of shapes the compiler can reach: it adds shapes, switches
 * them on and off and reads them back by index.
 */
public interface ShapeContainer {

    void addShape(GLShape shape);

    void enableShape(int index, boolean enable);

    GLShape shapeAt(int index);

    int shapeCount();
}
