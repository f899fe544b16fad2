/*
 * A generic rectangle holding left, top, width and height of any type; the no-argument constructor
 * leaves all four null.
 */
package anim.curve;

    public class Rect2<Type> {

        public Type left;
        public Type top;
        public Type width;
        public Type height;

        public Rect2() {
        }

        public Rect2(Type l, Type t, Type w, Type h) {
            left = l;
            top = t;
            width = w;
            height = h;
        }

    }
