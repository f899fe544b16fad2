package com.google.api.client.util;

import java.util.ArrayList;

/** Stand-in for the Google API client's Lists. */
public final class Lists {
    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<>();
    }
}
