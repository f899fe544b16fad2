/*
 * Holds three-component arrays for translation, scale, rotation and skew. copy allocates fresh
 * arrays and copies all three values of each, so edits to the copy's arrays never reach this
 * transform.
 */
package anim.curve;

    public class Transform {
        public float translation[] = new float[3];
        public float scale[] = new float[3];
        public float rotation[] = new float[3];
        public float skew[] = new float[3];
        public Transform copy() {

            Transform transform = new Transform();

            System.arraycopy(this.translation, 0, transform.translation, 0, transform.translation.length);
            System.arraycopy(this.scale, 0, transform.scale, 0, transform.scale.length);
            System.arraycopy(this.skew, 0, transform.skew, 0, transform.skew.length);
            System.arraycopy(this.rotation, 0, transform.rotation, 0, transform.rotation.length);

            return transform;
        }
    }
