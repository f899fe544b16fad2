/*
 * The names are concatenated into sort strings and parsed back with valueOf.
 */
package mediapicker.sort;

public enum SortOrder {
  ASC, DESC
}
