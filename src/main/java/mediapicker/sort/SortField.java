/*
 * Sort columns for media queries, each with a default order. toString yields the column plus that
 * order, as in date_modified DESC, which is the form used as a stored sort option.
 */
package mediapicker.sort;

public enum SortField {
  PATH("_data", SortOrder.ASC),
  TITLE("title", SortOrder.ASC),
  NAME("_display_name COLLATE NOCASE", SortOrder.ASC),
  DATE_MODIFIED("date_modified", SortOrder.DESC),
  DURATION("duration", SortOrder.DESC),
  RESOLUTION("width", SortOrder.DESC),
  SIZE("_size", SortOrder.DESC);

  public final String column;
  public final SortOrder defaultOrder;

  SortField(String column, SortOrder defaultOrder) {
    this.column = column;
    this.defaultOrder = defaultOrder;
  }

  /**
   * Appends the SortOrder constant's name after a single space.
   */
  public final String columnWithOrder(SortOrder order) {
    return column + " " + order;
  }

  @Override
  public String toString() {
    return columnWithOrder(defaultOrder);
  }
}
