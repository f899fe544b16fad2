package app.movie.controller;

/**
 * The movie shapes a project can take: 16:9, 9:16, 1:1 and 4:5.
 */
public enum MovieRatio {
    W16H9,
    W9H16,
    W1H1,
    W4H5
}
