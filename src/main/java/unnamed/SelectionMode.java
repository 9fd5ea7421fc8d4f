/*
 * Three selection states: none, an active selection, or a cursor.
 */
package unnamed;

public enum  SelectionMode {
    None,

    Selection,

    Cursor,
}
