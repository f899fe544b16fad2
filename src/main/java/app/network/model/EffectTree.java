package app.network.model;

/**
 * The colour-preset pack tree of the app server ("effectTree" in the answer to
 * {@link EffectTreeRequest}): the packs on offer, each named by its id.
 */
public class EffectTree {

    public String name;
    public Pack[] packs = new Pack[0];

    public static class Pack {
        public long id;
        public String name;
    }
}
